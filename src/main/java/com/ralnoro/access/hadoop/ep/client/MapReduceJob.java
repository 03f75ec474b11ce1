package com.ralnoro.access.hadoop.ep.client;

import java.io.IOException;

import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/**
 * Mapper class of EP jobs. The EP record readers hand the input to the Embedded Process
 * themselves, so records reaching map are not collected.
 */
@SuppressWarnings("rawtypes")
public class MapReduceJob extends MapReduceBase implements Mapper {

	public void map(Object key, Object value, OutputCollector output, Reporter reporter) throws IOException {
	}
}
