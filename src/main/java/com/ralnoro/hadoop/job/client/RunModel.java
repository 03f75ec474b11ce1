/*
 * Submits a job built from a configuration folder with fixed metadata, program and output
 * locations, then polls its state until it leaves PREP or RUNNING, printing a dot per poll under
 * the current phase label, and finally prints the job's identifiers. The constructor keeps the
 * first command line argument, and main passes a fixed configuration folder to submitTestJob.
 */
package com.ralnoro.hadoop.job.client;

import java.io.IOException;

import org.apache.hadoop.mapred.JobStatus;

public class RunModel {

	String modelName;
	
    private void submitTestJob(String configFolder) {
        String userID = "jdoe";
    	try {
        	EPJobClient epJobClient = EPJobClientFactory.createEPJobClient(configFolder);
            epJobClient.setJobName("SASEP");
            epJobClient.setJobProperty("mapred.input.dir.recursive", "true");
            epJobClient.setUserName(userID);
            epJobClient.setInputMetadata("/user/jdoe/meta/almush01.sashdmd");
            epJobClient.setProgramFile("/user/jdoe/ds2/inout.ds2");
    		epJobClient.setOutputFolder("/user/jdoe/data/almush01out");
    		epJobClient.setOutputMetadata("/user/jdoe/meta/almush01out.sashdmd");
    		epJobClient.setOverwrite(true);
    		// The job is submitted before monitorJob, which only returns once the job has left
    		// PREP and RUNNING, so the details printed after it describe a finished job.
    		epJobClient.submit();
        	monitorJob(epJobClient);
        	System.out.println("Job ID          [" + epJobClient.getID() + "]");
        	System.out.println("Job Identifier  [" + epJobClient.getJobIdentifier() + "]");
        	System.out.println("Job Name        [" + epJobClient.getJobName() + "]");
        	System.out.println("Tracking URL    [" + epJobClient.getTrackingURL() + "]");
    	}
    	catch(Exception e) {
    		// Any failure is printed and swallowed, so main still returns normally.
    		e.printStackTrace();
    	}
	}

    private void monitorJob(EPJobClient epJobClient) throws IOException, EPJobNotRunningException {
        int state = epJobClient.getJobState();
		// Phases advance setup, map, reduce, cleanup, each when its progress equals exactly 1; the
		// checks run in sequence, so several phases can finish in one poll, for example printing
		// "Setup ..", "Map ..", "Reduce .." together.
		boolean isSetup = true;
		boolean isMap = false;
		boolean isReduce = false;
		boolean isCleanup = false;
		boolean isFirst = true;
		float prog;
		while (state == JobStatus.RUNNING || state == JobStatus.PREP) {
			if(isSetup) {
				prog = epJobClient.getSetupProgress();
				if(isFirst) {
					System.out.print("Setup ."); 
					isFirst = false;
				}
				System.out.print(".");
				if(prog == 1) {
					isSetup = false;
					isMap = true;
					isFirst = true;
					System.out.println("");
				}
			}
			if(isMap) {
				prog = epJobClient.getMapProgress();
				if(isFirst) {
					System.out.print("Map ."); 
					isFirst = false;
				}
				System.out.print(".");
				if(prog == 1) {
					isMap = false;
					isReduce = true;
					isFirst = true;
					System.out.println("");
				}
			}
			if(isReduce) {
				prog = epJobClient.getReduceProgress();
				if(isFirst) {
					System.out.print("Reduce ."); 
					isFirst = false;
				}
				System.out.print(".");
				if(prog == 1) {
					isReduce = false;
					isCleanup = true;
					isFirst = true;
					System.out.println("");
				}
			}
			// Cleanup has no progress check and prints dots until the job state changes.
			if(isCleanup) {
				if(isFirst) {
					System.out.print("Cleanup ."); 
					isFirst = false;
				}
				System.out.print(".");
			}
			try {
				// Polls every 1.5 seconds; an interrupt is printed and polling continues.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			state = epJobClient.getJobState();
		}
		System.out.println("");
		System.out.println("Failure Info [" + epJobClient.getFailureInfo() + "]");
		System.out.println("Job File     [" + epJobClient.getJobFile() + "]");
		// Any final state other than SUCCEEDED, such as KILLED, is printed as FAILED.
		System.out.println("Job State    [" + ((epJobClient.getJobState()==JobStatus.SUCCEEDED)?"SUCCEEDED":"FAILED") + "]");
	}
    
	public RunModel(String[] args) {
		super();
		// Empty args throw ArrayIndexOutOfBoundsException here.
		modelName = args[0];
	}

	
	public static void main(String[] args) {
		String configFolder = "/u/jdoe/sasuser/clusters/ateduped";
		RunModel tester = new RunModel(args);
		tester.submitTestJob(configFolder);
	}

}
