/*
 * An OutputFormat that SuperWriter accepts from the job configuration. Its extra getRecordWriter
 * overload also receives the output MetadataInfo and a per-thread base file name from
 * SuperWriterThread.
 */
package com.ralnoro.access.hadoop.ep.writers;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

public interface PluggableOutputFormat<K, V> extends OutputFormat<K, V> {

	public RecordWriter<K, V> getRecordWriter(JobConf job, String baseFileName, Progressable progress, MetadataInfo outputMetadataInfo) throws IOException;

}
