package com.ralnoro.access.hadoop.ep.binary;

import com.ralnoro.access.hadoop.ep.custom.CustomFileRecordReader;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperBinaryInputFormat;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads fixed-length binary records of reclen bytes that follow headerLines bytes in each file.
 * SuperBinaryInputFormat cuts the splits; they are redistributed by SplitDistributor and read by
 * the SuperReader, or on the plain path by a CustomFileRecordReader around a SuperBinaryReader.
 */
public class FixedRecLenBinaryInputFormat extends SuperBinaryInputFormat {

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		return SplitDistributor.getDistibution(jobConf, (FileSplit[]) super.getSplits(jobConf, numSplits));
	}

	@Override
	public RecordReader<LongWritable, BytesWritable> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
		reporter.setStatus(split.toString());
		if (SuperReader.isEnabled(jobConf)) {
			return new SuperReader<LongWritable, BytesWritable>(jobConf, (FileSplit) split, reporter, SuperBinaryInputFormat.class.getName());
		}
		// The binary reader is opened first: a split of partial records fails before the core boots.
		RecordReader<LongWritable, BytesWritable> binaryReader = super.getRecordReader(split, jobConf, reporter);
		CustomFileRecordReader<BytesWritable, LongWritable> reader = new CustomFileRecordReader<BytesWritable, LongWritable>(jobConf, reporter);
		reader.setRecordReader(binaryReader);
		return reader;
	}
}
