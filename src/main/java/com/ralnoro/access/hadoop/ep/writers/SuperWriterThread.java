/*
 * Runs one output worker. It pulls filled native buffers from EmbeddedProcess until it gets null,
 * copies each into a reusable byte array, hands the buffer back and writes the copy. initialize
 * picks the sink. Without a user output format, the bytes go verbatim to an OutputFileWriter. With
 * one, they are cut into FIXED-length BytesWritable records or newline-DELIMITED Text records for
 * its RecordWriter. Status moves from PREP to RUNNING to SUCCEEDED or FAILED in the shared
 * ThreadInfo. Both the normal and the failing path close the sink and call
 * superWriter.notifyThreadCompletion.
 */
package com.ralnoro.access.hadoop.ep.writers;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.EmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.superreader.ThreadInfo;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class SuperWriterThread extends Thread {
    private static Logger logger = Logger.getLogger(SuperWriterThread.class);
    
	private JobConf jobConf;
	private MetadataInfo outputMetadataInfo;
	private Reporter reporter;
	private OutputFileWriter outputWriter;
	private String recordFormat;
	private int recordLength;
	/**
	 * At most one of these two flags is set. If neither is set while a RecordWriter is in use, the
	 * first buffer is rejected.
	 */
	private boolean isRecordFormatFixed;
	private boolean isRecordFormatDelimited;
	private RecordWriter recordWriter;
	private SuperWriter superWriter;
	private ThreadInfo threadInfo;
	/**
	 * These objects are reused for every record, and the key is always set to 0.
	 */
	private BytesWritable hadoopBytes;
	private Text hadoopText;
	private LongWritable key;
	
	public SuperWriterThread(SuperWriter superWriter, ThreadInfo threadInfo, JobConf jobConf, MetadataInfo outputMetadataInfo, Reporter reporter) {
		this.superWriter = superWriter;
		this.threadInfo = threadInfo;
		this.jobConf = jobConf;
		this.outputMetadataInfo = outputMetadataInfo;
		this.reporter = reporter;
		this.threadInfo.setStatus(ThreadInfo.PREP);
	}
	
	public void run() {
		// Renames the pool thread to the name SuperWriter gave this worker's ThreadInfo.
		Thread.currentThread().setName(threadInfo.getName());
		
        try {
		    byte[] outputData = null;
		    NativeBuffer nativeBuffer = null;
            int bufferLen = 0;
            initialize();
			threadInfo.setStatus(ThreadInfo.RUNNING);
			while (true) {
                nativeBuffer = EmbeddedProcess.getOutFilledBuffer();
                if(nativeBuffer == null) {
					threadInfo.setStatus(ThreadInfo.SUCCEEDED);
                    break;
				}
				
                bufferLen = nativeBuffer.getLength();
				threadInfo.outputRecords += nativeBuffer.getRowArraySize();
				threadInfo.outputBytesCount += bufferLen;
				threadInfo.blocksCount += 1;
				
				// The array grows only when a buffer is larger than any before it. For example,
				// lengths 100, 50 and 200 allocate at 100 and at 200; bufferLen, not the array
				// length, bounds the valid data.
				if(outputData == null || outputData.length < bufferLen) {
					outputData = new byte[bufferLen];
				}
				nativeBuffer.get(outputData, 0, bufferLen);
				// The native buffer is handed back as soon as its bytes are copied, so the write
				// below works only on the copy.
				EmbeddedProcess.putOutEmptyBuffer(nativeBuffer);
                writeDataSomewhere(outputData, bufferLen);
			}
		} catch (Exception e) {
			logger.error("Writer thread [" + threadInfo.getId() + "] failed to execute. " + e.getMessage());
			e.printStackTrace();
			threadInfo.setException(e);
			threadInfo.setStatus(ThreadInfo.FAILED);
			// The writer is closed here too, since the throw skips the close below; the first
			// failure is the one reported.
			try {
				close();
			} catch (IOException ce) {
			}
			superWriter.notifyThreadCompletion(threadInfo);
			throw new RuntimeException(e);
		}
		
		try {
		    close();
		} catch (IOException e) {
            logger.error("Writer thread [" + threadInfo.getId() + "] failed to close output file. " + e.getMessage());
            e.printStackTrace();
            // A close failure on the success path still reaches the finally block, so SuperWriter
            // sees FAILED and drains queued workers.
            threadInfo.setStatus(ThreadInfo.FAILED);
            throw new RuntimeException(e);
		} finally {
			superWriter.notifyThreadCompletion(threadInfo);
		}
	}
	
	public ThreadInfo getThreadInfo() {
		return this.threadInfo;
	}
	
	private void initialize() throws IOException {
		OutputFormat outputFormat = superWriter.getUserProvidedOutputFormat();
		if (outputFormat != null) {
			String fileNamePrefix = "EPPART";
			// getUniqueName gives a per-task name such as EPPART-m-00001. Appending the thread id
			// 2 makes EPPART-m-000012, which keeps the workers of one task from sharing a file.
			fileNamePrefix = FileOutputFormat.getUniqueName(jobConf, fileNamePrefix) + this.threadInfo.getId();
		    recordWriter = ((PluggableOutputFormat)outputFormat).getRecordWriter(jobConf, fileNamePrefix, reporter, outputMetadataInfo);
		    recordFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm());
		    if (recordFormat.equalsIgnoreCase("FIXED")) {
		    	recordLength = outputMetadataInfo.getRecordLength();
		    	hadoopBytes = new BytesWritable();
		    	key = new LongWritable();
		    	isRecordFormatFixed = true;
		    } else if (recordFormat.equalsIgnoreCase("DELIMITED")) {
		    	hadoopText = new Text();
		    	key = new LongWritable();
		    	isRecordFormatDelimited = true;
		    }
		} else {
			// Without a user format, each worker writes raw buffer bytes to its own data file.
			outputWriter = new OutputFileWriter(jobConf, outputMetadataInfo);
		}
	}
	
	private void writeDataSomewhere(byte[] outData, long bufferLen) throws IOException {
		if( outputWriter != null ) {
			outputWriter.write(outData, 0, (int)bufferLen);
		} else {
			if (isRecordFormatFixed) {
				writeBinaryRecords(outData, bufferLen);
			} else if (isRecordFormatDelimited) {
				writeDelimitedRecords(outData, bufferLen);
			} else {
				throw new IOException("[" + recordFormat + "] is an invalid output record format.");
			}
		}
	}
	
	/**
	 * Cuts the buffer into records of recordLength bytes. For example, bufferLen 300 with
	 * recordLength 100 writes records at offsets 0, 100 and 200.
	 */
	private void writeBinaryRecords(byte[] outData, long bufferLen) throws IOException {
		int offset = 0;
		key.set(0);
		while (offset < bufferLen) {
			hadoopBytes.set(outData, offset, recordLength);
			offset += recordLength;
			recordWriter.write(key, hadoopBytes);
		}
	}
	
	/**
	 * Splits the buffer on the first byte of Constants.NEWLINE. "a\n\nb" writes "a", skips the
	 * empty line, then writes "b", because the final offset 4 ends on 'b'.
	 */
	private void writeDelimitedRecords(byte[] outData, long buffLength) throws IOException {
		int start = 0;
		int offset = 0;
		int length = 0;
		key.set(0);
		while (offset < buffLength) {
			// advance past the next newline
			while (offset < buffLength && outData[offset++] != Constants.NEWLINE[0]) {
			}
			// Excludes the newline itself, if any. For "ab\n", start is 0 and offset is 3, so length
			// is 2; a last "ab" without a newline also gives 2. Empty lines are skipped.
			length = offset - start - (outData[offset - 1] == Constants.NEWLINE[0] ? 1 : 0);
			if(length != 0) {
				hadoopText.set(outData, start, length);
				recordWriter.write(key, hadoopText);
			}
			start = offset;
		}
	}
	
	/**
	 * A file from a thread that wrote zero bytes is deleted rather than kept. Setting both sinks
	 * to null makes a repeated call do nothing.
	 */
	private void close() throws IOException {
        if(outputWriter != null) {
            if (threadInfo.getOutputBytesCount() == 0) {
                outputWriter.delete();
            } else {
                outputWriter.close();
            }
            outputWriter = null;
        }
        if (recordWriter != null) {
        	recordWriter.close(reporter);
        	recordWriter = null;
        }
	}
}
