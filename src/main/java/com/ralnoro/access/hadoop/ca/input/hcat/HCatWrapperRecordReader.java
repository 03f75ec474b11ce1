/*
 * The constructor initializes the inner reader at once, so a reader that can't open fails while
 * this wrapper is being built. next advances the inner reader, copies its current record into the
 * value the caller got from createValue, and only then counts it; getPos reports that count.
 * Interrupts from the mapreduce API become IOExceptions.
 */
package com.ralnoro.access.hadoop.ca.input.hcat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;

/**
 * A mapred RecordReader over the mapreduce RecordReader of HCatInputFormat: each record is copied
 * into the caller's value and the key counts the records. The static getBytes methods give a
 * record as its fields joined by a separator (a null field is empty), in UTF-8.
 */
@SuppressWarnings("rawtypes")
public class HCatWrapperRecordReader implements RecordReader<LongWritable, HCatRecord> {

	private final org.apache.hadoop.mapreduce.RecordReader<WritableComparable, HCatRecord> innerReader;

	private long recordCount;

	public HCatWrapperRecordReader(org.apache.hadoop.mapreduce.RecordReader<WritableComparable, HCatRecord> recordReader,
			InputSplit split, JobConf conf, Reporter reporter, TaskAttemptContext taskContext) throws IOException {
		innerReader = recordReader;
		try {
			innerReader.initialize(split, taskContext);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public boolean next(LongWritable key, HCatRecord value) throws IOException {
		try {
			if (!innerReader.nextKeyValue()) {
				return false;
			}
			// The mapred next fills the caller's value object instead of returning a new one, so
			// the record is copied into it.
			value.copy(innerReader.getCurrentValue());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// The key is the record's zero-based number within this reader. The first record gets 0,
		// and recordCount then becomes 1.
		key.set(recordCount++);
		return true;
	}

	public LongWritable createKey() {
		return new LongWritable();
	}

	public HCatRecord createValue() {
		return new DefaultHCatRecord();
	}

	public long getPos() throws IOException {
		return recordCount;
	}

	public float getProgress() throws IOException {
		try {
			return innerReader.getProgress();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public void close() throws IOException {
		innerReader.close();
	}

	/**
	 * Example: fields a, null and 3 with separator ',' give "a,,3". A record with no fields gives
	 * an empty array.
	 */
	public static byte[] getBytes(HCatRecord record, char separator) throws HCatException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < record.size(); i++) {
			appendField(text, i, separator, record.get(i));
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The fields are taken by name, in the order of fieldNames.
	 */
	public static byte[] getBytes(DefaultHCatRecord record, char separator, List<String> fieldNames, HCatSchema schema) throws HCatException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fieldNames.size(); i++) {
			// The output has one field per name, whatever the record's own size; i only decides
			// whether a separator is written first.
			appendField(text, i, separator, record.get(fieldNames.get(i), schema));
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The separator goes before every field but the first, so n fields give n-1 separators. A
	 * non-null field is written in its StringBuilder.append form.
	 */
	private static void appendField(StringBuilder text, int index, char separator, Object field) {
		if (index > 0) {
			text.append(separator);
		}
		if (field != null) {
			text.append(field);
		}
	}
}
