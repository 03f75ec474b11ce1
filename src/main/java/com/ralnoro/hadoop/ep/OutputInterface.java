package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.superreader.ThreadInfo;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Base thread for output writers. Callers set the metadata, reporter and job config; subclasses
 * create the output in initialize and release it in close.
 */
public abstract class OutputInterface extends Thread {
    
    /**
	 * Metadata that defines output.
	 */
	private MetadataInfo outputMetadataInfo;
	
	/**
	 * Reports progress of the MapReduce job.
	 */
	private Reporter reporter;
	
	/**
	 * Identifies MapReduce job configuration.
	 */
	private JobConf jobConf;
	
	
	private ThreadInfo[] _THREAD_INFO_ARRAY;
	
	
	/**
	 * Returns ThreadInfo object Array;
	 * @return ThreadInfo object array.
	 */
	public ThreadInfo[] getThreadInfoArray(){
		// Null until createThreadInfoArray is called.
		return _THREAD_INFO_ARRAY;
	}
	
	/**
	 * Creates one ThreadInfo per thread, each with its index as id.
	 * @param numberOfThreads
	 * @return The new ThreadInfo object Array.
	 */
	public ThreadInfo[] createThreadInfoArray(int numberOfThreads){
		// Replaces any earlier array, and ids equal the indices 0 to n-1. A count of 0 gives an
		// empty array; a negative count throws NegativeArraySizeException.
		_THREAD_INFO_ARRAY = new ThreadInfo[numberOfThreads];
		
		for(int i = 0; i < numberOfThreads; i++){
			_THREAD_INFO_ARRAY[i] = new ThreadInfo();
			_THREAD_INFO_ARRAY[i].setId(i);
		}
		return _THREAD_INFO_ARRAY;
	}
	
	/**
	 * Empty method for client implementation.
	 * This method is called before the processing starts and can
	 * be used for output data source creation and initialization.
	 */
	public abstract void initialize();
	
	/**
	 * Empty method for client implementation.
	 * This method is called after the processing ends and can
	 * be used for output data source closure.
	 */
	public abstract void close();
	
	/**
	 * Get the output MetadataInfo.
	 * @return The output MetadataInfo instance.
	 */
	public MetadataInfo getOutputMetadataInfo() {
		return outputMetadataInfo;
	}

	/**
	 * Set the output MetadataInfo instance.
	 * @param outputMetadataInfo The output MetadataInfo instance.
	 */
	public void setOutputMetadataInfo(MetadataInfo outputMetadataInfo) {
		this.outputMetadataInfo = outputMetadataInfo;
	}

	/**
	 * Returns the reporter object used to submit the MapReduce job.
	 * @return The reporter object argument.
	 */
	public Reporter getReporter() {
		return reporter;
	}

	/**
	 * Sets the reporter object for the MapReduce job.
	 * @param reporter The reporter object used to submit the MapReduce job.
	 */
	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * Returns the JobConf object used to submit the MapReduce job.
	 * @return The JobConfig object argument.
	 */
	public JobConf getJobConf() {
		return jobConf;
	}

	/**
	 * Sets the JobConf object for the MapReduce job.
	 * @param jobConf The JobConfig object used to submit the MapReduce job.
	 */
	public void setJobConf(JobConf jobConf) {
		this.jobConf = jobConf;
	}
}
