package com.ralnoro.access.hadoop.ep.fake;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * The plain-path reader for HPA output mode: the split holds no input for the Embedded Process,
 * so the one data block is empty and ends the input at once (control 3).
 */
public class FakeFileRecordReader extends EpRecordReader implements RecordReader<LongWritable, BytesWritable> {

	public FakeFileRecordReader(JobConf jobConf, Reporter reporter) throws IOException {
		super(jobConf, reporter);
	}

	public InputData getDataBlock(int dataBlockSize) throws IOException {
		InputData inputData = new InputData();
		inputData.setControl(Constants.TKHDP_INPUT_END_OF_DATA);
		inputData.setNumberOfRecords(0);
		inputData.setData(new byte[0]);
		inputData.setDataLength(0);
		return inputData;
	}

	public synchronized boolean next(LongWritable key, BytesWritable value) throws IOException {
		return processNext(this);
	}

	public LongWritable createKey() {
		return new LongWritable();
	}

	public BytesWritable createValue() {
		return new BytesWritable();
	}

	public long getPos() throws IOException {
		return 0;
	}

	public float getProgress() throws IOException {
		return 0;
	}
}
