package com.ralnoro.access.hadoop.ep.json;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.custom.CustomFileRecordReader;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Reads JSON input holding one value per line. There is no SuperReader form of this type: the
 * splits are Hadoop's own and each is read by a CustomFileRecordReader, which, for the record
 * format JSON, sends every line with a comma appended when it does not end in one.
 */
public class JsonInputFormat extends TextInputFormat {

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
		return super.getSplits(jobConf, numSplits);
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
		RecordReader<LongWritable, Text> lineReader = super.getRecordReader(split, jobConf, reporter);
		CustomFileRecordReader<Text, LongWritable> reader = new CustomFileRecordReader<Text, LongWritable>(jobConf, reporter);
		reader.setRecordReader(lineReader);
		return reader;
	}
}
