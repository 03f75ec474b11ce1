/*
 * Names the column type strings: upper-case SQL-style names first, then lower-case storage types,
 * including signed and unsigned integers from 8 to 64 bits.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

public class HdmdTypes {
	public static final String TYPE_DOUBLE = "DOUBLE";
	public static final String TYPE_CHAR = "CHAR";
	public static final String TYPE_INT = "INT"; 
	public static final String TYPE_TINYINT = "TINYINT";
	public static final String TYPE_SMALLINT = "SMALLINT"; 
	public static final String TYPE_BIGINT = "BIGINT";
	public static final String TYPE_REAL = "REAL";
	public static final String TYPE_VARCHAR = "VARCHAR";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_TIME = "TIME";
	public static final String TYPE_TIMESTAMP = "TIMESTAMP";

	/**
	 * Column in Hdmd keeps type and c_type as plain String elements, and no shown code limits them
	 * to these constants.
	 */
	public static final String C_TYPE_DOUBLE = "double";
	public static final String C_TYPE_CHAR = "char";
	public static final String C_TYPE_INT8 = "int8";
	public static final String C_TYPE_UINT8 = "uint8";
	public static final String C_TYPE_INT16 = "int16";
	public static final String C_TYPE_UINT16 = "uint16";
	public static final String C_TYPE_INT32 = "int32";
	public static final String C_TYPE_UINT32 = "uint32";
	public static final String C_TYPE_INT64 = "int64";
	public static final String C_TYPE_UINT64 = "uint64";
	public static final String C_TYPE_FLOAT = "float";
	public static final String C_TYPE_BINARY = "binary";

	/**
	 * The private constructor means no instance of this constants holder is ever created.
	 */
	private HdmdTypes() {
		
	}
}
