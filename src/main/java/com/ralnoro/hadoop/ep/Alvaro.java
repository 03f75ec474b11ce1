/*
 * Thread that logs a localized start message and runs EmbeddedProcess; any exception marks failure
 * type 1 and is rethrown with a localized message.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import org.apache.log4j.Logger;

public class Alvaro extends Thread {
	
	private static Logger logger = Logger.getLogger(Alvaro.class);
	
	protected Alvaro() {
		
	}
	
	@Override
	public void run() {
		String key = "alvaro.request.protection.start.txt";
		String msg = MapperUtil.getResourceBundle(EmbeddedProcess.country, EmbeddedProcess.language).getString(key);
		logger.info(msg);
		
		// Entry point of SAS Embedded Process
		try {
			EmbeddedProcess.run();
		} catch (Exception e){
			e.printStackTrace();
			// Records the failure before throwing, since an exception from run ends only this
			// thread.
			EmbeddedProcess.signalFailureType((short) 1);
			key = "alvaro.report.task.failure.txt";
			msg = MapperUtil.getResourceBundle(EmbeddedProcess.country, EmbeddedProcess.language).getString(key);
			throw new RuntimeException(msg, e);
		}
	}
	
}
