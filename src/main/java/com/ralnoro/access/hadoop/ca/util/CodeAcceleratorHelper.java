/*
 * Helpers for MapReduce tasks that pass records to and from a Proxy and write them out. Raw bytes
 * come out of Text or BytesWritable values and are pushed to the proxy, with the platform line
 * separator appended to text records. Sequence payloads are split into records by line terminator
 * or by fixed length. getOutputType reads the job configuration to choose how output values are
 * filled; HCatRecord output goes through buildHCatRecord, which parses delimited text with
 * splitString or reads fixed-width fields. Static state is shared across the JVM: a cached byte
 * order, a cached reflective type accessor with its API flag, and a counter switch.
 */
package com.ralnoro.access.hadoop.ca.util;

import com.ralnoro.access.hadoop.ca.hcat.HCatalogSupportedType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.FileInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.proxy.Proxy;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

/**
 * Only static members and a private constructor; the cached byte order, type accessor and API flag
 * below are shared by every caller in the JVM.
 */
public final class CodeAcceleratorHelper {

  private static final Logger logger = Logger.getLogger(CodeAcceleratorHelper.class
      .getName());

  /**
   * Both log levels are captured once at class load, so changing the logger level later does not
   * change which debug or trace statements run.
   */
  private static final boolean debugEnabled = logger.isDebugEnabled();

  private static final boolean traceEnabled = logger.isTraceEnabled();

  private static final String INTERMEDIATE_HDMD = "/intermediate_hdmd";

  /**
   * The platform line separator in the default charset, for example one byte for "\n" or two for
   * "\r\n"; splitSequenceFile splits on its last byte, and the whole sequence is appended to text
   * records.
   */
  private static final byte[] EOLBYTES = System.getProperty("line.separator").getBytes();

  private static final int EOLLENGTH = EOLBYTES.length;

  /**
   * Set lazily from the first JobConf passed to getByteOrder and kept afterwards, so later calls
   * return it without reading their own configuration.
   */
  private static ByteOrder byteOrder = null;

  /**
   * Reflective accessor for an HCatFieldSchema's type, resolved once by getFieldMethod; isHive12
   * holds a meaningful value only after this is non-null.
   */
  private static Method method = null;

  private static boolean isHive12;

  /**
   * Each constant pairs the Writable class that a job's output value must have with a way to fill
   * such a value from a record's bytes. The caller passes a writable of the expected class;
   * DELIMITED and FIXED copy the bytes unchanged and ignore the parsing arguments.
   */
  public static enum OutputType {
    DELIMITED{
      @Override
      public Class<?> getExpectedClass() {
        return Text.class;
      }

      @Override
      public void setValue(final Writable valueObj, final byte[] valueArray, final int columnCount,
          final boolean isDelimited, final char delim, final char textqual, final ColumnMetadataInfo[] columns, final Object schema, final ByteOrder byteOrder,
          final ResourceBundle resourceBundle, final Reporter reporter){
        ((Text)valueObj).set(valueArray, 0, valueArray.length);
      }
    },
    FIXED{
      @Override
      public Class<?> getExpectedClass() {
        return BytesWritable.class;
      }

      @Override
      public void setValue(final Writable valueObj, final byte[] valueArray, final int columnCount, final boolean isDelimited, final char delim, final char textqual, final ColumnMetadataInfo[] columns, final Object schema, final ByteOrder byteOrder,
          final ResourceBundle resourceBundle, final Reporter reporter){
        ((BytesWritable)valueObj).set(valueArray, 0, valueArray.length);
      }
    },
    HCATRECORD{
      @Override
      public Class<?> getExpectedClass() {
        return HCatRecord.class;
      }

      @Override
      public void setValue(final Writable valueObj, final byte[] valueArray, final int columnCount, final boolean isDelimited, final char delim, final char textqual, final ColumnMetadataInfo[] columns, final Object schema, final ByteOrder byteOrder,
          final ResourceBundle resourceBundle, final Reporter reporter) throws IOException{
        // valueObj must be a DefaultHCatRecord; every parsing argument is passed straight through
        // so the record is filled in place.
        buildHCatRecord((DefaultHCatRecord)valueObj, valueArray, columnCount, isDelimited, delim, textqual, columns, schema, byteOrder, resourceBundle, reporter);
      }
    };

    public abstract Class<?> getExpectedClass();

    public abstract void setValue(final Writable valueObj, final byte[] valueArray, final int columnCount, final boolean isDelimited, final char delim, final char textqual, final ColumnMetadataInfo[] columns, final Object schema, final ByteOrder byteOrder, final ResourceBundle resourceBundle, final Reporter reporter) throws IOException;
  }

  /**
   * Counter keys for Reporter.incrCounter; splitString increments the last two whenever it is
   * given a reporter, regardless of the switch below.
   */
  public static enum RecordCounters{
    MAP_RECORDS_PUSHED_TO_EP,
    MAP_RECORDS_PULLED_FROM_EP,
    LOCALGROUP_RECORDS_PUSHED_TO_EP,
    LOCALGROUP_RECORDS_PULLED_FROM_EP,
    REDUCE_RECORDS_PUSHED_TO_EP,
    REDUCE_RECORDS_PULLED_FROM_EP,
    RECORDS_CONTAINING_MORE_COLUMNS_THAN_EXPECTED,
    RECORDS_CONTAINING_FEWER_COLUMNS_THAN_EXPECTED;

    private static final Logger logger = Logger.getLogger(RecordCounters.class.getName());

    /**
     * Read by epCollect before incrementing the pushed counter; it starts from the logger's debug
     * state and enable overrides it for every caller in the JVM.
     */
    private static boolean isEnabled = logger.isDebugEnabled();

    public static boolean isCounterEnabled(){
      return isEnabled;
    }

    public static void enable(final boolean enabled){
      isEnabled = enabled;
    }
  }

  private CodeAcceleratorHelper(){
    // Hides the constructor for this helper class.
  }

  /**
   * Returns a new array holding only the valid bytes of a Text or BytesWritable; any other value
   * type is rejected with a localized message naming its class.
   */
  public static <V> byte[] getBytes(final V inValue, final ResourceBundle resourceBundle) {
    byte[] rawValue = null;

    if ((inValue instanceof Text) || (inValue instanceof BytesWritable)) {
      rawValue = copyBytes((BinaryComparable)inValue);
    }
    else {
      throw new CodeAcceleratorException(MessageFormat.format(resourceBundle.getString("ca.collector.invalid.value.type.error.fmt.txt"), inValue.getClass().getName()));
    }

    return rawValue;
  }

  /**
   * Failure in FileMetadata and a null result both produce the same localized message, with the
   * MetadataException kept as the cause, so a successful return is never null.
   */
  public static MetadataInfo getMetadataFromFile(final JobConf jobConf, final String metadataFileInputParm) {

    if (debugEnabled) logger.debug("Reading metadata from: " + metadataFileInputParm);

    final FileInfo fileInfo = new FileInfo();
    fileInfo.setFileLocation(metadataFileInputParm);

    final FileMetadata fileMeta = new FileMetadata();
    MetadataInfo metadataInfo = null;

    try {
      metadataInfo = fileMeta.getMetadata(fileInfo, jobConf);
    }
    catch (MetadataException e) {
      final String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("metadata.read.failed.fmt.txt"), metadataFileInputParm);
      throw new CodeAcceleratorException(msgDetail, e);
    }

    if (metadataInfo == null) {
      final String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("metadata.read.failed.fmt.txt"), metadataFileInputParm);
      throw new CodeAcceleratorException(msgDetail);
    }

    return metadataInfo;
  }

  /**
   * Returns null when FileOutputFormat reports no work output path, so callers must handle a
   * missing location.
   */
  public static String getIntermediateHDMD(final JobConf conf) {
    Path workPath = FileOutputFormat.getWorkOutputPath(conf);
    String intermediateHDMD;

    // Uses the parent of the task's work output path as the location for the intermediate metadata.
    if (workPath == null) {
      intermediateHDMD = null;
    }
    else {
      workPath = workPath.getParent();
      intermediateHDMD = workPath.toString() + "/" + INTERMEDIATE_HDMD;
    }

    return intermediateHDMD;
  }

  /**
   * A null or empty source value leaves the target key untouched, so an existing setting is never
   * overwritten with a blank.
   */
  public static void copyCodeAcceleratorParmToInputParm(final JobConf conf, final CodeAcceleratorParms parm, final InputParms inputParm) {
    final String parmValue = conf.get(parm.getConfigParm());
    if ((parmValue != null) && !parmValue.isEmpty()) {
      conf.set(inputParm.getConfigParm(), parmValue);
    }
  }

  /**
   * Any failure, including an IOException from the proxy, is logged and rethrown as an unchecked
   * CodeAcceleratorException before the counter is touched, so only successful pushes are counted.
   */
  public static <K,V> void epCollect(final Reporter reporter, final boolean isBinary, final boolean isSequence, final RecordCounters pushedCounter, final Proxy proxy, final byte[] valueArray, final OutputCollector<K, V> collector) {
    try {
      if (traceEnabled) logger.trace("epCollect() Processing: " + Arrays.toString(valueArray));

      final int valueLength = valueArray.length;

      if (isBinary || isSequence) {
        // Binary and sequence records are pushed as they are, without an added line separator.
        if (traceEnabled) logger.trace("epCollect() Pushing: " + Arrays.toString(valueArray));

        proxy.pushInputData(valueArray, 0, valueLength, collector);
      }
      else {
        pushToEPWithEOL(proxy, valueArray, collector, valueLength);
      }

      if (RecordCounters.isCounterEnabled()) {
        reporter.incrCounter(pushedCounter, 1);
      }
    }
    catch (Exception e) {
      logger.error(e);
      throw new CodeAcceleratorException(e);
    }
  }

  /**
   * Only the first valueLength bytes of valueArray are used; for example "abc" with a "\n"
   * separator is pushed as 4 bytes.
   */
  public static <K, V> void pushToEPWithEOL(final Proxy proxy, final byte[] valueArray, final OutputCollector<K, V> collector, final int valueLength) throws IOException {
    final byte[] extendedArray = new byte[valueLength + EOLLENGTH];
    System.arraycopy(valueArray, 0, extendedArray, 0, valueLength);
    System.arraycopy(EOLBYTES, 0, extendedArray, valueLength, EOLLENGTH);

    if (traceEnabled) logger.trace("epCollect() Pushing with added EOL: " + Arrays.toString(extendedArray));

    if (traceEnabled) logger.trace("epCollect() Pushing(String) : " + new String(extendedArray));

    proxy.pushInputData(extendedArray, 0, extendedArray.length, collector);
  }

  /**
   * Splits after each occurrence of the separator's last byte and keeps that byte with its record;
   * a trailing piece without it gets the full separator appended. With "\n", "ab\ncd" gives "ab\n"
   * and "cd\n"; with "\r\n" any "\r" before the split stays in the record. Empty input gives an
   * empty list.
   */
  public static ArrayList<byte[]> splitSequenceFile(final byte[] valueArray) {

    if (traceEnabled) logger.trace("Splitting sequence file into records: " + Arrays.toString(valueArray));

    int start = 0;
    final int valueLength = valueArray.length;
    final ArrayList<byte[]> records = new ArrayList<byte[]>();
    byte[] subset = null;
    int delimPos;

    for (delimPos = start; delimPos < valueLength; delimPos++) {
      if (valueArray[delimPos] == EOLBYTES[EOLLENGTH - 1]) {
        subset = Arrays.copyOfRange(valueArray, start, delimPos + 1);
        records.add(subset);
        start = delimPos + 1;
      }
    }

    if (start < valueLength) {
      final int lastRecordLen = valueLength - start;
      final byte[] extendedArray = new byte[lastRecordLen + EOLLENGTH];
      System.arraycopy(valueArray, start, extendedArray, 0, lastRecordLen);
      System.arraycopy(EOLBYTES, 0, extendedArray, lastRecordLen, EOLLENGTH);
      records.add(extendedArray);
    }

    return records;
  }

  /**
   * Cuts the payload into consecutive chunks of recordLength bytes. Arrays.copyOfRange pads a
   * short final chunk with zero bytes: 10 bytes with recordLength 4 give two full chunks and a
   * third made of the last 2 bytes plus 2 zeros.
   */
  public static ArrayList<byte[]> splitBinarySequenceFile(final byte[] valueArray, final int recordLength) {
    final int valueLength = valueArray.length;

    if (debugEnabled) {
      logger.debug("Value length: " + valueLength);
      logger.debug("Splitting sequence file into records: " + Arrays.toString(valueArray));
    }

    final ArrayList<byte[]> records = new ArrayList<byte[]>();
    byte[] subset = null;
    int delimPos;

    for (delimPos = 0; delimPos < valueLength; delimPos += recordLength) {
      if (debugEnabled) logger.debug("Start: " + delimPos + ", End:" + (delimPos + recordLength));
      subset = Arrays.copyOfRange(valueArray, delimPos, delimPos + recordLength);

      if (debugEnabled) {
        logger.debug("subset as string: " + new String(subset));
        logger.debug("subset as bytes: " + Arrays.toString(subset));
      }

      records.add(subset);
    }

    return records;
  }

  /**
   * Returns null when the language is unset or empty, or when reading the configuration throws,
   * which is logged as a warning. The language is lowercased and the country uppercased, so "EN"
   * and "us" give en_US; with no country only the language is used.
   */
  public static Locale getLocale(final Configuration jobConf) {
    Locale locale = null;

    try {
      final String language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm());

      if ((language != null) && (language.length() > 0)) {
        final String country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());

        if ((country != null) && (country.length() != 0)) {
          locale = new Locale(language.toLowerCase(), country.toUpperCase());
        }
        else {
          locale = new Locale(language.toLowerCase());
        }
      }
    }
    catch (Exception e) {
      logger.warn("The application is unable to determine the user locale from the configuration.", e);
    }

    return locale;
  }

  public static ByteOrder getByteOrder(final JobConf conf) {
    if (byteOrder == null) {
      // The parameter is read only when nothing is cached yet; when absent it defaults to TRUE.
      final String littleEndianStr = conf.get(InputParms.SAS_EP_LITTLE_ENDIAN.getConfigParm(), "TRUE"); // default value of this parameter is TRUE

      // Only "true" in any case, after trimming whitespace, selects little-endian; every other
      // value selects big-endian.
      if ("TRUE".equalsIgnoreCase(littleEndianStr.trim())) {
        byteOrder =  ByteOrder.LITTLE_ENDIAN;
      }
      else {
        byteOrder =  ByteOrder.BIG_ENDIAN;
      }
    }

    return byteOrder;
  }

  // A column is unsupported if it has an informat, or if it is a date/time/timestamp not stored as a double.
  public static boolean hasUnsupportedInformats(final JobConf conf, final CodeAcceleratorIdentifier[] groupByColumns, final boolean isBinary) {
    // A null column array yields false; the scan stops at the first unsupported column.
    boolean hasUnsupportedInformats = false;

    if (groupByColumns != null) {
      for (final CodeAcceleratorIdentifier column : groupByColumns) {
        final ColumnMetadataInfo columnMetadata = column.getColumnMetadata();
        final String informat = columnMetadata.getInFormat();

        if (informat != null) {
          hasUnsupportedInformats = true;
          break;
        }
        else {
          if (traceEnabled) logger.trace("hasUnsupportedInformats(): " + columnMetadata.getName() + " does not have an informat");

          final String colType = columnMetadata.getType();

          // Only date, time and timestamp columns are checked for their storage type; other types
          // without an informat count as supported.
          if (EpDataTypes.DATE.equalsIgnoreCase(colType) || EpDataTypes.TIME.equalsIgnoreCase(colType) || EpDataTypes.TIMESTAMP.equalsIgnoreCase(colType)) {
            final String cType = columnMetadata.getCtype();

            if (traceEnabled) logger.trace("hasUnsupportedInformats(): included a date/time/timestamp with cType of " + cType);

            if (! EpDataTypes.DOUBLE.equalsIgnoreCase(cType)) {
              hasUnsupportedInformats = true;
              break;
            }
          }
        }
      }
    }

    if (traceEnabled && !hasUnsupportedInformats) logger.trace("hasUnsupportedInformats(): includes no unsupport informats");

    return hasUnsupportedInformats;
  }

  public static String[] splitString(final String record, final char delimiter, final char textqualifier, final int columnCount) {
    // Passing no reporter means column-count mismatches are not counted.
    return splitString(record, delimiter, textqualifier, columnCount, null);
  }

  // Splits a delimited record into columns, honoring text qualifiers and doubled qualifiers inside them.
  public static String[] splitString(final String record, final char delimiter, final char textqualifier, final int columnCount, final Reporter reporter) {
    // Always returns exactly columnCount entries, with missing columns as "". Example with
    // delimiter ',' and qualifier '"' for a,"b""c",d and 3 columns: the comma at index 1 yields
    // "a"; the qualifier at index 2 opens quoting; the pair at 4 and 5 is skipped; the qualifier
    // at 7 closes; the comma at 8 yields substring(3,7) = b""c, unescaped to b"c; the final loop
    // yields "d".
    final String[] recordColumns = new String[columnCount];

    int currentColumn = 0;
    int start = 0;
    int end;
    int tmpend;

    final int recLength = record.length();

    tmpend = recLength;

    final char[] chars = record.toCharArray();
    char c;
    boolean inQualifier = false;
    boolean qualified = false;

    end = 0;
    int delimiterCounter = 0;
    final byte cr = (byte) '\r';
    final byte lf = (byte) '\n';
    final String doubledQualifier = "" + textqualifier + textqualifier;

    // The scan stops as soon as columnCount columns are filled, so text after that is dropped,
    // though the delimiter that filled the last column has already been counted.
    while (end < recLength && currentColumn < columnCount) {

      c = chars[end];

      // A qualifier opens quoting only as the first character of a column, where start equals end;
      // a doubled qualifier is stepped over as a pair and any other one closes quoting.
      if (c == textqualifier) {
        if (!inQualifier && start == end) {
          inQualifier = true;
          qualified = true;
        }
        else if ((end < (recLength - 1)) && (chars[(end + 1)] == textqualifier)) {
          // Skipping the second qualifier of a pair keeps it from being read as a closing
          // qualifier.
          ++end;
        }
        else {
          inQualifier = false;
        }
      }
      else if (c == delimiter && !inQualifier) {
        // Only delimiters outside qualifiers are counted, and only up to the point where the scan
        // stops.
        ++delimiterCounter;
        if (start < end) {
          if (qualified) {
            // A qualified column drops exactly one character at each end, which are the opening
            // and closing qualifiers, and a doubled qualifier inside it stands for one.
            recordColumns[currentColumn++] = record.substring(start + 1, end - 1).replace(doubledQualifier, String.valueOf(textqualifier));
            qualified = false;
          }
          else {
            recordColumns[currentColumn++] = record.substring(start, end);
          }
        }
        else {
          // Two adjacent delimiters, or a delimiter at the very start, give an empty column.
          recordColumns[currentColumn++] = "";
        }
        start = end + 1;
      }
      ++end;
    }

    if (reporter != null) {
      // For 3 columns, "a,b" has 1 delimiter and counts as fewer, while "a,b,c,d" stops after 3
      // delimiters and counts as more.
      final int expectedDelimiters = (columnCount - 1);
      if (delimiterCounter < expectedDelimiters) {
        reporter.incrCounter(RecordCounters.RECORDS_CONTAINING_FEWER_COLUMNS_THAN_EXPECTED, 1);
      }
      else if (delimiterCounter > expectedDelimiters) {
        reporter.incrCounter(RecordCounters.RECORDS_CONTAINING_MORE_COLUMNS_THAN_EXPECTED, 1);
      }
    }

    // The first remaining column takes the rest of the record after start; start then moves past
    // end, so any further columns become "". For "a,b" with 3 columns this gives "b" and then "".
    while (currentColumn < columnCount) {
      if (start < end) {
        tmpend = recLength;
        final int last = (recLength - 1);
        int drop = 0;

        // Trailing line separator characters are not part of the last column.
        for (int i = last; i >= 0; --i) {
          final char cb = chars[i];
          if ( (cb == cr) || (cb == lf) ) {
            ++drop;
            continue;
          }

          break;
        }

        tmpend -= drop;

        // qualified still holds the state set by this column's opening qualifier, so one character
        // is trimmed from each end of the trimmed text.
        if (qualified) {
          recordColumns[currentColumn++] = record.substring(start + 1, tmpend - 1).replace(doubledQualifier, String.valueOf(textqualifier));
        }
        else {
          recordColumns[currentColumn++] = record.substring(start, tmpend);
        }
        start = end + 1;
      }
      else {
        recordColumns[currentColumn++] = "";
      }
    }

    return recordColumns;
  }

  public static byte[] copyBytes(final BinaryComparable inValue) {
    // Copies only the valid bytes of inValue, so that any unused padding in its
    // backing array is not propagated.
    final byte[] bytes = inValue.getBytes();
    final int length = inValue.getLength();
    final byte[] result = new byte[length];

    System.arraycopy(bytes, 0, result, 0, length);

    return result;
  }

  /**
   * True for SEQUENCE or CUSTOM_SEQUENCE in any case.
   */
  public static boolean isSequence(final String inputFileType) {
    return ("SEQUENCE".equalsIgnoreCase(inputFileType) || "CUSTOM_SEQUENCE".equalsIgnoreCase(inputFileType));
  }

  public static boolean isBinary(final String inputFileType, final String recordFormat) {
    // Only the record format decides; FIXED in any case means binary.
    return "FIXED".equalsIgnoreCase(recordFormat);
  }

  public static boolean isHive12() {
    // Resolving the accessor first makes sure the flag has been set before it is returned.
    if (method == null) {
      getFieldMethod();
    }
    return isHive12;
  }

  /**
   * Tries getTypeInfo first and falls back to getType, which sets isHive12 to true; if neither
   * exists a CodeAcceleratorException is thrown. Once resolved, the cached method is returned
   * without further lookups.
   */
  public static Method getFieldMethod() {
    if (method == null) {
      try {
        method = HCatFieldSchema.class.getMethod("getTypeInfo");
        isHive12 = false;
        if (debugEnabled) logger.debug("Using HIVE 0.13 Types");
      }
      catch (final NoSuchMethodException e) {
        try {
          method = HCatFieldSchema.class.getMethod("getType");
          isHive12 = true;
          if (debugEnabled) logger.debug("Using HIVE 0.12 Types");
        }
        catch (final SecurityException e1) {
          throw new CodeAcceleratorException(e1);
        }
        catch (final NoSuchMethodException e1) {
          throw new CodeAcceleratorException(e1);
        }
      }
    }
    return method;
  }

  /**
   * Converts the first columnCount metadata columns into fields of outRecord and returns the same
   * record. The columns array and the schema's field list must each have at least columnCount
   * entries. Delimited input is parsed as text, and fixed-width input is read from each column's
   * byte offset and length in the given byte order.
   */
  public static DefaultHCatRecord buildHCatRecord(final DefaultHCatRecord outRecord, final byte[] record, final int columnCount, final boolean isDelimited, final char delim, final char textqual, final ColumnMetadataInfo[] columns, final Object schemaObject, final ByteOrder byteOrder, final ResourceBundle resourceBundle, final Reporter reporter) throws UnsupportedDataTypeException {

    final HCatSchema schema = (HCatSchema)schemaObject;

    try {
      String[] splits = null;

      if (isDelimited) {
        // Bytes are decoded with the platform default charset; for fixed-width input splits stays
        // null and is never read.
        splits = splitString(new String(record), delim, textqual, columnCount, reporter);
      }

      // Must run before isHive12 is read below, because the first call is what sets that flag.
      final Method method = getFieldMethod();
      final List<String> schemaFields = schema.getFieldNames();

      for (int i = 0; i < columnCount; ++i) {
        final ColumnMetadataInfo col = columns[i];
        final String fieldName = col.getName();
        HCatFieldSchema field = null;

        // Matching by position is tried first; otherwise the schema is searched by name ignoring
        // case, and a column absent from the schema raises an error naming it.
        if (!schemaFields.get(i).equalsIgnoreCase(fieldName)) {
          for (final String sname : schemaFields) {
            if (sname.equalsIgnoreCase(fieldName)) {
              field = schema.get(sname);
              break;
            }
          }

          if (field == null) {
            throw new CodeAcceleratorException(MessageFormat.format(resourceBundle.getString("ca.hcat.columns.missing"), fieldName));
          }
        }
        else {
          field = schema.get(i);
        }

        HCatalogSupportedType type = null;
        Class<?> clz = null;

        if (isHive12) {
          // The getType accessor returns an HCatFieldSchema.Type; the getTypeInfo branch returns a
          // PrimitiveTypeInfo whose Java class is used below to build decimal, char and varchar
          // values reflectively.
          type =  HCatalogSupportedType.fromSchemaType((HCatFieldSchema.Type)method.invoke(field));
        }
        else {
          final PrimitiveTypeInfo typeInfo = (PrimitiveTypeInfo)method.invoke(field);
          clz = typeInfo.getPrimitiveJavaClass();

          type = HCatalogSupportedType.fromSchemaType(typeInfo);
        }

        Object value = null;

        // A delimited value that is empty or only whitespace leaves the field null; fixed-width
        // fields are always converted.
        if (!isDelimited || !splits[i].trim().isEmpty()) {
          switch (type) {

            case BINARY:

              // Binary, boolean, map, array, struct, void and unknown types raise
              // UnsupportedDataTypeException, which the catch below rethrows unwrapped.
              throw new UnsupportedDataTypeException(type.toString());

            case BOOLEAN:

              throw new UnsupportedDataTypeException(type.toString());

            case BYTE:
            case TINYINT:
              if (isDelimited) {
                // Delimited text is parsed directly, so "200" for a byte or "x" for any number
                // throws NumberFormatException, which is wrapped below.
                value = Byte.valueOf(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                // ByteBuffer.wrap with an offset positions the buffer at that offset, and length
                // limits how far a read can go; a length shorter than the type's size raises
                // BufferUnderflowException.
                final byte d = ByteBuffer.wrap(record, offset, length).order(byteOrder).get();

                value = Byte.valueOf(d);
              }
            break;

            case SHORT:
            case SMALLINT:
              if (isDelimited) {
                value = Short.valueOf(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                // Byte order decides the result; for example bytes 01 00 read as 1 little-endian
                // and as 256 big-endian.
                final short d = ByteBuffer.wrap(record, offset, length).order(byteOrder).getShort();

                value = Short.valueOf(d);
              }
            break;

            case INT:
              if (isDelimited) {
                value = Integer.valueOf(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                final int d = ByteBuffer.wrap(record, offset, length).order(byteOrder).getInt();

                value = Integer.valueOf(d);
              }
            break;

            case FLOAT:
              if (isDelimited) {
                value = Float.valueOf(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                final float d = ByteBuffer.wrap(record, offset, length).order(byteOrder).getFloat();

                value = Float.valueOf(d);
              }
            break;

            case LONG:
            case BIGINT:
              if (isDelimited) {
                value = Long.valueOf(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                final long d = ByteBuffer.wrap(record, offset, length).order(byteOrder).getLong();

                value = Long.valueOf(d);
              }
            break;

            case DOUBLE:
              if (isDelimited) {
                value = Double.valueOf(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                final double d = ByteBuffer.wrap(record, offset, length).order(byteOrder).getDouble();

                value = Double.valueOf(d);
              }
            break;

            case DECIMAL:

              //  If delimited, the number is read as a string and turned into a big decimal, otherwise
              //  a double is read for this field and turned into a big decimal.
              //  The Hive decimal value is created from it below.
              if (debugEnabled && clz != null) logger.debug(clz.getName());


              BigDecimal b = null;

              if (isDelimited) {
                b = new BigDecimal(splits[i]);
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();
                final double d = ByteBuffer.wrap(record, offset, length).order(byteOrder).getDouble();
                // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
                // 0.1000000000000000055511151231257827021181583404541015625.
                b = new BigDecimal(d);
              }

              if (isHive12) {

                value = HiveDecimal.create(b);
              }
              else {
                // Calls the static create(BigDecimal) on the decimal class reported by the type
                // info.
                final Method m = clz.getMethod("create", BigDecimal.class);
                value  = m.invoke(null, b);
              }

            break;

            case MAP:

              throw new UnsupportedDataTypeException(type.toString());

            case STRING:

              if (isDelimited) {
                value = splits[i];
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                // Decoded with the default charset and not trimmed, so padding in the fixed-width
                // field stays in the value.
                value = new String(record, offset, length);
              }
            break;

            case ARRAY:

              throw new UnsupportedDataTypeException(type.toString());

            case STRUCT:

              throw new UnsupportedDataTypeException(type.toString());

            case TIMESTAMP:

              String outTimeStamp = null;

              if (isDelimited)  {
                outTimeStamp = splits[i];
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                outTimeStamp = new String(record, offset, length);
              }

              if (isHive12) {
                // The getType accessor path stores the timestamp text as a plain String.
                value = outTimeStamp;
              }
              else {
                // Hive's Timestamp.valueOf throws IllegalArgumentException for text it cannot
                // parse. That exception is wrapped below.
                value = (outTimeStamp == null) ? null : Timestamp.valueOf(outTimeStamp);
              }
            break;

            case DATE:

              String outDateValue = null;

              if (isDelimited)  {
                outDateValue = splits[i];
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();

                outDateValue = new String(record, offset, length);
              }

              if (isHive12) {
                // The getType accessor path stores the date text as a plain String.
                value = outDateValue;
              }
              else {
                // Hive's Date.valueOf throws IllegalArgumentException for text it cannot parse.
                value = (outDateValue == null) ? null : Date.valueOf(outDateValue);
              }
            break;

            case VOID:

              throw new UnsupportedDataTypeException(type.toString());

            case UNKNOWN:

              throw new UnsupportedDataTypeException(type.toString());

            case VARCHAR:
            case CHAR:
              String outCharValue = null;
              if (isDelimited) {
                outCharValue  = splits[i];
              }
              else {
                final int offset = col.getIntOffset();
                final int length = col.getByteLength();
                outCharValue = new String(record, offset, length);
              }
              if (isHive12) {
                value = outCharValue;
              }
              else {
                // Uses the (String, int) constructor with the value's own length as the maximum
                // length, so the text is never shortened.
                final Constructor<?> c = clz.getConstructor(String.class, int.class);
                value = c.newInstance(outCharValue, outCharValue.length());
              }
            break;

            default:

              break;

          }
        }
        // The value is set by the schema field's name, so a column found by name search lands in
        // the right position even when the order differs.
        outRecord.set(field.getName(), schema, value);
      }

      return outRecord;
    }
    catch(final UnsupportedDataTypeException e1) {
      // Rethrown unchanged so callers see the checked type; every other exception, including parse
      // and reflection failures, is wrapped in a CodeAcceleratorException.
      throw e1;
    }
    catch(final Exception e2) {
      throw new CodeAcceleratorException(e2);
    }
  }

  public static OutputType getReduceOutputType(final JobConf conf) {
    // Reduce output is checked against the job's output value class.
    return getOutputType(conf, conf.getOutputValueClass());
  }

  public static OutputType getMapOutputType(final JobConf conf, final boolean hasReducer) {
    // Falls back to the job's output value class when no separate map output class is set.
    Class<?> outputClass = conf.getMapOutputValueClass();

    if (outputClass == null) {
      outputClass = conf.getOutputValueClass();
    }

    if (!hasReducer) {
      return getOutputType(conf, outputClass);
    }
    else {
      // With a reducer, map output is always FIXED, whatever classes are configured.
      return OutputType.FIXED;
    }
  }

  private static OutputType getOutputType(final JobConf conf, final Class<?> outputClass) {
    // The match ignores case and can fall anywhere in the fully qualified class name, so
    // DefaultHCatRecord selects HCATRECORD before the configured format is read.
    final Pattern pattern = Pattern.compile(Pattern.quote("HCatRecord"), Pattern.CASE_INSENSITIVE);

    if (pattern.matcher(outputClass.getName()).find()) {
      if (debugEnabled) logger.debug("Output Record Type is: " + OutputType.HCATRECORD);

      return OutputType.HCATRECORD;
    }

    final String recordFormat = conf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), RecordFormat.DELIMITED.toString());

    // The format defaults to DELIMITED; after uppercasing it must name one of the three constants
    // exactly, or valueOf throws IllegalArgumentException.
    final OutputType type = OutputType.valueOf(recordFormat.toUpperCase());

    // The configured output class must equal the expected class exactly, since a subclass fails
    // equals; for example FIXED with Text as the output class raises an error naming both classes.
    if (type.getExpectedClass().equals(outputClass)) {
      if (debugEnabled) logger.debug("Output Record Type is: " + type);

      return type;
    }
    else {
      throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("writer.output.value.type.error.fmt.txt"), outputClass.getName(), type.getExpectedClass().getName()));
    }
  }
}
