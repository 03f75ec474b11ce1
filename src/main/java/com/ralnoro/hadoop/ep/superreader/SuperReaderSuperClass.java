package com.ralnoro.hadoop.ep.superreader;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This is the base or super class for a user defined implicit reader.
 *
 * @param <K>
 * @param <V>
 */
public abstract class SuperReaderSuperClass<K, V> implements RecordReader<K, V> {

    public Reporter reporter;

    private JobConf jobConf;

    /**
     * Constructor.
     * 
     * @param frameworkReporter
     */
    public SuperReaderSuperClass(Reporter frameworkReporter) {
        this.reporter = frameworkReporter;
    }

    /**
     * Wraps the RecordReader's next() method by returning the read key and
     * value to the caller as a serialized byte[].
     * 
     * @return byte[], the serialized key, value tuple.
     * @throws IOException
     */
    public abstract byte[] next() throws IOException;

    /**
     * Returns the current Reporter.
     * 
     * @return
     */
    public Reporter getReporter() {
        return reporter;
    }

    /**
     * Returns the current JobConf.
     * 
     * @return JobConf.
     */
    public JobConf getJobConf() {
        // Null until setJobConf is called; the constructor does not set it.
        return jobConf;
    }

    /**
     * Sets the JobConf.
     * 
     * @param jobConf
     */
    public void setJobConf(JobConf jobConf) {
        this.jobConf = jobConf;
    }

    /**
     * Optionally implement this method which will be called by the SuperReader to
     * inform the reader that for conventional file based input formats that it
     * can reset its state for the current input split. If so, override this
     * method and return true. By default this method returns false. In which
     * case the SuperReader will close and recreate the current reader with the
     * presented split to retrieve serialized bytes via the next() method.
     * 
     * @param conf
     * @param split
     * @return boolean
     */
    public boolean reset(JobConf conf, FileSplit split) throws IOException {

        // SuperReaderThread calls this only when the new split's file name matches the previous
        // split's file name. Returning false makes it close this reader and build a new one.
        return false;
    }

}
