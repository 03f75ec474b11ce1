package com.ralnoro.hadoop.ep.superreader;

import org.apache.hadoop.mapred.OutputCollector;

/**
 * Holds the output collector of the map task running on the current thread.
 */
@SuppressWarnings("rawtypes")
public class EPThreadLocalStorage {

	private static final ThreadLocal<OutputCollector> collector = new ThreadLocal<OutputCollector>();

	public static void setCollector(OutputCollector outputCollector) {
		collector.set(outputCollector);
	}
}
