package com.ralnoro.hadoop.ep.superreader.in;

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
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This class is the input format class to be used for XML input: each record is the text from
 * a start tag of sas.ep.input.meta.recordTag to its end tag.
 */
public class SuperXMLInputFormat extends FileInputFormat<LongWritable, Text> {

	/**
	 * Compressed files are read whole, as XmlInputFormat does.
	 */
	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {
		return new CompressionCodecFactory(fs.getConf()).getCodec(file) == null;
	}

	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {
		return new SuperXMLReader(job, (FileSplit) split, reporter);
	}
}
