/*
 * Holds the upper-case type names that setType compares against after upper-casing its input; the
 * fields are not final, so reassigning one changes which names map to a java.sql.Types code.
 */
package com.ralnoro.access.hadoop.ep.metadata;

public class EpDataTypes {
	public static String DOUBLE ="DOUBLE";
	public static String CHAR = "CHAR";
	public static String VARCHAR ="VARCHAR";
	public static String INT = "INT";
	public static String TINYINT = "TINYINT";
	public static String SMALLINT ="SMALLINT";
	public static String BIGINT ="BIGINT";
	public static String REAL = "REAL";
	public static String DATE = "DATE";
	public static String TIME ="TIME";
	public static String TIMESTAMP ="TIMESTAMP";
}
