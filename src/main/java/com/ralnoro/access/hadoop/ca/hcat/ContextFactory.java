package com.ralnoro.access.hadoop.ca.hcat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.util.Progressable;
import org.apache.hive.hcatalog.mapreduce.HCatMapRedUtil;

/**
 * Builds the mapreduce contexts that HCatalog's formats take, through Hive's HCatMapRedUtil.
 */
public class ContextFactory {

	private ContextFactory() {
	}

	public static JobContext newJobContext(JobConf conf, JobID jobId, Progressable progressable) {
		return HCatMapRedUtil.createJobContext(conf, jobId, progressable);
	}

	/**
	 * The task attempt comes from mapreduce.task.attempt.id; outside a task an empty attempt id
	 * is used. The context holds a copy of conf naming the committer HCatalog may build from it.
	 */
	public static TaskAttemptContext newTaskAttemptContext(Configuration conf) {
		String attemptId = conf.get("mapreduce.task.attempt.id");
		return HCatWrapperOutputCommitter.newContext(conf, attemptId == null ? new TaskAttemptID() : TaskAttemptID.forName(attemptId));
	}
}
