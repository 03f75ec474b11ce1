package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.mapred.JobConf;

/**
 * Merges the output files of a finished EP job.
 */
public interface HdfsMergeOutputInterface {
	int mergeOutput(JobConf conf) throws MapperException;
}
