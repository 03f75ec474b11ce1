/*
 * Supplies splits and record readers for an old-API MapReduce job, with long keys and text values.
 * configure builds a codec factory from the job configuration and loads metadata. getSplits
 * configures lazily if needed, may add a file-name filter, then lets SplitDistributor rearrange
 * the standard file splits. getRecordReader picks a reader for each split by whether the file has
 * a known codec and whether SuperReader is enabled.
 */
package com.ralnoro.access.hadoop.ep.xml;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperXMLInputFormat;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class XmlInputFormat extends FileInputFormat<LongWritable, Text> implements JobConfigurable {
	
	/**
	 * Null until configure runs; isSplitable and getRecordReader use it without a check, so
	 * configure or getSplits must come first.
	 */
	private CompressionCodecFactory compressionCodecs = null;
	
	@Override
	public void configure(JobConf conf) {
		compressionCodecs = new CompressionCodecFactory(conf);
		MapperUtil.getMetadataFromFile(conf);
	}
	
	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {
		// A file whose name maps to a codec stays in one split, so it is read from its start.
		return compressionCodecs.getCodec(file) == null;
	}
	
	@Override
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		if (compressionCodecs == null) {
			configure(jobConf);
		}
		
		// Off by default; the filter must be set before super.getSplits lists the input files.
		if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), Boolean.FALSE)){
			setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
		}
		
		return SplitDistributor.getDistibution(jobConf, (FileSplit[]) super.getSplits(jobConf, numSplits));
	}

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
		reporter.setStatus(split.toString());
		Path file = ((FileSplit) split).getPath();
		
		// Create a record reader for this split
		if (compressionCodecs.getCodec(file) == null) {
			if (SuperReader.isEnabled(jobConf)) {
				return new SuperReader<LongWritable, Text>(jobConf, (FileSplit)split, reporter, SuperXMLInputFormat.class.getName());
			} else {
				return new XmlRecordReader(jobConf, (FileSplit) split, reporter);
			}
		} else {
			// Compressed files skip SuperReader even when it is enabled.
			return new CompressedXmlRecordReader(jobConf, (FileSplit) split, reporter);
		}
	}
	
}
