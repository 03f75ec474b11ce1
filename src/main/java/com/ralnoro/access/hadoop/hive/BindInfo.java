/*
 * Holds the per-column binding settings, which are fixed once built: a transcoding flag, two
 * strides, column type codes, a type map, padded byte lengths and a string length limit. The
 * constructor copies each array it is given, so later edits to the caller's arrays do not reach
 * this object. The package-private getters return the stored arrays themselves.
 */
package com.ralnoro.access.hadoop.hive;

public class BindInfo {
    private final boolean checkTranscoding;
    private final int sasStride;
    private final int overflowStride;
    private final byte[] colTypes;
    private final byte[] dbSasTypeMap;
    private final int colCount;
    private final int stringLengthLimit;
    private final int[] paddedByteLength;

    public BindInfo(boolean checkTranscoding, int sasStride, int overflowStride, byte[] colTypes, byte[] dbSasTypeMap,
	    int[] paddedByteLength, int stringLengthLimit) {
	this.checkTranscoding = checkTranscoding;
	this.sasStride = sasStride;
	this.overflowStride = overflowStride;
	// colCount is taken from the length of colTypes rather than passed in, so it always matches
	// the type array; a null colTypes makes the constructor throw NullPointerException.
	this.colCount = colTypes.length;
	this.stringLengthLimit = stringLengthLimit;
	this.colTypes = new byte[colTypes.length];
	System.arraycopy(colTypes, 0, this.colTypes, 0, colTypes.length);
	this.dbSasTypeMap = new byte[dbSasTypeMap.length];
	System.arraycopy(dbSasTypeMap, 0, this.dbSasTypeMap, 0, dbSasTypeMap.length);
	this.paddedByteLength = new int[paddedByteLength.length];
	System.arraycopy(paddedByteLength, 0, this.paddedByteLength, 0, paddedByteLength.length);
    }

    boolean getCheckTranscoding() {
	return checkTranscoding;
    }

    int getSasStride() {
	return sasStride;
    }

    int getOverflowStride() {
	return overflowStride;
    }

    byte[] getColTypes() {
	return colTypes;
    }

    byte[] getDbSastypeMap() {
	return dbSasTypeMap;
    }

    int getColCount() {
	return colCount;
    }

    int getStringLengthLimit() {
	return stringLengthLimit;
    }

    int[] getPaddedByteLength() {
	return paddedByteLength;
    }
}
