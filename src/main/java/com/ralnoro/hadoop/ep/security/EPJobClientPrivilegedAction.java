package com.ralnoro.hadoop.ep.security;

import java.security.PrivilegedActionException;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;

/**
 * Wrapper for Privileged action and job submission.
 */
public class EPJobClientPrivilegedAction extends AbstractEPCodePrivilegedAction {

	private JobConf jobConf;

	/**
	 * Privileged action for job client.
	 * 
	 * @param jobConf - JobConf instance
	 * @param actionType - enum type of PrivilegedActionType
	 */
	public EPJobClientPrivilegedAction(final JobConf jobConf,
			final PrivilegedActionType actionType) {
		super();
		this.jobConf = jobConf;
		this.actionType = actionType;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.hadoop.ep.security.AbstractEPCodePrivilegedAction#runAction()
	 */
	@Override
	public Object runAction() throws PrivilegedActionException {
		return submitJob();
	}
	
	/**
	 * Returns the handle of the submitted job. Any failure, checked or unchecked, is rethrown
	 * wrapped in PrivilegedActionException.
	 */
	private RunningJob submitJob() throws PrivilegedActionException {
		RunningJob runningJob = null;
		try {
			JobClient jobClient = new JobClient(jobConf);
			runningJob = jobClient.submitJob(jobConf);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrivilegedActionException(e);
		} 
		return runningJob;
	}
	
}
