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

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSasType() {
		return sasType;
	}

	public void setSasType(String sasType) {
		this.sasType = sasType;
	}

	public boolean isNillable() {
		return isNillable;
	}

	public void setNillable(boolean nillable) {
		this.isNillable = nillable;
	}

	public int getByteLength() {
		return byteLength;
	}

	public void setByteLength(int byteLength) {
		this.byteLength = byteLength;
	}

	public int getCharLength() {
		return charLength;
	}

	public void setCharLength(int charLength) {
		this.charLength = charLength;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isUnique() {
		return isUnique;
	}

	public void setUnique(boolean unique) {
		this.isUnique = unique;
	}
}
