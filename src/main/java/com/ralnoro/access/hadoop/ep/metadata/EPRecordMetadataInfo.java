/*
 * Describes a record column with the same layout, type and encoding fields as ColumnMetadataInfo
 * but holds no values. The constructor derives the native encoding from the JVM default charset.
 * Because setNativeEncoding is private, the encoding, the Java charset name and the wide-character
 * width stay fixed afterwards. setType maps a type name to a java.sql.Types code, and isValueSet
 * can be changed only through a protected setter.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.utils.CharSetUtil;

import java.nio.charset.Charset;

		/**
		 * Holds the metadata describing a single column of a record.
		 */
		public class EPRecordMetadataInfo {
			/**
			 * Evaluated once at class initialization, separately from the copy in
			 * ColumnMetadataInfo, though both read the same JVM default charset.
			 */
			public  static final String JVM_DEFAULT_CHARACTER_ENCODING = Charset.defaultCharset().name();
			public  static final int NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING = CharSetUtil.getNativeEncoding(JVM_DEFAULT_CHARACTER_ENCODING);

			public  static final int SIZE_OF_BYTE = 1;
			public  static final int SIZE_OF_TINYINT = 1;
			public  static final int SIZE_OF_SMALLINT = 2;
			public  static final int SIZE_OF_CHAR = 2;
			public  static final int SIZE_OF_SHORT = 2;
			public  static final int SIZE_OF_INTEGER = 4;
			public  static final int SIZE_OF_BIGINT = 8;
			public  static final int SIZE_OF_LONG = 8;
			public  static final int SIZE_OF_REAL = 8;
			public  static final int SIZE_OF_FLOAT = 8;
			public  static final int SIZE_OF_DOUBLE = 8;
			public  static final int SIZE_OF_DATE = 6;
			public  static final int SIZE_OF_TIME = 6;
			public  static final int SIZE_OF_TIMESTAMP = 16;
			public  static final int SIZE_OF_NUMERIC = 19;
			public  static final int SIZE_OF_DECIMAL = 19;
		
			
			/**
			 * Defaults to 2 and becomes 4 only when the constructor's native code is 26 or 27;
			 * there is no setter.
			 */
			private short sizeOfWChar = 2;
			private String name;
			private int ordinal;
			private int byteLength;
			private int charLength;
			private int decimalDigits;
			private int dataType;
			private int cDataType;
			private String type;
			private String ctype;
			private int nullableIndicator;
			private boolean isValueSet;
			/**
			 * Kept as text only; unlike ColumnMetadataInfo, no integer form is parsed, so a
			 * non-numeric offset is accepted.
			 */
			private String offset;
			private String encoding;
			private String format;
			private String inFormat;
			private String tag;
			
			private String javaEncodingFromNative;
			private int nativeEncoding;
		
			
			public EPRecordMetadataInfo(){
				setNativeEncoding(NATIVE_CEI_FROM_JVM_CHARACTER_ENCODING);
			}
			/**
			 * Private and called only from the constructor, so each instance's encoding reflects
			 * the JVM default at the time it was created.
			 */
			private void setNativeEncoding(int natEncoding){
				// these native encodings use four-byte wide characters
				if(natEncoding == 27 ||
					natEncoding == 26) {
					this.sizeOfWChar = 4;
				}
				this.nativeEncoding = natEncoding;
				// The charset name is looked up by CharSetUtil for the same code, so the pair
				// stays consistent.
				this.javaEncodingFromNative = CharSetUtil.getJavaCharacterSet(natEncoding);
			}
			public short getSizeOfWChar() {
				return sizeOfWChar;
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
			 * Upper-cases the name and maps the eleven EpDataTypes names to java.sql.Types codes;
			 * for example "date" gives Types.DATE. An unknown name leaves dataType unchanged, and
			 * null throws NullPointerException.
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
			/**
			 * Stored upper-cased; a null argument throws NullPointerException.
			 */
			public void setCtype(String ctype) {
				this.ctype = ctype.toUpperCase();
			}
			public String getOffset() {
				return offset;
			}
		
			public void setOffset(String offset) {
				this.offset = offset;			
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
			
			/**
			 * Protected, so only subclasses or classes in this package can change the flag that
			 * isValueSet reports.
			 */
			protected void setIsValueSet(boolean isSet) {
				isValueSet = isSet;
			}
			
			public int getNullableIndicator() {
				return nullableIndicator;
			}
			
			public void setNullableIndicator(int nullable) {
				this.nullableIndicator = nullable;
			}
			public String getJavaEncodingFromNativeEncoding() {
				return javaEncodingFromNative;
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
		}
