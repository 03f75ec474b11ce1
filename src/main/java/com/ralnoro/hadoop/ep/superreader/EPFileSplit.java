/*
 * Holds a Hadoop FileSplit with its host list and turns both into comma-separated text and back.
 * write appends path, start, length, host count and each host; readFields takes tokens in that
 * same order from a tokenizer the caller shares, so the two orders must stay in step.
 */
package com.ralnoro.hadoop.ep.superreader;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;

/**
 * Internal helper class holding an EP file split and its hosts.
 */
public class EPFileSplit {
	public final static String FIELD_SEPARATOR = ",";

	private FileSplit fileSplit;
	private String[] hosts;

	/**
	 * Leaves both fields null, so readFields must run before any getter or write.
	 */
	protected EPFileSplit() {
	}

	public EPFileSplit(FileSplit fileSplit) throws IOException {
		super();

		this.fileSplit = fileSplit;
		this.hosts = fileSplit.getLocations();
	}

	public EPFileSplit(Path file, long start, long length, String[] hosts) {
		super();

		this.hosts = hosts;
		this.fileSplit = new FileSplit(file, start, length, hosts);
	}

	public Path getFilePath() {
		return fileSplit.getPath();
	}

	public long getStart() {
		return fileSplit.getStart();
	}

	public long getLength() {
		return fileSplit.getLength();
	}

	public String[] getHosts() {
		return hosts;
	}

	public FileSplit getFileSplit() {
		return fileSplit;
	}

	protected void write(StringBuffer buffer) {
		int hostCount = 0;
		// Null and empty host arrays are both written as count 0, so reading them back gives an
		// empty array, not null.
		if (hosts != null) {
			if (hosts.length > 0) {
				hostCount = hosts.length;
			}
		}

		// For path /a, start 0, length 100 and hosts {h1}, this appends "/a,0,100,1,h1" with no
		// leading separator.
		buffer.append(fileSplit.getPath().toString());
		buffer.append(FIELD_SEPARATOR + fileSplit.getStart());
		buffer.append(FIELD_SEPARATOR + fileSplit.getLength());
		buffer.append(FIELD_SEPARATOR + hostCount);

		for (int i = 0; i < hostCount; i++) {
			buffer.append(FIELD_SEPARATOR + hosts[i]);
		}
	}

	/**
	 * Uses exactly the tokens of one split, leaving the tokenizer at the next split's first field.
	 */
	protected void readFields(StringTokenizer tokens) {
		String fileName = tokens.nextToken();
		Path filePath = new Path(fileName);
		long start = new Long(tokens.nextToken()).longValue();
		long length = new Long(tokens.nextToken()).longValue();
		int hostCount = new Integer(tokens.nextToken()).intValue();
		hosts = new String[hostCount];
		for (int i = 0; i < hostCount; i++) {
			hosts[i] = tokens.nextToken();
		}

		fileSplit = new FileSplit(filePath, start, length, hosts);
	}
}
