/*
 * Reads an hdmd XML metadata file from a Hadoop FileSystem, parses it with a SAX handler into a
 * MetadataInfo, and copies the input-format settings into the job Configuration. The path-based
 * getMetadata buffers the whole file into a byte array and passes it to the byte-array
 * getMetadata. That overload runs the inner MetadataParser and then, for input metadata only,
 * calls addMetadataToConfiguration. MetadataParser writes straight into the enclosing instance's
 * _METADATA_INFO, so apart from the empty-output early return, both overloads return that same
 * object, and repeated calls on one FileMetadata keep filling it. Field separators and text
 * qualifiers whose first code point is at most TOP_CONTROL_CHARACTER are written to the
 * configuration and the log as decimal numbers, and printMetadata is a separate static helper that
 * logs a MetadataInfo at INFO level.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.DataTypesUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Driver class for parsing input metadata for hdat file and loading in metadata information.
 */
public class FileMetadata
{
	/**
	 * Shared by the instance methods, the inner parser's encoding-attribute errors and the static
	 * printMetadata.
	 */
	static Logger logger = Logger.getLogger(FileMetadata.class);
	
	/**
	 * The comparison is inclusive: a tab separator (code point 9) is stored as the string "9",
	 * while a comma (code point 44) stays ",".
	 */
	private static final short TOP_CONTROL_CHARACTER = 39;     // Code points up to this value are stored as their number
	
	/**
	 * Filled by every MetadataParser created by this instance and returned by both getMetadata
	 * overloads; it is not reset between calls, so fields that a later document leaves out keep
	 * their earlier values.
	 */
	MetadataInfo _METADATA_INFO = new MetadataInfo();
	
	/**
	 * Gets the Metadata Information. Uses the config to open the hdmd file, parses it and stores metadata.
	 * @param fileInfo information about the file whose metadata is to be parsed out
	 * @param config configuration settings
	 * @return MetadataInfo, once metadata is parsed out
	 * @throws MetadataException if unable to parse out metadata
	 */
	public MetadataInfo getMetadata(FileInfo fileInfo, Configuration config) throws MetadataException {
		// The guard keeps the string concatenation from running when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Entering getMetadata(). FileInfo=[" + fileInfo.getFileLocation() + "]");
		}

		InputStream inHDMDStream = null;
		ByteArrayOutputStream hdmdBytesOUT = null;

		// The configuration is checked before anything else because the file system, the resource
		// bundle lookups and the later configuration writes all depend on it.
		if (config == null) {
			String msgDetail = MapperUtil.getResourceBundle(config).getString("metadata.missing.config.txt");
			throw new MetadataException(msgDetail);
		}
		
		// The location is passed through MapperUtil.removeTrailingNull before the emptiness test,
		// so the test sees the cleaned value and a null result is rejected like an empty one.
		String fileLocation = MapperUtil.removeTrailingNull(fileInfo.getFileLocation());
		try {
			if (fileLocation==null || fileLocation.length()==0) {
				String msgDetail = MapperUtil.getResourceBundle(config).getString("metadata.missing.file.location.txt");
				throw new MetadataException(msgDetail);
			}
			// FileSystem.get(config) resolves the file system from the configuration's default
			// file system setting, so an unqualified path is looked up there.
			Path filePath = new Path(fileLocation);
			FileSystem fs = FileSystem.get(config);

			// The open stream is held in a local declared outside the try so the finally block can
			// close it on every exit path.
			inHDMDStream = fs.open(filePath);
			if (inHDMDStream == null) {
				throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(config).getString("metadata.parser.cannot.find.file.fmt.txt"), fileLocation));
			}
			hdmdBytesOUT = new ByteArrayOutputStream();
			// Copies one byte per read() call until read() returns -1 at end of stream, so the
			// whole metadata file is held in memory before parsing starts.
			for (int inputByte = inHDMDStream.read(); inputByte != -1; inputByte = inHDMDStream.read()) {
				hdmdBytesOUT.write(inputByte);
			}
			// The parse needs the complete document as bytes because the byte overload also stores
			// those bytes in _METADATA_INFO through setHdmdBytes.
			byte[] hdmdBytes = hdmdBytesOUT.toByteArray();
			
			// Input metadata: the parsed values are put into the job configuration.
			getMetadata(hdmdBytes, config, false);
			
		}
		catch (Exception e) {
			// Every exception from this block is wrapped here, including the MetadataException for
			// a missing location, the null-stream MapperException and any parse failure from the
			// byte overload. The wrapper carries the file location in its message and keeps the
			// original exception as the cause.
			throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(config).getString("metadata.parser.cannot.parse.file.fmt.txt"), fileLocation), e);
		} 
		finally {
			// Close failures are only logged, so they neither replace an exception already thrown
			// from the try block nor stop a successful result from being returned.
			try {
				if (inHDMDStream != null) {
					inHDMDStream.close();
				}
				if (hdmdBytesOUT != null) {
					hdmdBytesOUT.close();
				}
			} 
			catch (Exception e) {
				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(config).getString("client.io.close.error.fmt.txt"), "InputStream");
				logger.error(msgDetail);
			}
		}
		// This is the same object the byte overload filled, returned by reference.
		return _METADATA_INFO;	
	}

	/**
	 * Parses and transforms metadata information into a MetadataInfo object.
	 * @param bytes metadata to parse
	 * @param config configuration settings
	 * @param isOutputMetadata true if the bytes are output metadata, which are not added to the configuration
	 * @return MetadataInfo object containing the parsed metadata values
	 * @throws MetadataException if unable to parse out metadata
	 */
	public MetadataInfo getMetadata(byte[] bytes, Configuration config, boolean isOutputMetadata) throws MetadataException {
		// The stream is declared outside the try so the finally block can close it.
		InputStream inHDMD = null;
		
		try {
			// Only output metadata may legitimately be empty. Empty input bytes go on to the
			// parser, which fails, and that failure is reported through the catch below.
			if (isOutputMetadata && (bytes==null || bytes.length==0)) {
				// Output metadata not expected, just returning
				if (MapperUtil.isHPAInputMode((JobConf) config)) {
					// In HPA input mode an empty output document is expected, so a fresh empty
					// MetadataInfo is returned instead of the shared one. The config passed here
					// must be a JobConf for the mode check's cast to succeed.
					logger.debug("HPA mode is input. No out metadata expected. Returning...");
					return new MetadataInfo();
				}
				else {
					String msgDetail = MapperUtil.getResourceBundle(config).getString("metadata.nothing.parse.txt");
					throw new MetadataException(msgDetail);
				}
			}
			// The raw bytes are kept before parsing starts, so they stay stored even if the parse
			// later fails.
			_METADATA_INFO.setHdmdBytes(bytes);
			// Parsing reads from an in-memory copy, so no file handle is open during the SAX pass.
			inHDMD = new ByteArrayInputStream(bytes);
			// parse the HDMD xml
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Features are set on the factory before newSAXParser so that the parser it creates
			// has them. A factory that does not recognise a feature throws, and the catch below
			// reports that as a MetadataException.
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser xmlParser = spf.newSAXParser();
			// A new handler is created for each parse, so its column list and ordinal counter
			// start empty each time, while the values it sets go into the shared _METADATA_INFO.
			MetadataParser parser = new MetadataParser();
			// Parsing is synchronous: by the time parse returns, every endElement has run and the
			// root end tag has set the column array on _METADATA_INFO.
			xmlParser.parse(inHDMD, parser);
			
			if (!isOutputMetadata) {
				// Output metadata is parsed only into the returned object. Input metadata also
				// overwrites the input keys in the job configuration.
				addMetadataToConfiguration(config, _METADATA_INFO);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a NumberFormatException from a numeric element, an
			// unsupported parser feature or a ClassCastException from the JobConf cast, is
			// reported as a MetadataException that keeps the original as its cause.
			throw new MetadataException(MapperUtil.getResourceBundle(config).getString("metadata.parser.cannot.parse.input.txt"), e);
		} 
		finally {
			// Close errors are logged and swallowed for the same reason as in the path-based
			// overload.
			try {
				if (inHDMD != null) {
					inHDMD.close();
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(config).getString("client.io.close.error.fmt.txt"), "InputStream");
				logger.error(msgDetail);
			}
		}
	
		if (logger.isDebugEnabled()) {
			logger.debug("getMetadata(byte[]) ended.");
		}
		// Reached only after a successful parse, so the returned object holds this document's
		// values, plus any values left from earlier calls that this document did not set.
		return _METADATA_INFO;	
	}	
		
	private void addMetadataToConfiguration(Configuration config, MetadataInfo metadataInfo) {
		
		// Set other Metadata Configurations for Parser to access
		int encoding = metadataInfo.getCEI();
		
		// Null text values become empty strings, so each configuration key is written with a
		// string even when the document lacked that element.
		String fieldSeparator = metadataInfo.getFieldSeperator();
		if (fieldSeparator==null) {
			fieldSeparator = "";
		}
		else {
			// Uses the first code point only, so a separator of several characters keeps its full
			// text unless its first character is at or below the threshold. The string must not be
			// empty, or codePointAt(0) throws, and that exception surfaces through the caller's
			// catch.
			int codePoint = fieldSeparator.codePointAt(0);
			if (codePoint<=FileMetadata.TOP_CONTROL_CHARACTER) {	// store as code point number
				// A tab separator is written to the configuration as "9" rather than as the tab
				// character.
				fieldSeparator = "" + codePoint;
			}
		}
		String textQualifier = metadataInfo.getTextQualifier();
		if (textQualifier==null) {
			textQualifier = "";
		}
		else {
			// Same code point rule as the field separator, for the same reason.
			int codePoint = textQualifier.codePointAt(0);
			if (codePoint<=FileMetadata.TOP_CONTROL_CHARACTER) {	// store as code point number
				textQualifier = "" + codePoint;
			}
		}
		String recFormat = metadataInfo.getRecordFormat();
		if (recFormat==null) {
			recFormat = "";
		}
		
		String userInputFormat = metadataInfo.getUserInputFormat();
		if (userInputFormat==null) {
			userInputFormat = "";
		}
		String userOutputFormat = metadataInfo.getUserOutputFormat();
		if (userOutputFormat==null) {
			userOutputFormat = "";
		}
		String recordTag = metadataInfo.getRecordTag();
		if (recordTag==null) {
			recordTag = "";
		}
		String eol = metadataInfo.getEndOfLineControl();
		if (eol==null) {
			eol = "";
		}
		String fileType = metadataInfo.getFileType();
		if (fileType==null) {
			fileType = "";
		}
		
		// Only these ten values reach the configuration. Directories, key settings, table, schema,
		// database and the columns stay in MetadataInfo alone.
		config.set(MetadataConfigParms.INPUT_META_RECFM.getConfigParm(), recFormat);
		config.set(MetadataConfigParms.INPUT_META_FIELDSEP.getConfigParm(), fieldSeparator);
		config.set(MetadataConfigParms.INPUT_META_TEXTQUAL.getConfigParm(), textQualifier);
		// The encoding stored here is the numeric cei attribute value in decimal, not the encoding
		// element's text.
		config.set(MetadataConfigParms.INPUT_META_ENCODING.getConfigParm(), Integer.toString(encoding));
		config.set(MetadataConfigParms.INPUT_META_USERINPUTFORMAT.getConfigParm(), userInputFormat);
		config.set(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm(), recordTag);
		config.set(MetadataConfigParms.INPUT_META_EOL.getConfigParm(), eol);
		config.set(MetadataConfigParms.INPUT_META_FILETYPE.getConfigParm(), fileType);
		// Record length and header lines are stored as integers, so readers must fetch them with
		// getInt.
		config.setInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), metadataInfo.getRecordLength());
		config.setInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), metadataInfo.getHeaderLines());		
	}
	
	/**
	 * SAX handler that tracks which element it is inside through one boolean flag per tag.
	 * startElement raises a flag, characters collects text only while some flag is raised, and
	 * endElement stores the trimmed text in _METADATA_INFO or in the current column, then lowers
	 * the flag.
	 */
	private class MetadataParser extends DefaultHandler {
		
		/**
		 * Columns in document order. They are copied into _METADATA_INFO only when the root
		 * element closes, so a document without a closing root tag leaves the columns unset.
		 */
		private List<ColumnMetadataInfo> _columnInfos = new ArrayList<ColumnMetadataInfo>();
		/**
		 * The column being built. It is created at each column start tag, and all column child
		 * tags write into it, so they rely on an enclosing column element.
		 */
		private ColumnMetadataInfo _columnInfo = null;
		
		/**
		 * Incremented before use, so the first column gets ordinal 1, the second 2, and so on.
		 */
		private int ordinal;
		/**
		 * Replaced at every start tag, so it holds only the text seen since the most recent start
		 * tag. SAX may deliver that text in several chunks, which is why characters appends rather
		 * than assigns.
		 */
		private StringBuffer valueBuffer;
		private boolean isBigendian;
		private boolean isInputDir;
		private boolean isOutputDir;
		private boolean isOutputMetaDir;
		private boolean isReturnCode;
		private boolean isMrTempDir;
		private boolean isNumTasks;
		private boolean isManagedData;
		private boolean isKeysep;
		private boolean isKeylen;
		private boolean isRecordFormat = false;
		private boolean isFieldSeperator = false;
		private boolean isTextQualifier = false;
		private boolean isEncoding = false;
		private boolean isUserInputFormat = false;
		private boolean isEPInputFormat = false;
		private boolean isEPOutputFormat = false;
		private boolean isRecordTag = false;
		private boolean isEndOfLineControl = false;
		private boolean isFileType = false;
		private boolean isRecordLen = false;
		private boolean isHeaderLines = false;
		private boolean isWhereExpression;
		private boolean isTableName;
		private boolean isSchemaName;
		private boolean isDatabaseName;	
		private boolean isExpectFile;
		private boolean isDataHost;
		private boolean isColName = false;
		private boolean isColType = false;
		private boolean isColCType = false;
		private boolean isColOffset = false;
		private boolean isColByteLength = false;
		private boolean isColCharLength = false;
		private boolean isColEncoding = false;
		private boolean isFormat = false;
		private boolean isInFormat = false;
		private boolean isColTag = false;
		private boolean isDroppedTag = false;
				
		public MetadataParser() {
		}		
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
			// A nested start tag discards any text the outer element had collected so far.
			valueBuffer = new StringBuffer();
		
			if (qName.equals(MetadataConfigParms.HDMD_TAG.getXmlTag())) {
				// The root tag clears the flags handled by initAllToFalse before parsing begins.
				initAllToFalse();
			} else if(qName.equals(MetadataConfigParms.INPUT_META_WHERE_EXPRESSION.getXmlTag())) {
				isWhereExpression = true;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_EXPECT_FILE.getXmlTag())) {
				isExpectFile = true;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_TABLE_NAME.getXmlTag())) {
				isTableName = true;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_SCHEMA_NAME.getXmlTag())) {
				isSchemaName = true;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_DATABASE_NAME.getXmlTag())) {
				isDatabaseName = true;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_DATA_HOST.getXmlTag())) {
				isDataHost = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_BIGENDIAN.getXmlTag())) {
				isBigendian = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_INPUTDIR.getXmlTag())) {
				isInputDir = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_OUTPUTDIR.getXmlTag())) {
				isOutputDir = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_OUTPUTMETADIR.getXmlTag())) {
				isOutputMetaDir = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RETURNCODE.getXmlTag())) {
				isReturnCode = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_MRTEMPDIR.getXmlTag())) {
				isMrTempDir = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_NUMTASKS.getXmlTag())) {
				isNumTasks = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_MANAGEDDATA.getXmlTag())) {
				isManagedData = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_KEYSEP.getXmlTag())) {
				isKeysep = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_KEYLEN.getXmlTag())) {
				isKeylen = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RECFM.getXmlTag())) {
				isRecordFormat = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_FIELDSEP.getXmlTag())) {
				// if ctrl attribute, we set immediately
				// Otherwise, use the isFieldSeperator value set below
				if (attributes.getLength()>0) {
					// Any attribute at all sends the element down this path, not only ctrl. If
					// ctrl is absent, getValue returns null and null is stored. The flag stays
					// false, so the element's text is neither collected nor stored.
					_METADATA_INFO.setFieldSeperatorControlAttr(attributes.getValue("ctrl"));
					isFieldSeperator = false;
				}
				else {
		    		isFieldSeperator = true;
				}
			} else if (qName.equals(MetadataConfigParms.INPUT_META_TEXTQUAL.getXmlTag())) {
				// if ctrl attribute, we set immediately
				// Otherwise, use the isTextQualifier value set below
				if (attributes.getLength()>0) {
					// Same attribute rule as the field separator: the attribute value is used and
					// the element text is ignored.
					_METADATA_INFO.setTextQualifierControlAttr(attributes.getValue("ctrl"));
					isTextQualifier = false;
				}
				else {
					isTextQualifier = true;
				}
			} else if (qName.equals(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag())) {
				if (attributes.getLength()>0) {
					try {
						// A cei value that is missing or not a number raises
						// NumberFormatException. It is logged here, parsing continues and CEI
						// keeps its previous value.
						_METADATA_INFO.setCEI(Integer.parseInt(attributes.getValue("cei")));
					} catch(NumberFormatException nfe) {
						logger.error("Invalid Encoding attribute number.", nfe);
					}
				}
				// Set even when cei was read, so the element text is still collected and stored as
				// the encoding name.
				isEncoding = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_USERINPUTFORMAT.getXmlTag())) {
				isUserInputFormat = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_EPINPUTFORMAT.getXmlTag())) {
				isEPInputFormat = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_EPOUTPUTFORMAT.getXmlTag())) {
				isEPOutputFormat = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RECORDTAG.getXmlTag())) {
				isRecordTag = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_EOL.getXmlTag())) {
				isEndOfLineControl = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_FILETYPE.getXmlTag())) {
				isFileType = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RECLEN.getXmlTag())) {
				isRecordLen = true;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_HEADERLINES.getXmlTag())) {
				isHeaderLines = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN.getXmlTag())) {
				// Each column start tag begins a fresh object, and only the column flags are
				// cleared, so top-level flags are left as they were.
				_columnInfo = new ColumnMetadataInfo();
				initColsToFalse();
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_NAME.getXmlTag())) {
				isColName = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_TYPE.getXmlTag())) {
				isColType = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_CTYPE.getXmlTag())) {
				isColCType = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_OFFSET.getXmlTag())) {
				isColOffset = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_BYTELENGTH.getXmlTag())) {
				isColByteLength = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_CHARLENGTH.getXmlTag())) {
				isColCharLength = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_ENCODING.getXmlTag())) {
				if (attributes.getLength()>0) {
					try {
						// Column CEI follows the same rule as the file-level cei attribute, but
						// writes into the current column.
						_columnInfo.setCEI(Integer.parseInt(attributes.getValue("cei")));
					} catch(NumberFormatException nfe) {
						logger.error("Invalid Encoding attribute number.", nfe);
					}
				}
				isColEncoding = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_FORMAT.getXmlTag())) {
				isFormat = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_INFORMAT.getXmlTag())) {
				isInFormat = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_TAG.getXmlTag())) {
				isColTag = true;
			}
			else if (qName.equals(MetadataConfigParms.COLUMN_DROPPED.getXmlTag())) {
				isDroppedTag = true;
			} 
			else {
				// Any unrecognised tag clears the flags handled by initAllToFalse, so text inside
				// it is not collected.
				initAllToFalse();
			}
		}

	    @Override
	    public void characters(char ch[],int start,int length) throws SAXException
	    {
        	// Text outside a flagged element, such as whitespace between tags, is dropped.
        	if (isRecordFormat || isFieldSeperator || isTextQualifier || isEncoding || isUserInputFormat || isRecordTag || isEndOfLineControl ||
        			isFileType || isRecordLen || isHeaderLines ||
		   			isColName || isColType || isColCType || isColOffset || isColByteLength || isColCharLength	||
		   			isColEncoding || isFormat || isInFormat || isColTag || isDroppedTag || isEPInputFormat || isEPOutputFormat ||
		   			isBigendian || isInputDir || isOutputDir || isOutputMetaDir || isReturnCode || isMrTempDir || 
		   			isNumTasks || isManagedData || isKeysep || isKeylen ||	isWhereExpression ||
		   			isTableName || isSchemaName || isDatabaseName || isExpectFile || isDataHost) {
		   		valueBuffer.append(ch, start, length);
        	}
       	}
		
        @Override
        public void endElement(String uri,String localName,String qName) throws SAXException
        {
        	// An element with no collected text stores the empty string rather than null.
        	String value = "";
    		if (valueBuffer.length()>0) {
    			// Leading and trailing whitespace is removed, so " | " becomes "|", and a value
    			// made only of whitespace becomes "".
    			value = valueBuffer.toString().trim();
    		}
        	
        	if (qName.equals(MetadataConfigParms.HDMD_TAG.getXmlTag())) {
        		// The root end tag is where collected columns are published to _METADATA_INFO.
        		ColumnMetadataInfo[] columnInfos = _columnInfos.toArray(new ColumnMetadataInfo[_columnInfos.size()]);
        		_METADATA_INFO.setColumns(columnInfos);        		
        	} else if (qName.equals(MetadataConfigParms.INPUT_META_BIGENDIAN.getXmlTag())) {
				_METADATA_INFO.setBigendian(value);
				isBigendian = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_INPUTDIR.getXmlTag())) {
				_METADATA_INFO.setInputDir(value);
				isInputDir = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_OUTPUTDIR.getXmlTag())) {
				_METADATA_INFO.setOutputDir(value);
				isOutputDir = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_OUTPUTMETADIR.getXmlTag())) {
				_METADATA_INFO.setOutputMetaDir(value);
				isOutputMetaDir = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RETURNCODE.getXmlTag())) {
				_METADATA_INFO.setReturnCode(value);
				isReturnCode = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_MRTEMPDIR.getXmlTag())) {
				_METADATA_INFO.setMrTempDir(value);
				isMrTempDir = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_NUMTASKS.getXmlTag())) {
				_METADATA_INFO.setNumTasks(value);
				isNumTasks = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_MANAGEDDATA.getXmlTag())) {
				_METADATA_INFO.setManagedData(value);
				isManagedData = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_KEYSEP.getXmlTag())) {
				_METADATA_INFO.setKeysep(value);
				isKeysep = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_KEYLEN.getXmlTag())) {
				_METADATA_INFO.setKeylen(value);
				isKeylen = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RECFM.getXmlTag())) {
				_METADATA_INFO.setRecordFormat(value);
				isRecordFormat = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_FIELDSEP.getXmlTag()) && isFieldSeperator) {
				_METADATA_INFO.setFieldSeperator(value);
				isFieldSeperator = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_TEXTQUAL.getXmlTag()) && isTextQualifier) {
				_METADATA_INFO.setTextQualifier(value);
				isTextQualifier = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag())) {
				_METADATA_INFO.setEncoding(value);
				isEncoding = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_USERINPUTFORMAT.getXmlTag())) {
				_METADATA_INFO.setUserInputFormat(value);
				isUserInputFormat = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_EPINPUTFORMAT.getXmlTag())) {
				_METADATA_INFO.setEpInputFormat(value);
				isEPInputFormat = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_EPOUTPUTFORMAT.getXmlTag())) {
				_METADATA_INFO.setEpOutputFormat(value);
				isEPOutputFormat = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RECORDTAG.getXmlTag())) {
				_METADATA_INFO.setRecordTag(value);
				isRecordTag = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_EOL.getXmlTag())) {
				_METADATA_INFO.setEndOfLineControl(value);
				isEndOfLineControl = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_FILETYPE.getXmlTag())) {
				_METADATA_INFO.setFileType(value);
				isFileType = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_RECLEN.getXmlTag())) {
				// Integer.parseInt rejects empty or non-numeric text, and the
				// NumberFormatException ends the parse with a MetadataException from getMetadata.
				_METADATA_INFO.setRecordLength(Integer.parseInt(value));
				isRecordLen = false;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_WHERE_EXPRESSION.getXmlTag())) {
				_METADATA_INFO.setWhereExpression(value);
				isWhereExpression = false;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_EXPECT_FILE.getXmlTag())) {
				_METADATA_INFO.setExpectFile(value);
				isExpectFile = false;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_TABLE_NAME.getXmlTag())) {
				_METADATA_INFO.setTableName(value);
				isTableName = false;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_SCHEMA_NAME.getXmlTag())) {
				_METADATA_INFO.setSchemaName(value);
				isSchemaName = false;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_DATABASE_NAME.getXmlTag())) {
				_METADATA_INFO.setDatabaseName(value);
				isDatabaseName = false;
			} else if(qName.equals(MetadataConfigParms.INPUT_META_DATA_HOST.getXmlTag())) {
				_METADATA_INFO.setDataHost(value);
				isDataHost = false;
			} else if (qName.equals(MetadataConfigParms.INPUT_META_HEADERLINES.getXmlTag())) {
				_METADATA_INFO.setHeaderLines(Integer.parseInt(value));
				isHeaderLines = false;
			}
 	    	else if (qName.equals(MetadataConfigParms.COLUMN.getXmlTag())) {
        		// The list holds the same object reference, so setting the ordinal after adding it
        		// still affects the listed column.
        		_columnInfos.add(_columnInfo);
        		// Set the ordinal
				_columnInfo.setOrdinal(++ordinal);
				initColsToFalse();
 	    	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_NAME.getXmlTag())) {
				_columnInfo.setName(value);
        		isColName = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_TYPE.getXmlTag())) {
        		// The type text is converted through DataTypesUtil.getEpDataType instead of being
        		// stored as text.
        		_columnInfo.setType(DataTypesUtil.getEpDataType(value));
        		isColType = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_CTYPE.getXmlTag())) {
        		_columnInfo.setCtype(value);
        		isColCType = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_OFFSET.getXmlTag())) {
        		_columnInfo.setOffset(value);
        		isColOffset = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_BYTELENGTH.getXmlTag())) {
        		// Same parse rule as record length: byte and character lengths must be integer
        		// text.
        		_columnInfo.setByteLength(Integer.parseInt(value));
        		isColByteLength = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_CHARLENGTH.getXmlTag())) {
        		_columnInfo.setCharLength(Integer.parseInt(value));
        		isColCharLength = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_ENCODING.getXmlTag())) {
        		_columnInfo.setEncoding(value);
        		isColEncoding = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_FORMAT.getXmlTag())) {
        		_columnInfo.setFormat(value);
        		isFormat = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_INFORMAT.getXmlTag())) {
        		_columnInfo.setInFormat(value);
        		isInFormat = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_TAG.getXmlTag())) {
        		_columnInfo.setTag(value);
        		isColTag = false;
        	}
        	else if (qName.equals(MetadataConfigParms.COLUMN_DROPPED.getXmlTag())) {
        		// An empty dropped element means true, for example <dropped/>. Otherwise Boolean
        		// parsing yields true only for "true" in any letter case, so "yes" gives false.
        		if (value.length()>0)  {
        			_columnInfo.setDropped(new Boolean(value));
        		}
        		else {
        			_columnInfo.setDropped(true);
        		}
        		isDroppedTag = false;
			}
        }
        
        /**
         * Make sure to add any top level metadata tags to the parser
         */
        private void initAllToFalse() {
        	// Clears the flags listed here. The where-expression, expect-file, table, schema,
        	// database and data-host flags are not among them and are cleared only by their own
        	// end tags.
        	isBigendian = false;
			isInputDir = false;
			isOutputDir = false;
			isOutputMetaDir = false;
			isReturnCode = false;
			isMrTempDir = false;
			isNumTasks = false;
			isManagedData = false;
			isKeysep = false;
			isKeylen = false;
        	isRecordFormat = false;
        	isFieldSeperator = false;
        	isTextQualifier = false;
        	isEncoding = false;
        	isUserInputFormat = false;
        	isEPInputFormat = false;
        	isEPOutputFormat = false;
        	isRecordTag = false;
        	isEndOfLineControl = false;
        	isFileType = false;
        	isRecordLen = false;
        	isHeaderLines = false;
        	isColName = false;
        	isColType = false;
        	isColCType = false;
        	isColOffset = false;
        	isColByteLength = false;
        	isColCharLength = false;
        	isColEncoding = false;
        	isFormat = false;
        	isInFormat = false;
        	isColTag = false;
        	isDroppedTag = false;
        }
        
        private void initColsToFalse() {
        	// Used at each column start and end so column-level flags from one column do not carry
        	// into the next.
        	isColName = false;
        	isColType = false;
        	isColCType = false;
        	isColOffset = false;
        	isColByteLength = false;
        	isColCharLength = false;
        	isColEncoding = false;
        	isFormat = false;
        	isInFormat = false;
        	isColTag = false;
        	isDroppedTag = false;
        }
	}
		
	/**
	 * Displays the data metadata to system logs.  Logging level of INFO is needed.
	 * @param metadataInfo metadata to be printed and/or displayed
	 */
	public static void printMetadata(MetadataInfo metadataInfo) {
		
		// Both values may be null; each is printed only when present.
		String fieldSeparator = metadataInfo.getFieldSeperator();
		String textQualifier = metadataInfo.getTextQualifier();
		
		StringBuffer sb = new StringBuffer();
		sb.append("\nMetadata");
		sb.append("\n********");
		
		sb.append("\nRecord Format : [" + metadataInfo.getRecordFormat() + "]");
		if (fieldSeparator!=null) {
			// Applies the same first-code-point threshold as addMetadataToConfiguration. For
			// example, a tab shows as "codePoint [9]" and a pipe shows as the character itself.
			int codePoint = fieldSeparator.codePointAt(0);
			if (codePoint<=FileMetadata.TOP_CONTROL_CHARACTER) {	// show as code point number
				sb.append("\nField Seperator codePoint [" + codePoint + "]");
			}
			else {
				sb.append("\nField Seperator [" + fieldSeparator + "]");
			}
		}
		if (textQualifier!=null) {
			int codePoint = textQualifier.codePointAt(0);
			if (codePoint<=FileMetadata.TOP_CONTROL_CHARACTER) {	// show as code point number
				sb.append("\nText Qualifier codePoint  [" + textQualifier.codePointAt(0) + "]");
			}
			else {
				sb.append("\nText Qualifier [" + textQualifier + "]");
			}
		}		
		// Logs the numeric CEI rather than the encoding element's text.
		sb.append("\nEncoding : [" + metadataInfo.getCEI() + "]");
		sb.append("\nUser InputFormat [: " + metadataInfo.getUserInputFormat() + "]");
		sb.append("\nRecord Tag [: " + metadataInfo.getRecordTag() + "]");
		sb.append("\nEOL : [" + metadataInfo.getEndOfLineControl() + "]");
		sb.append("\nFile Type : [" + metadataInfo.getFileType() + "]");
		sb.append("\nRecord Length [: " + metadataInfo.getRecordLength() + "]");
		sb.append("\nHeader Lines : [" + metadataInfo.getHeaderLines() + "]");
		
		ColumnMetadataInfo[] columns = metadataInfo.getColumns();
		// Requires the column array to be set, which happens only when the root end tag was
		// parsed.
		sb.append("\nNo of Columns : " + columns.length);
		ColumnMetadataInfo col = null;
		for (int i=0;i<columns.length;i++) {
			col = columns[i];
			sb.append("\n");
			sb.append("[Name=" + col.getName() + "] ");
			sb.append("[Type=" + col.getType() + "] ");
			sb.append("[C-Type=" + col.getCtype() + "] ");
			sb.append("[Offset=" + col.getOffset() + "] ");
			sb.append("[ByteLen=" + col.getByteLength() + "] ");
			sb.append("[CharLen=" + col.getCharLength() + "] ");
			sb.append("[Encoding=" + col.getEncoding() + "] ");
			sb.append("[CEI=" + col.getCEI() + "] ");
			sb.append("[Format=" + col.getFormat() + "] ");
			sb.append("Informat=" + col.getInFormat() + "] ");
			sb.append("[Tag=" + col.getTag() + "]");
			sb.append("[Dropped=" + col.isDropped() + "]");
			
		}
		sb.append("\n");
		// The whole report is built first and logged as a single INFO message.
		logger.info(sb.toString());
	}


}
