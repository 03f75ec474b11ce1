/*
 * Adapts a Client to the InputMediator base. The factories build a Proxy around the client and
 * initialize it from a job configuration and metadata locations, given either as bytes or as a
 * file name. Each output record set the base hands back is forwarded to the client's
 * pullOutputData.
 */
package com.ralnoro.hadoop.ep.proxy;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;

public class Proxy extends InputMediator {
	private final Client client;

	public Proxy(Client client) {
		this.client = client;
	}
	
	public static Proxy createProxy(Client client, JobConf jobConf, String inputHDMD, String outputHDMD, byte[] ds2Bytes, String formatFileName, String keepList) {
		Proxy proxy = new Proxy(client);
		proxy.initialize(jobConf, inputHDMD, outputHDMD, ds2Bytes, formatFileName, keepList);
		return proxy;
	}

	public static Proxy createProxy(Client client, JobConf jobConf, String inputHDMD, String outputHDMD, String ds2File, String formatFileName, String keepList) {
		Proxy proxy = new Proxy(client);
		proxy.initialize(jobConf, inputHDMD, outputHDMD, ds2File, formatFileName, keepList);
		return proxy;
	}

	@Override
	public void pullOutputData(OutputRecordSet recordSet, Object collector) throws IOException {
		// The collector argument is passed on unchanged, so the client decides where the records
		// go.
		client.pullOutputData(recordSet, collector);
	}

	@Override
	public synchronized void close() throws IOException {
		super.close();
	}
}
