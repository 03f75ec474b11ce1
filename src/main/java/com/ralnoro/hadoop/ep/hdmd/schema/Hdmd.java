package com.ralnoro.hadoop.ep.hdmd.schema;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "recfm", "fileType", "reclen", "fieldsep",
		"textqual", "encoding", "headerLines", "epInputFormat",
		"epOutputFormat", "userInputFormat", "bigendian", "inputDir",
		"outputDir", "recordTag", "returnCode", "mrTempDir", "numTasks",
		"managedData", "keysep", "keylen", "whereExpression", "tableName",
		"schemaName", "databaseName", "columns" })
@XmlRootElement(name = "hdmd")
public class Hdmd {

	// Marshalling writes elements in the propOrder listed on the class, not in field order. Every
	// field here must appear in that list by its exact field name, or JAXB rejects the class when
	// the context is built. HdmdFactory sets no schema, so required = true only shapes a generated
	// schema: a missing element still unmarshals, and its field is left null.
	@XmlElement(required = true)
	protected RecordFormat recfm;
	// The element's content is read into FileType; the declared type has to stay the same as the
	// field type.
	@XmlElement(required = true, type = FileType.class)
	protected FileType fileType;
	// Held as text; nothing in this class parses it or checks that it is numeric.
	@XmlElement(required = true)
	protected String reclen;
	@XmlElement(required = true)
	protected Fieldsep fieldsep;
	@XmlElement(required = true)
	protected Textqual textqual;
	@XmlElement(required = true)
	protected Encoding encoding;
	// No @XmlElement, so this element is optional; when it is absent the Integer stays null rather
	// than 0.
	protected Integer headerLines;
	@XmlElement(required = true)
	protected String epInputFormat;
	@XmlElement(required = true)
	protected String epOutputFormat;
	@XmlElement(required = true)
	protected String userInputFormat;
	// Kept as a raw string and never turned into a boolean here; callers decide how to read it.
	@XmlElement(required = true)
	protected String bigendian;
	@XmlElement(required = true)
	protected String inputDir;
	@XmlElement(required = true)
	protected String outputDir;
	@XmlElement(required = true)
	protected String recordTag;
	@XmlElement(required = true)
	protected String returnCode;
	@XmlElement(required = true)
	protected String mrTempDir;
	// Optional like headerLines; null means the element was absent.
	protected Integer numTasks;
	// Written and read as a string through BooleanAdapter. The Boolean type lets the element be
	// left out, and isManagedData then returns null, not false.
	@XmlElement(required = false, type = String.class)
	@XmlJavaTypeAdapter(BooleanAdapter.class)
	protected Boolean managedData;
	@XmlElement(required = true)
	protected String keysep;
	// Optional; null when absent, unlike keysep, which is listed as required.
	protected Integer keylen;
	@XmlElement(required = true)
	protected String whereExpression;
	@XmlElement(required = true)
	protected String tableName;
	@XmlElement(required = true)
	protected String schemaName;
	@XmlElement(required = true)
	protected String databaseName;
	// This is a wrapper element; each entry is a repeated "column" child inside it.
	@XmlElement(required = true)
	protected Columns columns;

	/**
	 * Gets the value of the recfm property.
	 * 
	 * @return possible object is {@link RecordFormat }
	 * 
	 */
	public RecordFormat getRecfm() {
		return recfm;
	}

	/**
	 * Sets the value of the recfm property.
	 * 
	 * @param value
	 *            allowed object is {@link RecordFormat }
	 * 
	 */
	public void setRecfm(RecordFormat value) {
		this.recfm = value;
	}

	/**
	 * Gets the value of the fileType property.
	 * 
	 * @return possible object is {@link FileType }
	 * 
	 */
	public FileType getFileType() {
		return fileType;
	}

	/**
	 * Sets the value of the fileType property.
	 * 
	 * @param value
	 *            allowed object is {@link FileType }
	 * 
	 */
	public void setFileType(FileType value) {
		this.fileType = value;
	}

	/**
	 * Gets the value of the reclen property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReclen() {
		return reclen;
	}

	/**
	 * Sets the value of the reclen property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setReclen(String value) {
		this.reclen = value;
	}

	/**
	 * Gets the value of the fieldsep property.
	 * 
	 * @return possible object is {@link Fieldsep }
	 * 
	 */
	public Fieldsep getFieldsep() {
		return fieldsep;
	}

	/**
	 * Sets the value of the fieldsep property.
	 * 
	 * @param value
	 *            allowed object is {@link Fieldsep }
	 * 
	 */
	public void setFieldsep(Fieldsep value) {
		this.fieldsep = value;
	}

	/**
	 * Gets the value of the textqual property.
	 * 
	 * @return possible object is {@link Textqual }
	 * 
	 */
	public Textqual getTextqual() {
		return textqual;
	}

	/**
	 * Sets the value of the textqual property.
	 * 
	 * @param value
	 *            allowed object is {@link Textqual }
	 * 
	 */
	public void setTextqual(Textqual value) {
		this.textqual = value;
	}

	/**
	 * Gets the value of the encoding property.
	 * 
	 * @return possible object is {@link Encoding }
	 * 
	 */
	public Encoding getEncoding() {
		return encoding;
	}

	/**
	 * Sets the value of the encoding property.
	 * 
	 * @param value
	 *            allowed object is {@link Encoding }
	 * 
	 */
	public void setEncoding(Encoding value) {
		this.encoding = value;
	}

	/**
	 * Gets the value of the headerLines property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getHeaderLines() {
		return headerLines;
	}

	/**
	 * Sets the value of the headerLines property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setHeaderLines(Integer value) {
		this.headerLines = value;
	}

	/**
	 * Gets the value of the epInputFormat property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEpInputFormat() {
		return epInputFormat;
	}

	/**
	 * Sets the value of the epInputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEpInputFormat(String value) {
		this.epInputFormat = value;
	}

	/**
	 * Gets the value of the epOutputFormat property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEpOutputFormat() {
		return epOutputFormat;
	}

	/**
	 * Sets the value of the epOutputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEpOutputFormat(String value) {
		this.epOutputFormat = value;
	}

	/**
	 * Gets the value of the userInputFormat property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUserInputFormat() {
		return userInputFormat;
	}

	/**
	 * Sets the value of the userInputFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUserInputFormat(String value) {
		this.userInputFormat = value;
	}

	/**
	 * Gets the value of the bigendian property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBigendian() {
		return bigendian;
	}

	/**
	 * Sets the value of the bigendian property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBigendian(String value) {
		this.bigendian = value;
	}

	/**
	 * Gets the value of the inputDir property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInputDir() {
		return inputDir;
	}

	/**
	 * Sets the value of the inputDir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setInputDir(String value) {
		this.inputDir = value;
	}

	/**
	 * Gets the value of the outputDir property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOutputDir() {
		return outputDir;
	}

	/**
	 * Sets the value of the outputDir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOutputDir(String value) {
		this.outputDir = value;
	}

	/**
	 * Gets the value of the recordTag property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRecordTag() {
		return recordTag;
	}

	/**
	 * Sets the value of the recordTag property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRecordTag(String value) {
		this.recordTag = value;
	}

	/**
	 * Gets the value of the returnCode property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReturnCode() {
		return returnCode;
	}

	/**
	 * Sets the value of the returnCode property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setReturnCode(String value) {
		this.returnCode = value;
	}

	/**
	 * Gets the value of the mrTempDir property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMrTempDir() {
		return mrTempDir;
	}

	/**
	 * Sets the value of the mrTempDir property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMrTempDir(String value) {
		this.mrTempDir = value;
	}

	/**
	 * Gets the value of the numTasks property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getNumTasks() {
		return numTasks;
	}

	/**
	 * Sets the value of the numTasks property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setNumTasks(Integer value) {
		this.numTasks = value;
	}

	/**
	 * Gets the value of the managedData property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isManagedData() {
		// Returns the raw field, so callers must handle null when the element was absent.
		return managedData;
	}

	/**
	 * Sets the value of the managedData property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setManagedData(Boolean value) {
		this.managedData = value;
	}

	/**
	 * Gets the value of the keysep property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeysep() {
		return keysep;
	}

	/**
	 * Sets the value of the keysep property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeysep(String value) {
		this.keysep = value;
	}

	/**
	 * Gets the value of the keylen property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getKeylen() {
		return keylen;
	}

	/**
	 * Sets the value of the keylen property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setKeylen(Integer value) {
		this.keylen = value;
	}

	/**
	 * Gets the value of the whereExpression property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWhereExpression() {
		return whereExpression;
	}

	/**
	 * Sets the value of the whereExpression property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setWhereExpression(String value) {
		this.whereExpression = value;
	}

	/**
	 * Gets the value of the schemaName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Sets the value of the tableName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTableName(String value) {
		this.tableName = value;
	}

	/**
	 * Gets the value of the tableName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Sets the value of the databaseName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDatabaseName(String value) {
		this.databaseName = value;
	}

	/**
	 * Gets the value of the databaseName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Sets the value of the schemaName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSchemaName(String value) {
		this.schemaName = value;
	}

	/**
	 * Gets the value of the columns property.
	 * 
	 * @return possible object is {@link Columns }
	 * 
	 */
	public Columns getColumns() {
		return columns;
	}

	/**
	 * Sets the value of the columns property.
	 * 
	 * @param value
	 *            allowed object is {@link Columns }
	 * 
	 */
	public void setColumns(Columns value) {
		this.columns = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "column" })
	public static class Columns {

		// Repeated "column" elements are collected into this list in document order.
		@XmlElement(required = true)
		protected List<Column> column;

		/**
		 * Gets the value of the column property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the column property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getColumn().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link Column }
		 * 
		 * 
		 */
		public List<Column> getColumn() {
			// The list is created lazily, so this getter never returns null. An empty list
			// marshals as a columns element with no children.
			if (column == null) {
				column = new ArrayList<Column>();
			}
			return this.column;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type.
		 * 
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "name", "type", "cType", "charlength",
				"offset", "bytelength", "cei", "format", "informat", "tag",
				"colendian", "dropped" })
		public static class Column {

			@XmlElement(required = true)
			protected String name;
			@XmlElement(required = true)
			protected String type;
			// The XML element name is "c_type", not the field name; propOrder still uses the field
			// name cType.
			@XmlElement(name = "c_type", required = true)
			protected String cType;
			// charlength, offset and bytelength are optional elements; each is null when absent.
			protected Integer charlength;
			protected Integer offset;
			protected Integer bytelength;
			@XmlElement(required = true)
			protected String cei;
			@XmlElement(required = true)
			protected String format;
			@XmlElement(required = true)
			protected String informat;
			@XmlElement(required = true)
			protected String tag;
			// The propOrder for Column puts colendian before dropped, so that is the order they
			// are written in, whatever order the fields are declared in. Dropped is read and
			// written as a string through DroppedBooleanAdapter.
			@XmlElement(required = false, type = String.class)
			@XmlJavaTypeAdapter(DroppedBooleanAdapter.class)
			protected Boolean dropped;
			// Optional; null when absent.
			protected Integer colendian;

			/**
			 * Gets the value of the name property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getName() {
				return name;
			}

			/**
			 * Sets the value of the name property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setName(String value) {
				this.name = value;
			}

			/**
			 * Gets the value of the type property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getType() {
				return type;
			}

			/**
			 * Sets the value of the type property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setType(String value) {
				this.type = value;
			}

			/**
			 * Gets the value of the cType property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getCType() {
				return cType;
			}

			/**
			 * Sets the value of the cType property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setCType(String value) {
				this.cType = value;
			}

			/**
			 * Gets the value of the charlength property.
			 * 
			 * @return possible object is {@link Integer }
			 * 
			 */
			public Integer getCharlength() {
				return charlength;
			}

			/**
			 * Sets the value of the charlength property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 * 
			 */
			public void setCharlength(Integer value) {
				this.charlength = value;
			}

			/**
			 * Gets the value of the offset property.
			 * 
			 * @return possible object is {@link Integer }
			 * 
			 */
			public Integer getOffset() {
				return offset;
			}

			/**
			 * Sets the value of the offset property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 * 
			 */
			public void setOffset(Integer value) {
				this.offset = value;
			}

			/**
			 * Gets the value of the bytelength property.
			 * 
			 * @return possible object is {@link Integer }
			 * 
			 */
			public Integer getBytelength() {
				return bytelength;
			}

			/**
			 * Sets the value of the bytelength property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 * 
			 */
			public void setBytelength(Integer value) {
				this.bytelength = value;
			}

			/**
			 * Gets the value of the cei property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getCei() {
				return cei;
			}

			/**
			 * Sets the value of the cei property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setCei(String value) {
				this.cei = value;
			}

			/**
			 * Gets the value of the format property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getFormat() {
				return format;
			}

			/**
			 * Sets the value of the format property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setFormat(String value) {
				this.format = value;
			}

			/**
			 * Gets the value of the informat property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getInformat() {
				return informat;
			}

			/**
			 * Sets the value of the informat property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setInformat(String value) {
				this.informat = value;
			}

			/**
			 * Gets the value of the tag property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getTag() {
				return tag;
			}

			/**
			 * Sets the value of the tag property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setTag(String value) {
				this.tag = value;
			}

			/**
			 * Gets the value of the dropped property.
			 * 
			 * @return possible object is {@link Boolean }
			 * 
			 */
			public Boolean isDropped() {
				// An absent dropped element counts as not dropped, so this getter never returns
				// null, unlike isManagedData.
				if (dropped == null) {
					// This builds a new Boolean each time, so compare the result with
					// booleanValue() or equals, not == against Boolean.FALSE.
					return new Boolean(false);
				} else {
					return dropped;
				}
			}

			/**
			 * Sets the value of the dropped property.
			 * 
			 * @param value
			 *            allowed object is {@link Boolean }
			 * 
			 */
			public void setDropped(Boolean value) {
				this.dropped = value;
			}

			/**
			 * Gets the value of the colendian property.
			 * 
			 * @return possible object is {@link Integer }
			 * 
			 */
			public Integer getColendian() {
				return colendian;
			}

			/**
			 * Sets the value of the colendian property.
			 * 
			 * @param value
			 *            allowed object is {@link Integer }
			 * 
			 */
			public void setColendian(Integer value) {
				this.colendian = value;
			}
		}
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Encoding {

		// The string is the element's text content. A class with @XmlValue may carry only
		// attributes besides it, so cei must stay an @XmlAttribute.
		@XmlValue
		protected String value;
		// The cei attribute is left off when null and read as null when missing.
		@XmlAttribute
		protected Integer cei;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the cei property.
		 * 
		 * @return possible object is {@link Integer }
		 * 
		 */
		public Integer getCei() {
			return cei;
		}

		/**
		 * Sets the value of the cei property.
		 * 
		 * @param value
		 *            allowed object is {@link Integer }
		 * 
		 */
		public void setCei(Integer value) {
			this.cei = value;
		}
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Fieldsep {

		// Text content plus an optional ctrl attribute. As in Encoding, no further child elements
		// may be added next to @XmlValue.
		@XmlValue
		protected String value;
		// ctrl is Integer, so a missing attribute reads as null and a null value is not written.
		@XmlAttribute
		protected Integer ctrl;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the ctrl property.
		 * 
		 * @return possible object is {@link Integer }
		 * 
		 */
		public Integer getCtrl() {
			return ctrl;
		}

		/**
		 * Sets the value of the ctrl property.
		 * 
		 * @param value
		 *            allowed object is {@link Integer }
		 * 
		 */
		public void setCtrl(Integer value) {
			this.ctrl = value;
		}
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Textqual {

		// Same layout as Fieldsep: text content plus an optional ctrl attribute.
		@XmlValue
		protected String value;
		@XmlAttribute
		protected Integer ctrl;

		/**
		 * Gets the value of the value property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Gets the value of the ctrl property.
		 * 
		 * @return possible object is {@link Integer }
		 * 
		 */
		public Integer getCtrl() {
			return ctrl;
		}

		/**
		 * Sets the value of the ctrl property.
		 * 
		 * @param value
		 *            allowed object is {@link Integer }
		 * 
		 */
		public void setCtrl(Integer value) {
			this.ctrl = value;
		}
	}

}
