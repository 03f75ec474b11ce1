package com.ralnoro.access.hadoop.ca.input.hcat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;

/**
 * A mapred InputSplit holding the HCatSplit of the mapreduce API; every call goes to that split.
 */
public class HCatWrapperInputSplit implements InputSplit {

	private HCatSplit innerSplit;

	/**
	 * For deserialisation; readFields fills the split.
	 */
	public HCatWrapperInputSplit() {
		innerSplit = new HCatSplit();
	}

	public HCatWrapperInputSplit(HCatSplit split) {
		innerSplit = split;
	}

	public HCatSplit getInnerSplit() {
		return innerSplit;
	}

	public long getLength() throws IOException {
		return innerSplit.getLength();
	}

	public String[] getLocations() throws IOException {
		return innerSplit.getLocations();
	}

	public void write(DataOutput out) throws IOException {
		innerSplit.write(out);
	}

	public void readFields(DataInput in) throws IOException {
		innerSplit.readFields(in);
	}
}
