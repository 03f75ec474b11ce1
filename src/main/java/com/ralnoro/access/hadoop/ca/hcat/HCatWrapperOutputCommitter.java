/*
 * Adapts the old mapred committer callbacks to HCatalog's mapreduce committer. Each callback turns
 * its mapred context into a mapreduce TaskAttemptContext with newContext, asks a new
 * HCatOutputFormat for its committer on that context, and calls the matching method on it. The
 * class keeps no fields, so the committer is looked up again on every call.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hive.hcatalog.mapreduce.HCatMapRedUtil;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;

/**
 * The mapred committer of HCatWrapperOutputFormat: forwards job and task setup, commit and abort
 * to HCatalog's committer, which moves the rows into the table and adds its partitions.
 */
public class HCatWrapperOutputCommitter extends OutputCommitter {

	/**
	 * HCatalog builds its inner committers (also those of the dynamic partitions its record writer
	 * opens) from the job's mapred committer class, which is this class; a copy naming Hadoop's
	 * FileOutputCommitter keeps it from calling back in here.
	 */
	static org.apache.hadoop.mapreduce.TaskAttemptContext newContext(Configuration conf, TaskAttemptID attemptId) {
		// Copying leaves the framework's own configuration naming this class; only the context
		// handed to HCatalog names FileOutputCommitter.
		JobConf innerConf = new JobConf(conf);
		innerConf.setOutputCommitter(FileOutputCommitter.class);
		return HCatMapRedUtil.createTaskAttemptContext(innerConf, attemptId);
	}

	/**
	 * Job-level callbacks carry no task attempt, so one is made from the job id with task and
	 * attempt numbers 0.
	 */
	private static org.apache.hadoop.mapreduce.TaskAttemptContext newContext(JobContext context) {
		return newContext(context.getJobConf(), HCatMapRedUtil.createTaskAttemptID(context.getJobID(), true, 0, 0));
	}

	private static org.apache.hadoop.mapreduce.TaskAttemptContext newContext(TaskAttemptContext context) {
		// Task callbacks keep the framework's attempt id, so the inner committer acts on this same
		// attempt.
		return newContext(context.getJobConf(), context.getTaskAttemptID());
	}

	private static org.apache.hadoop.mapreduce.OutputCommitter getCommitter(org.apache.hadoop.mapreduce.TaskAttemptContext context)
			throws IOException {
		// getOutputCommitter may throw InterruptedException, which these mapred methods can't
		// declare, so it is rethrown wrapped in an IOException.
		try {
			return new HCatOutputFormat().getOutputCommitter(context);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void setupJob(JobContext context) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		getCommitter(ctx).setupJob(ctx);
	}

	@Override
	public void commitJob(JobContext context) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		getCommitter(ctx).commitJob(ctx);
	}

	@Override
	public void abortJob(JobContext context, int runState) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		// The mapred run state is an int: JobStatus.KILLED maps to KILLED, and every other value,
		// such as FAILED, maps to FAILED.
		getCommitter(ctx).abortJob(ctx, runState == JobStatus.KILLED ? org.apache.hadoop.mapreduce.JobStatus.State.KILLED
				: org.apache.hadoop.mapreduce.JobStatus.State.FAILED);
	}

	@Override
	public void setupTask(TaskAttemptContext context) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		getCommitter(ctx).setupTask(ctx);
	}

	@Override
	public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		return getCommitter(ctx).needsTaskCommit(ctx);
	}

	@Override
	public void commitTask(TaskAttemptContext context) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		getCommitter(ctx).commitTask(ctx);
	}

	@Override
	public void abortTask(TaskAttemptContext context) throws IOException {
		org.apache.hadoop.mapreduce.TaskAttemptContext ctx = newContext(context);
		getCommitter(ctx).abortTask(ctx);
	}
}
