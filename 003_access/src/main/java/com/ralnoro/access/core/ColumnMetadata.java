package com.ralnoro.access.core;

/**
 * Oversees metadata for columns in a SQL table
 * 
 */
public abstract class ColumnMetadata {
	/**
	 * The name of the column
	 */
	public String columnName = "";
	/**
	 * The label for the column
	 */
	public String label = "";
	/**
	 * The SAS type for the column
	 */
	public String sasType = "";
	/**
	 * True if NULL values are accepted
	 */
	public boolean isNillable = true;
	/**
	 * Length of the column in bytes
	 */
	public int byteLength = 0;
	/**
	 * Length of the column in characters
	 */
	public int charLength = 0;
	/**
	 * Precision of the column, if it is a numeric column
	 */
	public int precision = 0;
	/**
	 * Scale of the column, if it is a numeric column
	 */
	public int scale = 0;
	/**
	 * True if the column has a UNIQUE constraint
	 */
	public boolean isUnique = false;
}
