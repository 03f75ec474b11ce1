/*
 * Holds one column's description and its values: layout figures such as offset, byte and character
 * lengths, and a buffer size scaled by wide-character width. It also keeps a type name mapped to a
 * java.sql.Types code, and a native encoding code paired with a Java charset name. Values live in
 * a current slot plus two parallel lists, one of objects and one of packed byte arrays, kept
 * aligned by index. moveColumnSetValueToCurrent copies an entry from both lists into the current
 * slot, and resetValue empties the slot and both lists. The value methods are synchronized on the
 * instance; the metadata setters are not.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.utils.CharSetUtil;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;

public class ColumnMetadataInfo {
	/**
	 * Computed once when the class initializes; NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING is derived
	 * from it, and every constructor starts from that code.
	 */
	public static final String JVM_DEFAULT_CHARACTER_ENCODING = Charset.defaultCharset().name();
	public static final int NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING = CharSetUtil.getNativeEncoding(JVM_DEFAULT_CHARACTER_ENCODING);

	public static final int SIZE_OF_BYTE = 1;
	public static final int SIZE_OF_TINYINT = 1;
	public static final int SIZE_OF_SMALLINT = 2;
	public static final int SIZE_OF_CHAR = 2;
	public static final int SIZE_OF_SHORT = 2;
	public static final int SIZE_OF_INTEGER = 4;
	public static final int SIZE_OF_BIGINT = 8;
	public static final int SIZE_OF_LONG = 8;
	public static final int SIZE_OF_REAL = 8;
	public static final int SIZE_OF_FLOAT = 8;
	public static final int SIZE_OF_DOUBLE = 8;
	public static final int SIZE_OF_DATE = 6;
	public static final int SIZE_OF_TIME = 6;
	public static final int SIZE_OF_TIMESTAMP = 16;
	public static final int SIZE_OF_NUMERIC = 19;
	public static final int SIZE_OF_DECIMAL = 19;


	private String name;
	private int ordinal;
	/**
	 * Bytes per wide character; it starts at 2, and setNativeEncoding raises it to 4 for native
	 * codes 26 and 27 but never lowers it back.
	 */
	private short sizeOfWChar = 2;
	
	private int byteLength;
	private int charLength;
	/**
	 * Holds a byte count (character count times sizeOfWChar) and only grows through
	 * setBufferLength.
	 */
	private int bufferLength;
	private int decimalDigits;


	private int dataType;
	private int cDataType;

	private String type;
	private String ctype;

	private Object value;
	private int nullableIndicator;

	private boolean isValueSet;

	private boolean isDropped;

	/**
	 * Parallel to _COLUMN_SET_ARRAY_PACKED_BYTES: entry i of each list describes the same value,
	 * which moveColumnSetValueToCurrent and removeLastValueFromColumnSet rely on.
	 */
	private LinkedList<Object> _COLUMN_SET_ARRAY = new LinkedList<Object>();
	private LinkedList<byte[]> _COLUMN_SET_ARRAY_PACKED_BYTES = new LinkedList<byte[]>();
	private byte[] valuePackedBytes;
	/**
	 * Running sum of packed byte lengths, lowered by removeLastValueFromColumnSet and zeroed by
	 * clearColumnSetArray; calculateColumnDataPackedBytesSize recomputes the sum from the list
	 * instead of reading this field.
	 */
	private long columnDataArrayPackedBytesTotalSize;
	
	private String offset;
	private int intOffset;
	private String encoding;
           
	private int cei;
	private String format;
	private String inFormat;
	private String tag;

	private String javaEncodingFromNative;
	private int nativeEncoding;
	
	/**
	 * Seeds nativeEncoding, javaEncodingFromNative and possibly sizeOfWChar from the JVM default
	 * charset, so a column follows the JVM until setNativeEncoding is called again.
	 */
	public ColumnMetadataInfo(){
		setNativeEncoding(NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING);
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
	

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getInFormat() {
		return inFormat;
	}

	public void setInFormat(String inFormat) {
		this.inFormat = inFormat;
	}
	
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getDataType() {
		return dataType;
	}
	public void setDataType(int type) {
		this.dataType = type;
	}
	
	public int getCDataType() {
		return cDataType;
	}
	public void setCDataType(int type) {
		this.cDataType = type;
	}
	
	public String getType() {
		return type;
	}
	/**
	 * Upper-cases the name, then maps it to a java.sql.Types code: for example "varchar" becomes
	 * "VARCHAR" and dataType becomes Types.VARCHAR. A name outside the listed ones keeps the
	 * previous dataType, and a null name throws NullPointerException.
	 */
	public void setType(String colType) {		
		this.type = colType.toUpperCase();
		
		if(EpDataTypes.CHAR.equals(type))
			dataType=java.sql.Types.CHAR;
		else if(EpDataTypes.VARCHAR.equals(type))
			dataType=java.sql.Types.VARCHAR;
		else if(EpDataTypes.DOUBLE.equals(type))
			dataType=java.sql.Types.DOUBLE;
		else if(EpDataTypes.REAL.equals(type))
			dataType=java.sql.Types.REAL;
		else if(EpDataTypes.INT.equals(type))
			dataType=java.sql.Types.INTEGER;
		else if(EpDataTypes.TINYINT.equals(type))
			dataType=java.sql.Types.TINYINT;			
		else if(EpDataTypes.SMALLINT.equals(type))
			dataType=java.sql.Types.SMALLINT;			
		else if(EpDataTypes.BIGINT.equals(type))
			dataType=java.sql.Types.BIGINT;
		else if(EpDataTypes.DATE.equals(type))
			dataType=java.sql.Types.DATE;
		else if(EpDataTypes.TIME.equals(type))
			dataType=java.sql.Types.TIME;
		else if(EpDataTypes.TIMESTAMP.equals(type))
			dataType=java.sql.Types.TIMESTAMP;									
	}
	public String getCtype() {
		return ctype;
	}
	public void setCtype(String ctype) {
		this.ctype = ctype.toUpperCase();
	}
	public String getOffset() {
		return offset;
	}
	public int getIntOffset() {
		return intOffset;
	}
	/**
	 * Stores the string before parsing, so a non-numeric or null offset throws
	 * NumberFormatException with offset already changed and intOffset still holding its old value.
	 */
	public void setOffset(String offset) {
		this.offset = offset;
		intOffset = Integer.parseInt(offset);
	}	
	public short getSizeOfWChar() {
		return sizeOfWChar;
	}
	
	public void setSizeOfWChar(short sizeOfWChar) {
		this.sizeOfWChar = sizeOfWChar;
	}
	
	public int getOrdinal() {
		return ordinal;
	}
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	public int getDecimalDigits() {
		return decimalDigits;
	}
	public void setDecimalDigits(int decimalDigit) {
		this.decimalDigits = decimalDigit;
	}
	public String getName() {
		return name;
	}
	public void setName(String columnName) {
		this.name = columnName;
	}	
	
	public boolean isValueSet() {
		return isValueSet;
	}
	
	public boolean isDropped() {
		return isDropped;
	}
	
	public void setDropped(boolean isDropped) {
		this.isDropped = isDropped;
	}
	
	public int getNullableIndicator() {
		return nullableIndicator;
	}
	
	public void setNullableIndicator(int nullable) {
		this.nullableIndicator = nullable;
	}
	

	public long getBufferLength() {
		return bufferLength;
	}

	/**
	 * Scales the character count by sizeOfWChar and keeps the largest result seen: with width 2,
	 * setBufferLength(10) gives 20, and a later setBufferLength(5) computes 10 and leaves 20. The
	 * width is applied at call time, so the encoding must be set before the lengths.
	 */
	public void setBufferLength(int size) {
		size *= sizeOfWChar;
		if (size > bufferLength) {
			bufferLength=size;
		}
	}
	
	public String getJavaEncodingFromNativeEncoding() {
		return javaEncodingFromNative;
	}
	public void setNativeEncoding(int natEncoding){
		// these native encodings use four-byte wide characters
		if(natEncoding == 27 ||
			natEncoding == 26) {
			this.sizeOfWChar = 4;
		}
		nativeEncoding = natEncoding;
		// The Java charset name is looked up by CharSetUtil for the same code, keeping the two
		// encoding fields in step.
		javaEncodingFromNative = CharSetUtil.getJavaCharacterSet(natEncoding);
		
	}
	public int getNativeEncoding() {
		return nativeEncoding;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public int getCEI() {
		return cei;
	}
	public void setCEI(int cei) {
		this.cei = cei;
	}
	/**
	 * Clears the current slot and, through clearColumnSetArray, both lists and the running total.
	 */
	public synchronized void resetValue(){
		value=null;
		isValueSet=false;
		valuePackedBytes = null;
		clearColumnSetArray();
	}
	
	/**
	 * Copies entry index from both lists into the current slot without removing it; an index past
	 * either list's end throws IndexOutOfBoundsException.
	 */
	public synchronized void moveColumnSetValueToCurrent(int index){
		this.value = _COLUMN_SET_ARRAY.get(index) ;
		this.valuePackedBytes = _COLUMN_SET_ARRAY_PACKED_BYTES.get(index);
	}
	
	/**
	 * Drops the last entry of both lists and subtracts its packed length from the running total;
	 * on empty lists removeLast throws NoSuchElementException.
	 */
	public synchronized void removeLastValueFromColumnSet(){
		_COLUMN_SET_ARRAY.removeLast();
		byte[] lastOne = _COLUMN_SET_ARRAY_PACKED_BYTES.removeLast();
		columnDataArrayPackedBytesTotalSize -= lastOne.length;
	}
	
	public synchronized void clearColumnSetArray(){
		// The total is reset even when the lists are empty, so it reads 0 after any reset.
		columnDataArrayPackedBytesTotalSize=0;
		if( _COLUMN_SET_ARRAY != null && !_COLUMN_SET_ARRAY.isEmpty() )
			_COLUMN_SET_ARRAY.clear();
		if( _COLUMN_SET_ARRAY_PACKED_BYTES != null && !_COLUMN_SET_ARRAY_PACKED_BYTES.isEmpty() )
			_COLUMN_SET_ARRAY_PACKED_BYTES.clear();
	}
	
	/**
	 * Index -1 selects the current slot; any other index reads the object list and throws
	 * IndexOutOfBoundsException when out of range.
	 */
	public synchronized Object getValue(int index) {
		if(index == -1 ){
			return value;		
		}
		else {
			return _COLUMN_SET_ARRAY.get(index);
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it skip the lock and leave
	 * the packed list and the total untouched.
	 */
	public synchronized LinkedList<Object> getColumnSetArray() {
		return _COLUMN_SET_ARRAY;
	}

	public synchronized int getColumnSetArraySize() {
		return _COLUMN_SET_ARRAY.size();
	}
	
	public synchronized long getColumnSetArrayPackedBytesTotalSize() {
		return columnDataArrayPackedBytesTotalSize;
	}
	
	/**
	 * Walks the packed list and sums the lengths; for example, arrays of 3 and 5 bytes give 8,
	 * independent of the running total.
	 */
	public synchronized long calculateColumnDataPackedBytesSize(){
		long totalBytes=0;
		Iterator<byte[]> it = _COLUMN_SET_ARRAY_PACKED_BYTES.iterator();
		while(it.hasNext()){
			byte[] bytes=it.next();
			totalBytes += bytes.length;
		}
		return totalBytes;
	}
	

}
