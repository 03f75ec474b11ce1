package com.ralnoro.access.hadoop.ca;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Partitioner;

/**
 * Sends every key to the reducer chosen by its partition columns alone, so that the records of one
 * partition meet in one reducer whatever their order columns hold.
 */
public class CodeAcceleratorPartitioner implements Partitioner<CodeAcceleratorKeyWritable, Writable> {

	@Override
	public void configure(JobConf job) {
	}

	@Override
	public int getPartition(CodeAcceleratorKeyWritable key, Writable value, int numPartitions) {
		return key.getPartition(numPartitions);
	}
}
