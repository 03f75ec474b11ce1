package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

/**
 *  The input format classes to be used for supporting SequenceFile for 
 *  custom serdes/classes exist in this package.
 */
public class SuperCustomSequenceInputFormat extends  SequenceFileInputFormat<Writable,Writable>
{

    /** Generate the list of files and make them into FileSplits.
     *  The splits are requested from the user specified input format.
     *  @param job the job configuration
     *  @param numSplits the requested number of splits
     *  @return an array of FileSplits
     *  @throws IOException
     */
    public InputSplit[] getSplits(JobConf job,int numSplits) throws IOException
    {
        // The user's input format is created anew on each call and must be a
        // SequenceFileInputFormat; any other class fails here with a ClassCastException.
        SequenceFileInputFormat <Writable,Writable> sIF 
                = (SequenceFileInputFormat <Writable,Writable>) CustomFileUtils.createUserInputFormat(job);
        // Splits come wholly from the user's format, so their boundaries match what its record
        // reader expects.
        return sIF.getSplits(job,numSplits);   
    }


    /** Return a RecordReader for an input split.
     *  The record reader of the user specified input format is 
     *  wrapped in a SuperCustomSequenceReader.
     *  @param split the input split
     *  @param job the job configuration
     *  @param reporter the current Reporter
     *  @return a RecordReader
     *  @throws IOException
     */
    public RecordReader<Writable,Writable> getRecordReader( InputSplit split, JobConf job, Reporter reporter) throws IOException {
        // The user's reader is created first so that setUserRecordReader can check its value type.
        // Only FileSplits are accepted.
        SequenceFileInputFormat <Writable,Writable> sIF 
                = (SequenceFileInputFormat <Writable,Writable>) CustomFileUtils.createUserInputFormat(job);
        RecordReader<Writable,Writable>  userReader =  sIF.getRecordReader(split, job, reporter);
        
        try {
            SuperCustomSequenceReader scsr =  new  SuperCustomSequenceReader(
                                job ,(FileSplit) split,reporter);
            // Throws IOException unless values are BytesWritable or Text, so an unsupported format
            // fails before any record is read; the user's reader is closed then.
            scsr.setUserRecordReader(userReader);
            return scsr;
        } catch (IOException | RuntimeException e) {
            userReader.close();
            throw e;
        }
    }
}
