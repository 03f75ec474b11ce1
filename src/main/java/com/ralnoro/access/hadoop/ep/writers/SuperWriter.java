/*
 * Runs a task's output side as a pool of SuperWriterThread workers. initialize() must run first:
 * it reads the thread count, builds a fixed-size executor and instantiates the optional user
 * output format. It then submits one worker per slot and counts each one in activeThreadCount.
 * run() shuts the pool down, blocks until every worker ends, and then turns a failure recorded in
 * EmbeddedProcess into an exception. Workers report back through notifyThreadCompletion. A failure
 * reported there, or one during setup, signals EmbeddedProcess and drains any workers still
 * queued.
 */
package com.ralnoro.access.hadoop.ep.writers;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.EmbeddedProcess;
import com.ralnoro.hadoop.ep.OutputInterface;
import com.ralnoro.hadoop.ep.superreader.ThreadInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Logger;

public class SuperWriter extends OutputInterface {
	private static Logger logger = Logger.getLogger(SuperWriter.class);

	private MetadataInfo outputMetadataInfo;
	private Reporter reporter;
	private ThreadPoolExecutor writerExecutor;
	private JobConf jobConf;
	private int writerThreads;
	/**
	 * One entry per pool slot. Slot i's ThreadInfo gets the name suffix "-T" plus i.
	 */
	private SuperWriterThread[] _WRITER_THREADS;
	/**
	 * Changed under this object's lock in initialize and notifyThreadCompletion. It is lowered
	 * both by completions and by workers drained unrun.
	 */
	private int activeThreadCount;
	private volatile boolean isClosed = false;
	private OutputFormat userProvidedOutputFormat;

	private long start;

	public void initialize() {
		start = System.currentTimeMillis();
		jobConf = getJobConf();
		outputMetadataInfo = getOutputMetadataInfo();
		reporter = this.getReporter();
		String taskTypePartition = UtilityFunctions.getTaskTypePartition(jobConf);

		try {
			// Non-positive settings fall back to the default, so a configured 0 or -2 becomes
			// Constants.DEFAULT_OUTPUT_THREADS_PER_TASKS.
			writerThreads = jobConf.getInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), Constants.DEFAULT_OUTPUT_THREADS_PER_TASKS);

			if (writerThreads <= 0) {
				writerThreads = Constants.DEFAULT_OUTPUT_THREADS_PER_TASKS;
			}

			LinkedBlockingQueue<Runnable> _THREAD_POOL = new LinkedBlockingQueue<Runnable>();
			// Core and maximum size are both writerThreads, and exactly that many tasks are
			// submitted. Each task therefore normally starts on its own thread, and the queue
			// drained on failure usually stays empty.
			writerExecutor = new ThreadPoolExecutor(writerThreads, writerThreads, Integer.MAX_VALUE, TimeUnit.SECONDS,
					_THREAD_POOL);
			_WRITER_THREADS = new SuperWriterThread[writerThreads];
			ThreadInfo[] threadInfoArray = createThreadInfoArray(writerThreads);
			
			// This must exist before any worker starts, because each worker's initialize reads it
			// through getUserProvidedOutputFormat.
			this.userProvidedOutputFormat = createUserOutputFormat();

			for (int i = 0; i < writerThreads; i++) {
				// Counted before execute, so a thread that finishes at once is already included; under
				// the same lock as the threads' decrement.
				synchronized (this) {
					activeThreadCount++;
				}
				threadInfoArray[i].setName("SWT-" + taskTypePartition + "-T" + i);
				_WRITER_THREADS[i] = new SuperWriterThread(this, threadInfoArray[i], jobConf, outputMetadataInfo, reporter);
				writerExecutor.execute(_WRITER_THREADS[i]);
			}
		} catch (Exception e) {
			// Only tasks still waiting in the queue are removed; workers already started keep
			// running.
			drainWriterExecutor(Constants.SIGNAL_SUPERWRITER_FAILURE);
			e.printStackTrace();
		}
	}

	public void run() {
		try {
			waitForCompletion();
		} catch (Exception e) {
			drainWriterExecutor(Constants.SIGNAL_SUPERWRITER_FAILURE);
			e.printStackTrace();
		}
		
		// Checked only after the pool has terminated, so a failure surfaces once every worker has
		// stopped.
		if (EmbeddedProcess.isFailed) {
			throw new RuntimeException(new Error(MapperUtil.getResourceBundle(jobConf).getString("superwriter.threads.failed.txt")));
		}
		
		logger.info("Writer threads executed in " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * The lock and the isClosed flag make the summary print once, however often close is called.
	 */
	public void close() {
		synchronized (this) {
			if (!isClosed) {
				EmbeddedProcess.printOutputTaskSummary(this.getThreadInfoArray());
				isClosed = true;
			}
		}
	}

	/**
	 * Each worker calls this at its end, on both the success and the failure path.
	 */
	protected void notifyThreadCompletion(ThreadInfo threadInfo) {
		logger.info("Received completion notification from thread [" + threadInfo.getId() + "]. Thread status=["
				+ threadInfo.getStatus() + "].");
		synchronized (this) {
			activeThreadCount--;
			// status 3: the thread failed
			if (threadInfo.getStatus() == ThreadInfo.FAILED) {
				// A failing worker stops only the workers that have not started; the others finish
				// on their own.
				drainWriterExecutor(Constants.SIGNAL_SUPERWRITERTHREAD_FAILURE);
				logger.error("A SuperWriter thread reported failure. There are still " + activeThreadCount
						+ " active reader threads.");
			}
		}
	}
	
	protected OutputFormat getUserProvidedOutputFormat() {
		return this.userProvidedOutputFormat;
	}

	/**
	 * Returns null when the class name is unset or empty. Workers then write raw buffers through
	 * OutputFileWriter. A configured class that is not a PluggableOutputFormat raises an
	 * IOException, which initialize catches and turns into a failure signal.
	 */
	private OutputFormat createUserOutputFormat() throws IOException {
		String fileOutputFormatClassName = jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm());
		if (fileOutputFormatClassName != null && fileOutputFormatClassName.length() > 0) {
		    OutputFormat outputFormat = ReflectionUtils.newInstance(
		    		jobConf.getClass(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm(), TextOutputFormat.class, OutputFormat.class), jobConf);
	        if (outputFormat != null && outputFormat instanceof PluggableOutputFormat) {
                return outputFormat;
	        } else {
	        	throw new IOException("User provided output format " + fileOutputFormatClassName + " is either null or does not implement " + PluggableOutputFormat.class.getName());
	        }
		}
		
		return null;
	}

	private void waitForCompletion() {
		writerExecutor.shutdown();

		try {
			// This waits practically without limit. On interruption writerExecutor stays set and
			// the interrupt is only printed.
			writerExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
			writerExecutor = null;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Drained tasks never run, so they never call notifyThreadCompletion; their count is
	 * subtracted directly. For example, with 4 counted, 3 started and 1 queued, 1 is drained and
	 * the count becomes 3.
	 */
	private void drainWriterExecutor(short signal) {
		EmbeddedProcess.signalFailureType(signal);
		if (writerExecutor != null && writerExecutor.getQueue().size() > 0) {
			ArrayList<Runnable> remainingThreads = new ArrayList<Runnable>();
			int number = writerExecutor.getQueue().drainTo(remainingThreads);
			activeThreadCount -= number;
			logger.error("Drained [" + number
					+ "] SuperWriter thread(s) from the executor's queue. Remaining active threads is "
					+ activeThreadCount);
		}
	}
}
