package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.writers.SuperWriter;
import com.ralnoro.hadoop.ep.superreader.EPThreadLocalStorage;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Implementation of the Hadoop MapRunnable interface. This class is to be used
 * to instantiate the Hadoop Mapper.
 *
 */
@SuppressWarnings({ "unused", "deprecation" })
public class TaskRunner<K1, V1, K2, V2> implements MapRunnable<K1, V1, K2, V2> {

	private static Logger logger = Logger.getLogger(TaskRunner.class);

	/**
	 * Identifies Mapreduce job configuration.
	 */
	private JobConf jobConf;

	public TaskRunner() {
	}

	public void configure(JobConf conf) {
		this.jobConf = conf;
	}

	/**
	 * Entry point of task execution.
	 */
	public void run(RecordReader<K1, V1> reader, OutputCollector<K2, V2> collector, Reporter reporter) throws IOException {

		// Stays null in HPA input mode, and then its close is skipped.
		SuperWriter superWriter = null;
		Alvaro epThread = null;
		
		long start = System.currentTimeMillis();
		try {
			logger.info("SAS Embedded Process Task Runner started.");
			
			//boot the Embedded Process
			if (MapperUtil.isHPAInputMode(jobConf)) {
				epThread = EmbeddedProcess.boot(jobConf, reporter);
			} else {
				superWriter = new SuperWriter();
				epThread = EmbeddedProcess.boot(jobConf, reporter, superWriter);
			}

			//Set the Collector into the ThreadLocal Storage so that
			//it's available to the SuperReader. 
			EPThreadLocalStorage.setCollector(collector);

			//create empty objects
			K1 key = reader.createKey();
			V1 value = reader.createValue();

			//a single call hands the running thread to the reader
			reader.next(key, value);

			//Safer than sorry - wait for Alvaro
			try {
				// Waits for the process thread to end before the reader and writer are closed. An
				// interruption keeps the interrupt status and fails the task, since the process may
				// still be running.
				epThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw e;
			}
			
			
			//Close the reader and cleanup
			reader.close();

			if(superWriter != null) { 
				superWriter.close(); 
			}

			//Report a failure of the SAS Embedded Process.
			if (EmbeddedProcess.isFailed) {
				throw new IOException("Abormal termination of SAS Embedded Process.");
			}

			//Returning without exception or error indicates successful completion.
			EmbeddedProcess.close();
		} catch (Exception e) {
			// Every exception, including runtime ones, leaves this method as an IOException.
			throw new IOException(e);
		} finally {
			
			// Elapsed time is logged on both success and failure.
			long elapsed = System.currentTimeMillis() - start;
			logger.info("SAS Embedded Process Task Runner executed in " + elapsed + " ms");
		}
	}
}
