/*
 * Gives SPD data its split and reader policy. Splits come from SPDInputFormat and are then
 * regrouped by SplitDistributor. Readers are a SuperReader when the job enables one, or otherwise
 * an SPDInputFormat reader wrapped in a CustomFileRecordReader. A fresh SPDInputFormat is
 * configured from the job on each call, because its configure step loads the record length and
 * installs the .dpf path filter.
 */
package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.custom.CustomFileRecordReader;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class EPSPDInputFormat extends FileInputFormat<LongWritable, BytesWritable> {
	
	/** {@inheritDoc} */
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		
		SPDInputFormat spdInputFormat = new SPDInputFormat();
		// Must precede getSplits: computeSplitSize divides by the record length that configure
		// loads, and configure also limits the inputs to .dpf files.
		spdInputFormat.configure(jobConf);
		InputSplit[] splits = spdInputFormat.getSplits(jobConf, numSplits);
		// The cast holds because FileInputFormat builds FileSplit instances.
		return SplitDistributor.getDistibution(jobConf, (FileSplit[]) splits);
	}
 
    public RecordReader<LongWritable, BytesWritable>  getRecordReader(InputSplit split,
                                                                     JobConf jobConf,
                                                                     Reporter reporter) throws IOException {
    	// When enabled, SuperReader is given the inner format's class name rather than a
    	// ready-made reader.
    	if (SuperReader.isEnabled(jobConf)) {
    		return new SuperReader(jobConf, (FileSplit) split, reporter, SPDInputFormat.class.getName());
    	}
    	
    	SPDInputFormat spdInputFormat = new SPDInputFormat();
		spdInputFormat.configure(jobConf);
		// As for the other types, the plain path hands the records to the core through an EP reader.
		RecordReader<LongWritable, BytesWritable> spdReader = spdInputFormat.getRecordReader(split, jobConf, reporter);
		CustomFileRecordReader<BytesWritable, LongWritable> reader = new CustomFileRecordReader<BytesWritable, LongWritable>(jobConf, reporter);
		reader.setRecordReader(spdReader);
		return reader;
    }


}
