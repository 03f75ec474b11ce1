package com.ralnoro.access.hadoop.ep.delimited;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.custom.CustomFileRecordReader;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperDelimitedInputFormat;
import com.ralnoro.hadoop.ep.superreader.in.SuperDelimitedReader;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Reads delimited text input, one record per line. Splits are redistributed by SplitDistributor;
 * the SuperReader reads them through SuperDelimitedInputFormat, the plain path through a
 * CustomFileRecordReader around a SuperDelimitedReader. Either way the header lines are dropped
 * on the split that starts at 0 and every record is sent ending in a newline.
 */
public class DelimitedInputFormat extends TextInputFormat {

	@Override
	public void configure(JobConf conf) {
		super.configure(conf);
		MapperUtil.getMetadataFromFile(conf);
	}

	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
			setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
		}
		return SplitDistributor.getDistibution(jobConf, (FileSplit[]) super.getSplits(jobConf, numSplits));
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
		reporter.setStatus(split.toString());
		if (SuperReader.isEnabled(jobConf)) {
			return new SuperReader<LongWritable, Text>(jobConf, (FileSplit) split, reporter, SuperDelimitedInputFormat.class.getName());
		}
		// The record format (recfm DELIMITED) tells the custom reader to end each line in a newline.
		CustomFileRecordReader<Text, LongWritable> reader = new CustomFileRecordReader<Text, LongWritable>(jobConf, reporter);
		reader.setRecordReader(new SuperDelimitedReader(jobConf, (FileSplit) split, reporter));
		return reader;
	}
}
