package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.hadoop.ep.superreader.in.SuperCustomSequenceReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Plain-path reader around the record reader of a user SequenceFileInputFormat. Values are turned
 * into record bytes as on the SuperReader path, by a SuperCustomSequenceReader: Text values end in
 * a newline, BytesWritable values are sent as their valid bytes.
 */
public class CustomSequenceFileRecordReader extends EpRecordReader implements RecordReader<Writable, Writable> {

	private SuperCustomSequenceReader recordReader;

	private ByteArrayOutputStream inputByteStream = new ByteArrayOutputStream(BUFFER_SIZE);

	public CustomSequenceFileRecordReader(JobConf jobConf, Reporter reporter) throws IOException {
		super(jobConf, reporter);
	}

	/**
	 * Throws IOException when the user reader's values are neither BytesWritable nor Text.
	 */
	public void setRecordReader(RecordReader<Writable, Writable> userReader) throws IOException {
		recordReader = new SuperCustomSequenceReader(getJobConf(), null, getReporter());
		recordReader.setUserRecordReader(userReader);
	}

	public InputData getDataBlock(int numRecordsPerBlock) throws IOException {
		InputData inputData = new InputData();
		int recCount = 0;
		inputByteStream.reset();
		do {
			byte[] bytes = recordReader.next();
			if (bytes == null) {
				inputData.setControl(Constants.TKHDP_INPUT_END_OF_DATA);
				break;
			}
			inputByteStream.write(bytes, 0, bytes.length);
		} while (++recCount < numRecordsPerBlock);
		inputData.setNumberOfRecords(recCount);
		inputData.setData(inputByteStream.toByteArray());
		inputData.setDataLength(inputData.getData().length);
		return inputData;
	}

	public synchronized boolean next(Writable key, Writable value) throws IOException {
		return processNext(this);
	}

	public Writable createKey() {
		return recordReader.createKey();
	}

	public Writable createValue() {
		return recordReader.createValue();
	}

	public long getPos() throws IOException {
		return recordReader.getPos();
	}

	public float getProgress() throws IOException {
		return recordReader.getProgress();
	}

	public void close() throws IOException {
		super.close();
		recordReader.close();
	}
}
