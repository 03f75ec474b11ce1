/*
 * Implements Reporter with no-ops: progress and status calls do nothing, counter lookups return
 * null, progress always reads 0, and asking for the input split throws.
 */
package com.ralnoro.hadoop.job.client;

import org.apache.hadoop.mapred.Counters.Counter;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reporter for runs outside a MapReduce task: status and counters go nowhere.
 */
public class DummyReporter implements Reporter {

	public void progress() {
	}

	public void setStatus(String status) {
	}

	/**
	 * Both counter lookups return null, so a caller that uses the returned Counter unchecked gets
	 * a NullPointerException.
	 */
	public Counter getCounter(Enum<?> name) {
		return null;
	}

	public Counter getCounter(String group, String name) {
		return null;
	}

	public void incrCounter(Enum<?> key, long amount) {
	}

	public void incrCounter(String group, String counter, long amount) {
	}

	public InputSplit getInputSplit() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("NULL reporter has no input");
	}

	public float getProgress() {
		return 0;
	}
}
