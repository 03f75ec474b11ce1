/*
 * Mutable holder for one block of input to the Embedded Process, with a control code, a record
 * count, the record bytes and their length, each set separately by the reader that fills it.
 */
package com.ralnoro.access.hadoop.ep.model;

/**
 * One block of input records for the Embedded Process. Control 3 marks the end of the data.
 */
public class InputData {

	private int control;
	private int numberOfRecords;
	private byte[] data;
	private int dataLength;

	/**
	 * Resets all four fields, leaving data null and control 0.
	 */
	public void clear() {
		control = 0;
		numberOfRecords = 0;
		data = null;
		dataLength = 0;
	}

	public int getControl() {
		return control;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
}
