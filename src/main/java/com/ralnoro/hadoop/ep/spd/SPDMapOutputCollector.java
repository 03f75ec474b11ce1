package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/**
 * The map output collector of a map-only job writing through SPDOutputFormat: records go straight
 * into an SPD data file laid out by the mapper's output metadata, so no metadata file is awaited.
 */
public class SPDMapOutputCollector implements OutputCollector<WritableComparable<?>, Writable> {
	private final Reporter reporter;
	private final SPDOutputFormat.SPDRecordWriter writer;

	public SPDMapOutputCollector(Reporter reporter, JobConf conf, MetadataInfo metadata) {
		this.reporter = reporter;
		writer = new SPDOutputFormat.SPDRecordWriter(conf, FileOutputFormat.getUniqueName(conf, "part"), metadata);
	}

	@Override
	public void collect(WritableComparable<?> key, Writable value) throws IOException {
		writer.write(key, value);
	}

	public void close() throws IOException {
		writer.close(reporter);
	}
}
