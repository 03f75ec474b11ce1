package com.ralnoro.access.hadoop.ep.xml;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

/**
 * Plain-path reader for compressed XML input. XmlInputFormat never splits a compressed file, and
 * the SuperXMLReader underneath decompresses it through the codec its name selects and reads it
 * to the end.
 */
public class CompressedXmlRecordReader extends XmlRecordReader {

	public CompressedXmlRecordReader(JobConf jobConf, FileSplit split, Reporter reporter) throws IOException {
		super(jobConf, split, reporter);
	}
}
