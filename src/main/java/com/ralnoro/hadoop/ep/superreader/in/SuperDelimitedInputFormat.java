/*
 * Chooses the record reader for delimited text input, one per split. Splitting is left to
 * FileInputFormat, since only getRecordReader is overridden.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.hadoop.ep.superreader.SuperReader;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This class is the input format class to be used for delimited input
 */

public class SuperDelimitedInputFormat extends FileInputFormat<LongWritable,Text>  {

	@SuppressWarnings("deprecation")
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {

		   // Both SuperReader checks must pass to use the DelimitedNativeReader; if either is
		   // false, the job falls back to SuperDelimitedReader.
		   if (SuperReader.isEPJob(job) && SuperReader.isEnabled(job)) {
		          return new DelimitedNativeReader<LongWritable, Text>(job, (FileSplit) split, reporter);
		   }
		
		   // The split is cast to FileSplit, so any other split type fails here with a
		   // ClassCastException.
		   return new SuperDelimitedReader(job,(FileSplit) split,reporter);
    }
}
