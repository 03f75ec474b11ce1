/*
 * Runs records through a Proxy and writes the results twice: to a local text file and to an HDFS
 * file through OutputFileWriter. initialize must come first, because it opens both writers and
 * creates the proxy with this object as its client. After that, process pushes each input record
 * into the proxy, and the proxy calls back pullOutputData with output record sets. close shuts the
 * proxy before the writers, then prints the time elapsed since initialize.
 */
package com.ralnoro.hadoop.ep.proxy;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.writers.OutputFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;

public class XUDF implements Client {
	private Proxy epProxy;
	private OutputCollector collector;
	private File outputFile;
	private FileOutputStream writer;
	private long start;
	private OutputFileWriter outputWriter;
	private MetadataInfo outputMetadataInfo;
	private JobConf jobConf;
	
	public void initialize(JobConf conf, String inputHDMD, String outputHDMD, String ds2, String ds2FormatFile, String keepListFileName,
	    OutputCollector collector) {
		jobConf = conf;
		start = System.currentTimeMillis();
		try {
			outputFile = new File("/tmp/udfoutput.txt");
			writer = new FileOutputStream(outputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.collector = collector;
		// Passing this registers the object as the callback target, so pullOutputData runs from
		// within the proxy.
		epProxy = Proxy.createProxy(this, conf, inputHDMD, outputHDMD, ds2, ds2FormatFile, keepListFileName);
		// The output metadata comes from the initialized proxy, so the HDFS writer can only be
		// built after createProxy.
		this.outputMetadataInfo = epProxy.getOutputMetadataInfo();
		try {
			this.outputWriter = new OutputFileWriter(conf, outputMetadataInfo);
			System.out.println("HDFS Output file name: " + outputWriter.getFileName());
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void process(byte[] record) throws IOException {
		epProxy.pushInputData(record, 0, record.length, collector);
	}
	
	/**
	 * Synchronized so that records from separate calls are not interleaved in the two outputs;
	 * each record is followed by a newline in both.
	 */
	public synchronized void pullOutputData(OutputRecordSet recordSet, Object collector) throws IOException {
		while (recordSet.next()) {
			byte[] record = recordSet.getRecord();
			writer.write(record);
			writer.write('\n');
			writer.flush();
			outputWriter.write(record, 0, record.length);
			outputWriter.write(Constants.NEWLINE, 0, 1);
		}
	}
	
	public void close() throws IOException {
		// The proxy is closed before the writers it fills through pullOutputData.
		epProxy.close();
		writer.close();
		if (outputWriter != null) {
			outputWriter.close();
			outputWriter = null;
		}
		System.out.println("====================================================");
		// Whole seconds by integer division, so 2500 ms prints 2.
		System.out.println("CA executed in " + (System.currentTimeMillis() - start) / 1000 + " seconds");
		System.out.println("====================================================");
	}
}
