/*
 * Prints each split's path, start offset, length and assigned hosts to standard output, then hands
 * back a SuperHPAOutputModeReader.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This class is the input format class to be used for HPA output mode processing.
 */


public class SuperHPAOutputModeInputFormat extends FileInputFormat<LongWritable,BytesWritable> {

	@Override
	public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		FileSplit fsplit = (FileSplit)split;
		// The hosts are read only so they can be printed below; they play no part in choosing the
		// reader.
		String hosts[] = fsplit.getLocations();
		
		
		System.out.println( "============================================");
		System.out.println("Path=" + fsplit.getPath().toString()+ " Offset="+fsplit.getStart()
				+ "  Length="+fsplit.getLength());
		for(int l=0;l<hosts.length;l++) {
			System.out.println("Host assigned to this split = " + hosts[l]);
		}
		// The reader is built from the reporter alone, without the split or job, so this input
		// format never opens or reads the split's file.
		return new SuperHPAOutputModeReader(reporter);
	}
	
	
}
