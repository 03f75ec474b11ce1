package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

/** 
 *   The input format classes to be used for supporting SequenceFile for 
 *  string types exist in this package.  
 */

public class SuperSequenceInputFormat extends SequenceFileInputFormat<Writable, Writable> {

    /** Return a RecordReader for an input split.
     *  The metadata of the job is read and passed to a 
     *  SuperSequenceReader.
     *  @param genericSplit the input split
     *  @param job the job configuration
     *  @param reporter the current Reporter
     *  @return a RecordReader
     *  @throws IOException
     */ 
    public RecordReader<Writable, Writable> getRecordReader(InputSplit genericSplit, JobConf job, Reporter reporter)
            throws IOException {

        // Metadata is read again on every call and handed to the reader. Splits use the default
        // SequenceFileInputFormat logic, and the split must be a FileSplit.
        MetadataInfo meta = MapperUtil.getMetadataFromFile(job);    
        return new  SuperSequenceReader(job, (FileSplit) genericSplit,meta,reporter);
    }
}
