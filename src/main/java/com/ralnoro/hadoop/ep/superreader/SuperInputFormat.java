/*
 * Wraps a user-chosen file input format. Split computation is delegated to that format, and
 * SplitDistributor regroups its splits. Each task's reader is a SuperReader that is given the user
 * format's class name from the configuration.
 */
package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;

import java.io.IOException;

import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class SuperInputFormat<K, V> extends FileInputFormat<K, V> {

    @Override
    public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {

        // The user's format is built from the job configuration alone, and the cast assumes it
        // extends the mapred FileInputFormat.
        FileInputFormat<K, V> implicitInputFormat = (FileInputFormat<K, V> ) CustomFileUtils
                .createUserInputFormat(jobConf);

        InputSplit[] userSplits = implicitInputFormat.getSplits(jobConf, numSplits);

        // The array cast succeeds only if the user format returned an array whose runtime type is
        // FileSplit[]; otherwise it throws ClassCastException.
        return SplitDistributor.getDistibution(jobConf, (FileSplit[]) userSplits);
    }

    @Override
    public RecordReader<K, V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter)
            throws IOException {

        String implicitClassName = jobConf.get(MetadataConfigParms.INPUT_META_USERINPUTFORMAT.getConfigParm());

        return new SuperReader<K, V>(jobConf, (FileSplit) split, reporter, implicitClassName);
    }
}
