/*
 * Reads an XML split through a SuperXMLReader and packs its records into InputData blocks for the
 * EpRecordReader machinery. Key and value creation, position and progress are all delegated to the
 * SuperXMLReader.
 */
package com.ralnoro.access.hadoop.ep.xml;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.hadoop.ep.superreader.in.SuperXMLReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Plain-path reader for XML input. A SuperXMLReader cuts the split into records, each the text
 * from a record start tag to its end tag, and the records are sent in blocks ending in a newline.
 */
public class XmlRecordReader extends EpRecordReader implements RecordReader<LongWritable, Text> {

	private SuperXMLReader xmlReader;

	/**
	 * Reused for every block and reset at the start of each one, so it keeps its grown capacity.
	 */
	private ByteArrayOutputStream byteStream = new ByteArrayOutputStream(BUFFER_SIZE);

	public XmlRecordReader(JobConf jobConf, FileSplit split, Reporter reporter) throws IOException {
		super(jobConf, reporter);
		xmlReader = new SuperXMLReader(jobConf, split, reporter);
	}

	/**
	 * Takes at most blockSize records. The do-while always reads once, so a blockSize of 0 still
	 * takes one record. For example, with blockSize 3 and two records left, it writes both, then
	 * gets null with counter at 2 and returns 2 records flagged end of data.
	 */
	public InputData getDataBlock(int blockSize) throws IOException {
		InputData inputData = new InputData();
		int counter = 0;
		byteStream.reset();
		do {
			byte[] record = xmlReader.next();
			if (record == null) {
				// The end flag rides on the block holding the last records. If no record is left,
				// the block carries 0 records and the flag.
				inputData.setControl(Constants.TKHDP_INPUT_END_OF_DATA);
				break;
			}
			byteStream.write(record, 0, record.length);
		} while (++counter < blockSize);
		inputData.setNumberOfRecords(counter);
		inputData.setData(byteStream.toByteArray());
		inputData.setDataLength(inputData.getData().length);
		return inputData;
	}

	/**
	 * The key and value arguments are not used here; the work is handed to processNext with this
	 * reader.
	 */
	public synchronized boolean next(LongWritable key, Text value) throws IOException {
		return processNext(this);
	}

	public LongWritable createKey() {
		return xmlReader.createKey();
	}

	public Text createValue() {
		return xmlReader.createValue();
	}

	public long getPos() throws IOException {
		return xmlReader.getPos();
	}

	public float getProgress() throws IOException {
		return xmlReader.getProgress();
	}

	public void close() throws IOException {
		// The base class is closed first, then the SuperXMLReader.
		super.close();
		xmlReader.close();
	}
}
