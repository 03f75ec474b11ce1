/*
 * Maps host names to ThreadParms, each a thread count plus a list of EPFileSplit objects, and
 * writes the whole map as one comma-separated string or fills itself from one. The format is the
 * host count, then for each host its name, thread count, split count and each split's fields as
 * EPFileSplit lays them out.
 */
package com.ralnoro.hadoop.ep.superreader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class SplitDistributionMap extends HashMap<String, ThreadParms> {

	private static final long	serialVersionUID	= -446936165700783541L;

	
	/**
	 * Adds entries to whatever the map already holds; a host read again replaces its earlier
	 * entry.
	 */
	public synchronized void readFields(StringBuffer buffer) {

		StringTokenizer tokens = new StringTokenizer(buffer.toString(), EPFileSplit.FIELD_SEPARATOR);
		int hostCount = new Integer(tokens.nextToken()).intValue();
		for (int h = 0; h < hostCount; h++) {
			// Map key
			String hostName = tokens.nextToken();
			// Map value
			int numberOfThreads = new Integer(tokens.nextToken()).intValue();
			ThreadParms tParms = new ThreadParms();
			tParms.setNumberOfThreads(numberOfThreads);
			int splitCount = new Integer(tokens.nextToken()).intValue();
			for (int i = 0; i < splitCount; i++) {
				EPFileSplit epSplit = new EPFileSplit();
				epSplit.readFields(tokens);
				tParms.add(epSplit);
			}

			this.put(hostName, tParms);
		}
	}
	
	public synchronized void write(StringBuffer buffer) {
		int hostCount = this.size();

		// One host h with 2 threads and no splits gives "1,h,2,0".
		buffer.append(hostCount);
		for (Map.Entry<String, ThreadParms> entry : this.entrySet()) {
			// Map key
			String hostName = entry.getKey();
			buffer.append(EPFileSplit.FIELD_SEPARATOR + hostName);
			// Map value
			ThreadParms tParms = entry.getValue();
			buffer.append(EPFileSplit.FIELD_SEPARATOR + tParms.getNumberOfThreads());
			ArrayList<EPFileSplit> epFileSplits = tParms.getEPFileSplits();
			int splitCount = epFileSplits.size();
			buffer.append(EPFileSplit.FIELD_SEPARATOR + splitCount);
			for (EPFileSplit epSplit : epFileSplits) {
				// EPFileSplit.write starts with no separator, so one is added before each split
				// here.
				buffer.append(EPFileSplit.FIELD_SEPARATOR);
				epSplit.write(buffer);
			}
		}
	}
}
