package com.ralnoro.hadoop.ep.proxy;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.Alvaro;
import com.ralnoro.hadoop.ep.EmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.OutputInterface;
import com.ralnoro.hadoop.ep.superreader.ThreadInfo;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Runs the Embedded Process in this process on records pushed one at a time: the records are
 * gathered into input buffers of the fetch size, and every output buffer is handed to
 * pullOutputData, with the collector of the last push.
 */
public abstract class InputMediator {

	private static Logger logger = Logger.getLogger(InputMediator.class);

	private JobConf jobConf;
	private Alvaro epThread;
	private OutputPuller puller;
	private NativeBuffer inBuffer;
	private int fetchSize;
	private volatile Object lastCollector;
	private boolean isClosed;
	private final ThreadInfo inputInfo = new ThreadInfo();

	public abstract void pullOutputData(OutputRecordSet recordSet, Object collector) throws IOException;

	public void initialize(JobConf conf, String inputHDMD, String outputHDMD, byte[] ds2Program, String formatFileName, String keepListFile) {
		setParameters(conf, inputHDMD, outputHDMD, formatFileName, keepListFile);
		try {
			epThread = EmbeddedProcess.boot(conf, ds2Program, puller);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void initialize(JobConf conf, String inputHDMD, String outputHDMD, String ds2File, String formatFileName, String keepListFile) {
		setParameters(conf, inputHDMD, outputHDMD, formatFileName, keepListFile);
		if (ds2File != null && ds2File.length() > 0) {
			conf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), ds2File);
		}
		try {
			epThread = EmbeddedProcess.boot(conf, (Reporter) null, puller);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void setParameters(JobConf conf, String inputHDMD, String outputHDMD, String formatFileName, String keepListFile) {
		jobConf = conf;
		if (inputHDMD != null) {
			conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputHDMD);
		}
		if (outputHDMD != null) {
			conf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputHDMD);
		}
		if (formatFileName != null && formatFileName.length() > 0) {
			conf.set(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), formatFileName);
		}
		if (keepListFile != null && keepListFile.length() > 0) {
			conf.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), keepListFile);
		}
		// this mediator is the only input writer
		conf.setInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), 1);
		puller = new OutputPuller();
	}

	/**
	 * Adds one record (with its line end, if any) to the current input buffer; a buffer holding
	 * the fetch size of records goes to the Embedded Process.
	 */
	public synchronized void pushInputData(byte[] data, int offset, int length, Object collector) throws IOException {
		lastCollector = collector;
		if (EmbeddedProcess.isFailed) {
			throw new IOException("Abnormal termination of the Embedded Process.");
		}
		if (fetchSize == 0) {
			while ((fetchSize = EmbeddedProcess.getFetchSize()) == 0) {
				sleep();
			}
		}
		if (inBuffer == null) {
			inBuffer = EmbeddedProcess.getInEmptyBuffer();
		}
		inBuffer.set(data, offset, length);
		inBuffer.rowArraySize++;
		inputInfo.inputRecords++;
		inputInfo.inputBytesCount += length;
		if (inBuffer.rowArraySize >= fetchSize) {
			EmbeddedProcess.putInFilledBuffer(inBuffer);
			inBuffer = null;
		}
	}

	/**
	 * True once the Embedded Process has ended or failed, or the mediator is closed.
	 */
	public boolean isStopped() {
		return isClosed || EmbeddedProcess.isFailed || epThread == null || !epThread.isAlive();
	}

	/**
	 * Waits for the program to be prepared and returns its output metadata (null if it failed).
	 */
	public MetadataInfo getOutputMetadataInfo() {
		while (EmbeddedProcess.getOutputMetadata() == null && !EmbeddedProcess.isFailed && epThread != null && epThread.isAlive()) {
			sleep();
		}
		return EmbeddedProcess.getOutputMetadata();
	}

	/**
	 * Ends the input, waits until all output has been pulled, and closes the Embedded Process.
	 */
	public synchronized void close() throws IOException {
		if (isClosed) {
			return;
		}
		isClosed = true;
		if (inBuffer != null && inBuffer.rowArraySize > 0) {
			EmbeddedProcess.putInFilledBuffer(inBuffer);
		}
		inBuffer = null;
		EmbeddedProcess.inFilledBufferWriterDone();
		try {
			epThread.join();
			puller.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		EmbeddedProcess.printInputMediatorSummary(inputInfo);
		EmbeddedProcess.printOutputTaskSummary(puller.getThreadInfoArray());
		if (EmbeddedProcess.isFailed || puller.failure != null) {
			throw new IOException("Abnormal termination of the Embedded Process.", puller.failure);
		}
		EmbeddedProcess.close();
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Drains the output buffers of the Embedded Process into pullOutputData.
	 */
	private class OutputPuller extends OutputInterface {

		private volatile Exception failure;

		OutputPuller() {
			createThreadInfoArray(1);
			setName("EP-OUTPUT-PULLER");
		}

		public void initialize() {
		}

		public void close() {
		}

		public void run() {
			ThreadInfo info = getThreadInfoArray()[0];
			String recordFormat = getJobConf().get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), "DELIMITED");
			int recordLength = recordFormat.equalsIgnoreCase("FIXED") ? getOutputMetadataInfo().getRecordLength() : 0;
			try {
				NativeBuffer nativeBuffer;
				while ((nativeBuffer = EmbeddedProcess.getOutFilledBuffer()) != null) {
					int length = nativeBuffer.getLength();
					int rows = nativeBuffer.getRowArraySize();
					byte[] data = new byte[length];
					nativeBuffer.get(data, 0, length);
					EmbeddedProcess.putOutEmptyBuffer(nativeBuffer);
					info.outputRecords += rows;
					info.outputBytesCount += length;
					pullOutputData(new OutputRecordSet(data, length, recordLength, rows), lastCollector);
				}
			} catch (Exception e) {
				logger.error("Output puller failed. " + e.getMessage(), e);
				failure = e;
			}
		}
	}
}
