/*
 * Delegates to a user-supplied FileInputFormat that CustomFileUtils builds from the job
 * configuration. Splits come straight from that format. Each record reader it creates is wrapped
 * in a SuperCustomReader, which checks the value type and can turn records into byte arrays. A new
 * user format is built on every call, so getSplits and getRecordReader share no instance.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;

import java.io.IOException;

import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class SuperCustomInputFormat<K, V>
    extends FileInputFormat<K, V> {

    /**
     * Delegate getting the file splits to the user specified InputFormat.
     */
    public InputSplit[] getSplits(JobConf jobConf, int numSplits)
        throws IOException {
        // The cast needs the user format to be a FileInputFormat; any other InputFormat fails with
        // ClassCastException.
        FileInputFormat<K,V> userInputFormat =
            (FileInputFormat<K,V>)CustomFileUtils.createUserInputFormat(jobConf);
        return userInputFormat.getSplits(jobConf,numSplits);
    }

    /**
     * Delegate the creation of the RecordReader to the user specified InputFormat
     */
    public RecordReader<K, V> getRecordReader(InputSplit inputSplit, JobConf jobConf, Reporter reporter)
        throws IOException {
        FileInputFormat<K,V> userInputFormat =
            (FileInputFormat<K,V>)CustomFileUtils.createUserInputFormat(jobConf);
        RecordReader<K,V> userReader =
            userInputFormat.getRecordReader(inputSplit,jobConf,reporter);
        // Written as <V,K> to match the wrapper's parameter order, so it still returns keys of K
        // and values of V.
        SuperCustomReader<V,K>superCustomReader =
            new SuperCustomReader<V,K>(jobConf, (FileSplit)inputSplit, reporter);
        // Must follow construction; the value type is checked here, and an unsupported type makes
        // getRecordReader throw IOException.
        superCustomReader.setUserRecordReader(userReader);
        return superCustomReader;
    }
}
