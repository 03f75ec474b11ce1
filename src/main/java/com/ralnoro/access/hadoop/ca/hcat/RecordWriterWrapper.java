/*
 * Lets a mapred job write HCatRecords through a mapreduce RecordWriter. Write passes each pair
 * straight through. Close builds a task attempt context from the stored configuration, because the
 * mapred close supplies only a Reporter.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;

import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.HCatRecord;

/**
 * The mapred face of HCatalog's record writer.
 */
public class RecordWriterWrapper implements RecordWriter<WritableComparable<?>, HCatRecord> {
	private final org.apache.hadoop.mapreduce.RecordWriter<WritableComparable<?>, HCatRecord> innerWriter;
	private final JobConf conf;

	public RecordWriterWrapper(org.apache.hadoop.mapreduce.RecordWriter<WritableComparable<?>, HCatRecord> innerWriter, JobConf conf) {
		this.innerWriter = innerWriter;
		this.conf = conf;
	}

	@Override
	public void write(WritableComparable<?> key, HCatRecord value) throws IOException {
		try {
			innerWriter.write(key, value);
		} catch (InterruptedException e) {
			// InterruptedException is rethrown unchecked, since the mapred write may throw only
			// IOException.
			throw new CodeAcceleratorException(e);
		}
	}

	@Override
	public void close(Reporter reporter) throws IOException {
		try {
			innerWriter.close(ContextFactory.newTaskAttemptContext(conf));
		} catch (InterruptedException e) {
			throw new CodeAcceleratorException(e);
		}
	}
}
