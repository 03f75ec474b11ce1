/*
 * Reads SEQUENCE-type SequenceFile splits through Hadoop's SequenceFileRecordReader. Records come
 * either as raw key and value Writables from next(key, value), or as bytes encoded from the
 * value's columns from next(). Both methods advance the same underlying reader, so each record
 * goes to whichever method is called.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.sequence.EpSequenceFileRecordReader;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

/**
 * The record reader for SequenceFiles of the SEQUENCE type. next() encodes a record with
 * EpSequenceFileRecordReader.writeRecord, as the plain path does.
 */
public class SuperSequenceReader extends SuperReaderSuperClass<Writable, Writable> {

	private SequenceFileRecordReader<Writable, Writable> recordReader;

	private MetadataInfo inputFileMetadata;

	/**
	 * Reused for every record and reset before each one; this shared state is guarded by the
	 * synchronized next().
	 */
	private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

	public SuperSequenceReader(JobConf conf, FileSplit split, MetadataInfo inputMetadataInfo, Reporter reporter) throws IOException {
		super(reporter);
		setJobConf(conf);
		inputFileMetadata = inputMetadataInfo;
		recordReader = new SequenceFileRecordReader<Writable, Writable>(conf, split);
	}

	@Override
	public synchronized byte[] next() throws IOException {
		// A fresh key and value are made on each call; the key is read but only the value is
		// encoded.
		Writable key = recordReader.createKey();
		Writable value = recordReader.createValue();
		if (!recordReader.next(key, value)) {
			return null;
		}
		byteStream.reset();
		// The value is encoded by the input metadata's columns. toByteArray returns a copy, so the
		// returned array is unaffected by the next reset.
		EpSequenceFileRecordReader.writeRecord(value, inputFileMetadata.getColumns(), byteStream, getJobConf());
		return byteStream.toByteArray();
	}

	@Override
	public synchronized boolean next(Writable key, Writable value) throws IOException {
		return recordReader.next(key, value);
	}

	@Override
	public Writable createKey() {
		return recordReader.createKey();
	}

	@Override
	public Writable createValue() {
		return recordReader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		return recordReader.getPos();
	}

	@Override
	public float getProgress() throws IOException {
		return recordReader.getProgress();
	}

	@Override
	public void close() throws IOException {
		recordReader.close();
	}
}
