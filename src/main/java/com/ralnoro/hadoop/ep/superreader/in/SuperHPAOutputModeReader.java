/*
 * A record reader that yields no records: both next methods log and report end of input at once,
 * position and progress stay at zero, and close and reset only log.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * The RecordReader for HPA output mode processing
 *
 */
public class SuperHPAOutputModeReader extends SuperReaderSuperClass<LongWritable,BytesWritable> {
	
	private static Logger logger = Logger.getLogger(SuperHPAOutputModeReader.class);
		
	public SuperHPAOutputModeReader(Reporter reporter) {
		super(reporter);
	}
	
	@Override
	public  LongWritable createKey() {
		// Keys and values are new empty writables, since no record is ever written into them.
		return new LongWritable();
	}


	@Override
	public  BytesWritable createValue() {
		return new BytesWritable();
	}


	@Override
	public long getPos() throws IOException {
		return 0;
	}

	@Override
	public float getProgress() throws IOException {
		return 0;
	}

	@Override
	public byte[] next() throws IOException {
		logger.info( "next()" );
		// Returning null is how the byte-array next() signals end of input, as the other readers
		// here do.
		return null;
	}
	
	@Override
	public synchronized boolean next(LongWritable key, BytesWritable value) throws IOException {
		logger.info( "next(k,v)" );
		// Returning false on the first call gives the map task an empty split.
		return false;
	}
	
	@Override
	public void close() throws IOException {
		logger.info("Close has been called "+this.hashCode());
	}

	@Override
	public boolean reset(JobConf job, FileSplit split) throws IOException {
		logger.info("Reset has been called "+this.hashCode());
		// Reset opens nothing; it logs the instance hash code and returns false.
		return false;
	}
	
	
	
}
