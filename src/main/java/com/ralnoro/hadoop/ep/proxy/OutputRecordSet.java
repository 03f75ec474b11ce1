package com.ralnoro.hadoop.ep.proxy;

import java.util.Arrays;

/**
 * The records of one output buffer of the Embedded Process: lines ending in a newline (the newline
 * is not part of the record), or slices of a fixed record length.
 */
public class OutputRecordSet {

	private final byte[] data;
	private final int length;
	private final int recordLength;
	private final int size;
	private int position;
	private byte[] record;

	OutputRecordSet(byte[] data, int length, int recordLength, int size) {
		this.data = data;
		this.length = length;
		this.recordLength = recordLength;
		this.size = size;
	}

	/**
	 * Moves to the next record; false when there is none left.
	 */
	public boolean next() {
		if (position >= length) {
			return false;
		}
		int end;
		if (recordLength > 0) {
			end = Math.min(position + recordLength, length);
			record = Arrays.copyOfRange(data, position, end);
			position = end;
		} else {
			end = position;
			while (end < length && data[end] != '\n') {
				end++;
			}
			record = Arrays.copyOfRange(data, position, end);
			position = end + 1;
		}
		return true;
	}

	public byte[] getRecord() {
		return record;
	}

	/**
	 * The number of records in the set.
	 */
	public int getSize() {
		return size;
	}
}
