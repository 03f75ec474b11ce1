package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.FileInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * This class provides utility functions for use in the SAS Embedded Process
 */
public class UtilityFunctions {
  private static Logger logger = Logger.getLogger(UtilityFunctions.class);

  public final static String DATE_FORMAT = "MMddyyyy";
  /**
   * These patterns are passed directly to SimpleDateFormat and are read by its letter rules.
   */
  public final static String DATETIME_FORMAT = "ddMMMyyyy:HH:mm:ss";
  public final static String TIME_FORMAT = "HH:mm:ss";
  
  
  /**
   * Do not instantiate this class.
   */
  private UtilityFunctions() {
  }
  
  /**
   * Converts dates, times, and timestamps passed in as long to string format.
   * 
   * @param value
   *          the long value
   * @param colType
   *          the column type
   * 
   * @return the string representation of the passed in long value
   */
  public static String getDateString(long value, String colType) {
    // An unrecognised colType returns "". The type match ignores case.
    String dateStr = "";
    // Utility function for date, timestamp, and time
    Date dateval = new Date(value);
    SimpleDateFormat sdf = null;

    // Check whether it is date, timestamp, or time
    if (EpDataTypes.DATE.equalsIgnoreCase(colType)) {
      // A new SimpleDateFormat is built on each call because instances are not thread-safe and
      // must not be shared between tasks.
      sdf = new SimpleDateFormat(DATE_FORMAT);
      dateStr = sdf.format(dateval);
    } else if (EpDataTypes.TIME.equalsIgnoreCase(colType)) {
      sdf = new SimpleDateFormat(TIME_FORMAT);
      dateStr = sdf.format(dateval);
    } else if (EpDataTypes.TIMESTAMP.equalsIgnoreCase(colType)) {
      sdf = new SimpleDateFormat(DATETIME_FORMAT);
      dateStr = sdf.format(dateval);
    }
    return dateStr;
  }
  
  /**
   * Converts a String Array into a byte Array.
   * 
   * @param strings  The input String Array
   * 
   * @return the byte[] converted from the String array
   */
  public static byte[] convertStringArrayIntoByteArray(String[] strings) {
    // Each char is narrowed to its low 8 bits, one byte per char, with no charset encoding. {"ab",
    // "c"} gives 3 bytes. Chars above 0xFF lose their high byte. A null element throws.
    if (strings != null && strings.length != 0) {
      int totalLen = 0;
      int indx = 0;
      for (int i = 0; i < strings.length; i++) {
        totalLen += strings[i].length();
      }

      byte[] result = new byte[totalLen];

      for (int i = 0; i < strings.length; i++) {
        for (int j = 0; j < strings[i].length(); j++) {
          result[indx++] = (byte) strings[i].charAt(j);
        }
      }
      return result;
    } else {
      return new byte[0];
    }
  }
  
  /**
   * Fills a string to a desired Max Size.
   * 
   * @param character
   *          the character to fill the string with
   * 
   * @param name
   *          the actual string
   * 
   * @param maxSize
   *          the maximum size of the string
   * 
   * @return the fully padded string
   */
  public static String fillTailWith(char character, String name, int maxSize) {
    // Both fill methods truncate by keeping the first maxSize chars, even when padding goes at the
    // head. A string of exactly maxSize is returned unchanged.
    if (name.length() > maxSize) {
      name = name.substring(0, maxSize);
    } else if (name.length() < maxSize) {
      int leftSpace = maxSize - name.length();

      char[] leftSpaces = new char[leftSpace];
      Arrays.fill(leftSpaces, character);

      name += String.valueOf(leftSpaces);
    }

    return name;
  }

  /**
   * Fills a string to a desired Max Size.
   * 
   * @param character
   *          the character to fill the string with
   * 
   * @param name
   *          the actual string
   * 
   * @param maxSize
   *          the maximum size of the string
   * 
   * @return the fully padded string
   */
  public static String fillHeadWith(char character, String name, int maxSize) {
    // For example, fillHeadWith('0', "42", 5) gives "00042", and fillHeadWith('0', "123456", 5)
    // gives "12345".
    if (name.length() > maxSize) {
      name = name.substring(0, maxSize);
    } else if (name.length() < maxSize) {
      int leftSpace = maxSize - name.length();

      char[] leftSpaces = new char[leftSpace];
      Arrays.fill(leftSpaces, character);

      name = String.valueOf(leftSpaces) + name;
    }

    return name;
  }
  
  /**
   * Maps a SQL data type to its C data type. This routine modifies the parameterInfo object with
   * the deduced C data type, buffer length and actual data type.
   * 
   * @param parameterInfo
   *          the ColumnMetadataInfo object contained type information
   * @param type
   *          the SQL data type to convert
   * 
   * @return the mapped C data type
   */
  public static int mapDataType2CType(ColumnMetadataInfo parameterInfo, int type) {
    int cType = 0;

    // The data type is recorded before the switch so that the -9 and -8 cases can overwrite it
    // with their narrow type afterwards.
    parameterInfo.setDataType(type);

    // Buffer length is set only for fixed-width types. Character and binary types keep whatever
    // length parameterInfo already holds.
    switch (type) {
    case Types.CHAR:
    case Types.VARCHAR:
      cType = 1;
      break;
    case Types.BIT:
      cType = 14;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_BYTE);
      break;
    case Types.TINYINT:
      cType = 14;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_TINYINT);
      break;
    case Types.BIGINT:
      cType = 8;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_BIGINT);
      break;
    case Types.DECIMAL:
    case Types.NUMERIC:
      cType = 5;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_DECIMAL);
      break;
    case Types.SMALLINT:
      cType = 12;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_SMALLINT);
      break;
    case Types.INTEGER:
      cType = 10;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_INTEGER);
      break;
    case Types.REAL:
    case Types.FLOAT:
      cType = 4;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_FLOAT);
      break;
    case Types.DOUBLE:
      cType = 6;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_DOUBLE);
      break;
    case Types.BINARY:
      cType = 2;
      break;
    case Types.VARBINARY:
      cType = 2;
      break;
    case Types.LONGVARBINARY:
      cType = 2;
      break;
    case Types.DATE:
      cType = 17;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_DATE);
      break;
    case Types.TIME:
      cType = 18;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_TIME);
      break;
    case Types.TIMESTAMP:
      cType = 19;
      parameterInfo.setBufferLength(ColumnMetadataInfo.SIZE_OF_TIMESTAMP);
      break;
    // -10 shares the LONGVARCHAR mapping, but its data type is left as -10.
    case -10:
    case Types.LONGVARCHAR:
      cType = 1;
      break;
    // Wide character types are reported as their narrow equivalents
    case -9:
      parameterInfo.setDataType(Types.VARCHAR);
      cType = 1;
      break;
    case -8:
      parameterInfo.setDataType(Types.CHAR);
      cType = 1;
      break;
    default:
      // An unlisted type is passed through unchanged as its own C type.
      cType = type;
    }

    parameterInfo.setCDataType(cType);
    return cType;
  }


  /**
   * Get the complete class name of a data type from the int assigned to the type.
   * 
   * @param type
   *          the JDBC data types
   * 
   * @return the full class name for this data type
   */
  public static String getDataTypeAsString(int type) {
    String name = "UNKNOWN"; // default

    switch (type) {
    case Types.CHAR:
      name = "com.ralnoro.hdmd.Types.CHAR";
      break;
    case Types.NUMERIC:
      name = "com.ralnoro.hdmd.Types.NUMERIC";
      break;
    case Types.DECIMAL:
      name = "com.ralnoro.hdmd.Types.DECIMAL";
      break;
    case Types.INTEGER:
      name = "com.ralnoro.hdmd.Types.INTEGER";
      break;
    case Types.SMALLINT:
      name = "com.ralnoro.hdmd.Types.SMALLINT";
      break;
    case Types.FLOAT:
      name = "com.ralnoro.hdmd.Types.FLOAT";
      break;
    case Types.REAL:
      name = "com.ralnoro.hdmd.Types.REAL";
      break;
    case Types.DOUBLE:
      name = "com.ralnoro.hdmd.Types.DOUBLE";
      break;
    case Types.VARCHAR:
      name = "com.ralnoro.hdmd.Types.VARCHAR";
      break;
    case Types.LONGVARCHAR:
      name = "com.ralnoro.hdmd.Types.LONGVARCHAR";
      break;
    case Types.DATE:
      name = "com.ralnoro.hdmd.Types.DATE";
      break;
    case Types.TIME:
      name = "com.ralnoro.hdmd.Types.TIME";
      break;
    case Types.TIMESTAMP:
      name = "com.ralnoro.hdmd.Types.TIMESTAMP";
      break;
    case Types.BINARY:
      name = "com.ralnoro.hdmd.Types.BINARY";
      break;
    case Types.VARBINARY:
      name = "com.ralnoro.hdmd.Types.VARBINARY";
      break;
    case Types.LONGVARBINARY:
      name = "com.ralnoro.hdmd.Types.LONGVARBINARY";
      break;
    case Types.NULL:
      name = "com.ralnoro.hdmd.Types.NULL";
      break;
    case Types.OTHER:
      name = "com.ralnoro.hdmd.Types.OTHER";
      break;
    case Types.JAVA_OBJECT:
      name = "com.ralnoro.hdmd.Types.JAVA_OBJECT";
      break;
    case Types.DISTINCT:
      name = "com.ralnoro.hdmd.Types.DISTINCT";
      break;
    case Types.STRUCT:
      name = "com.ralnoro.hdmd.Types.STRUCT";
      break;
    case Types.ARRAY:
      name = "com.ralnoro.hdmd.Types.ARRAY";
      break;
    case Types.BLOB:
      name = "com.ralnoro.hdmd.Types.BLOB";
      break;
    case Types.CLOB:
      name = "com.ralnoro.hdmd.Types.CLOB";
      break;
    case Types.REF:
      name = "com.ralnoro.hdmd.Types.REF";
      break;
    case Types.DATALINK:
      name = "com.ralnoro.hdmd.Types.DATALINK";
      break;
    case Types.BOOLEAN:
      name = "com.ralnoro.hdmd.Types.BOOLEAN";
      break;
    case Types.BIGINT:
      name = "com.ralnoro.hdmd.Types.BIGINT";
      break;
    case Types.BIT:
      name = "com.ralnoro.hdmd.Types.BIT";
      break;
    case Types.TINYINT:
      name = "com.ralnoro.hdmd.Types.TINYINT";
      break;
    }

    return name;
  }
  
  /**
   * Compress the input string by removing any spaces. The result is upper-cased.
   * 
   * @param value
   *          the input string
   * 
   * @return the compressed string
   */
  public static String compressString(String value)
  {
    // This compacts the array in place. cur never passes nex, so a write never overwrites a
    // character not yet read. For example, " a b " becomes "AB". Only the plain space is removed;
    // tabs and other whitespace are kept.
    int cur = 0;
    int nex = 0;

    // toUpperCase with no locale uses the JVM default locale. A null value throws here.
    char[] chars = value.toUpperCase().toCharArray();

    while (nex < chars.length) {
      if (chars[nex] == ' ')
        nex++;
      else
        chars[cur++] = chars[nex++];
    }

    return new String(chars, 0, cur);
  }
  
  /**
   * Helper function to interpret a boolean config parameter value.
   * 
   * @param sValue
   *          the configuration string value
   * @param defaultValue
   *          the default value
   * 
   * @return the evaluated boolean property
   */
  public static boolean evaluateBooleanProperty(String sValue, boolean defaultValue) {
    // Any non-empty value other than "true", in any case, gives false rather than the default. For
    // example, "yes" gives false, while null or "" gives defaultValue.
    boolean returnedValue = false;
        
    if ((sValue != null) && !sValue.equals("")) {
      if (sValue.toUpperCase().equals("TRUE")) {
        returnedValue = true;
      }
    } else {
      returnedValue = defaultValue;
    }
    return returnedValue;
  }

  /**
   * Helper function to interpret an integer config parameter value.
   * 
   * @param sValue
   *          the configuration string value
   * @param defaultValue
   *          the default value
   * 
   * @return the evaluated integer property
   */
  public static int evaluateIntegerProperty(String sValue, int defaultValue) {
    int value = defaultValue;
    
    // A null, non-numeric or out-of-range value falls back to defaultValue. Surrounding whitespace
    // also does, because Integer.valueOf does not trim.
    try {
      value = Integer.valueOf(sValue);
    } catch (Exception e) {
      value = defaultValue;
    }
    
    return value;
  }

  /**
   * Helper function to interpret a string config parameter value.
   * 
   * @param sValue
   *          the configuration string value
   * @param defaultValue
   *          the default value
   * 
   * @return the evaluated string property
   */
  public static String evaluateStringProperty(String sValue, String defaultValue) {
    // A whitespace-only string counts as set and is returned as it is.
    if ((sValue != null) && !sValue.equals("")) {
      return sValue;
    }
    return defaultValue;
  }
  
  /**
   * Extracts int array values from a Vector of Integer values.
   * 
   * @param vector
   *          the vector from which to extract values
   * 
   * @return the int array
   */
  public static int[] extractIntArrayFromIntegerVector(Vector<Integer> vector) {
    // First convert the Vector into an Integer array;
    // Then convert the Integer array into an int array.
    Integer[] values = new Integer[vector.size()];

    vector.toArray(values);

    // A null element in the vector throws when it is unboxed.
    int[] result = new int[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = values[i];

    return result;
  }
  
  /**
   * Escapes a character by doubling every occurrence of it.
   * 
   * @param value
   *          the input string
   * @param theChar
   *          the character to escape
   * 
   * @return the escaped string
   */
  public static String escapeStringValue(String value, char theChar) {
    char[] chars = value.toCharArray();
    int count = 0;
    
    // Occurrences are counted first so the new array is sized exactly. For example, "it's"
    // escaping '\'' needs 4 + 1 = 5 chars and gives "it''s". With no occurrence, the same String
    // instance is returned.
    for (int i = 0; i < chars.length; i++)
      if (chars[i] == theChar)
        count++;
    
    if (count > 0) {
      char[] newChars = new char[chars.length + count];
      int j = 0;
      for (int i = 0; i < chars.length; i++)  {
        if (chars[i] == theChar)
          newChars[j++] = chars[i];
        newChars[j++] = chars[i];
      }
      
      value = new String(newChars);
    }
    
    return value;
  }
  
  /**
   * Gets metadata from the metadata file.
   * 
   * @param hdfsConf
   *          the Hadoop configuration
   * 
   * @param metadataFileName
   *          the metadata file name
   * 
   * @return the metadata read from the file
   */
  public static MetadataInfo getMetadataFromFile(Configuration hdfsConf, String metadataFileName) {
    MetadataInfo metadataInfo = null;
    
    // This method never returns null. An empty name, a parse failure and a null result all raise a
    // RuntimeException carrying a localised message.
    if ((metadataFileName != null) && (metadataFileName.length() > 0)) {
      FileInfo fileInfo = new FileInfo();
      fileInfo.setFileLocation(metadataFileName);

      FileMetadata fileMeta = new FileMetadata();
      try {
        metadataInfo = fileMeta.getMetadata(fileInfo, hdfsConf);
      } catch(MetadataException e) {
        String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(hdfsConf).getString("metadata.read.failed.fmt.txt"), metadataFileName);
        throw new RuntimeException(msgDetail);
      }
      if (metadataInfo == null) {
        String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(hdfsConf).getString("metadata.read.failed.fmt.txt"), metadataFileName);
        throw new RuntimeException(msgDetail);
      }
    } else {
      String msgDetail = MapperUtil.getResourceBundle(hdfsConf).getString("communication.output.metadata.file.name.error.txt");
      throw new RuntimeException(msgDetail);
    }
    
    return metadataInfo;
  }

  /**
   * Gets the metadata information from the HDMD header of the Sequence File.
   * 
   * @param fileName The name of the HDMD Sequence File
   * 
   * @param config The Hadoop configuration
   * 
   * @return the table metadata
   */
  @SuppressWarnings("deprecation")
  public static MetadataInfo getSequenceFileMetadata(Configuration config, String fileName) throws IOException {
    MetadataInfo metadataInfo = null;

    SequenceFile.Reader reader = null;
    Path filePath = new Path(fileName);

    // FileSystem.get returns a shared cached instance, so only the reader is closed here and the
    // file system is left open.
    FileSystem fs = FileSystem.get(config);
    try {
      reader = new SequenceFile.Reader(fs, filePath, config);   
      metadataInfo = getSequenceFileMetadata(reader, config);
    } finally {
      if (reader != null)
        reader.close();
    }

    return metadataInfo;
  } 
  
  /**
   * Gets the metadata information from the HDMD header of the Sequence File.
   * 
   * @param reader
   *          the Hadoop SequenceFile Reader object.
   * 
   * @param config
   *          the Hadoop Configuration object.
   * 
   * @return the metadata read from the SequenceFile header
   */
  public static MetadataInfo getSequenceFileMetadata(SequenceFile.Reader reader, Configuration config) {
    // The caller owns the reader; it is neither closed nor repositioned here.
    MetadataInfo metadataInfo = null;

    // Get HDMD information from the Sequence Header
    SequenceFile.Metadata metaObj = reader.getMetadata();
    Text hdmd = metaObj.get(new Text("HDMD"));

    byte[] hdmdBytes = hdmd.getBytes();
    
    try {
      FileMetadata fileMeta = new FileMetadata();
      metadataInfo = fileMeta.getMetadata(hdmdBytes, config, false);
      // The raw HDMD header bytes are kept alongside the parsed metadata.
      metadataInfo.setHdmdBytes(hdmdBytes);
    } catch(MetadataException e) {
      String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(config).getString("metadata.read.failed.fmt.txt"), "HDMD from Sequence File Header");
      throw new RuntimeException(msgDetail);
    }
    
    return metadataInfo;
  }
  
  /**
   * Prints hex string buffer.
   * 
   * @param bytes
   *          - the byte[] to print
   */
  public static void printHexaString(byte[] bytes) {
    logger.debug("Number of bytes: " + bytes.length);

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      // Each byte becomes two uppercase hex digits and a space, so 10 gives "0A " and -1 gives "FF
      // ". The string is built even when debug logging is off.
      sb.append(String.format("%02X ", bytes[i]));     
    }
    logger.debug(sb.toString());
  }
  
  /**
   * Reads data from file and returns it as a ByteBuffer.
   * 
   * @param fileName
   *          name of file to put into buffer
   * @param jobConf
   *          the Hadoop Job Configuration
   * 
   * @return a direct byte buffer containing data from file
   * @throws IOException
   * 
   */
  public static ByteBuffer readFileIntoDirectBuffer(String fileName,
      JobConf jobConf) throws IOException {
    FSDataInputStream is = null;
    byte[] bytes = null;
    ByteBuffer buffer = null;

    try {
      Path filePath = new Path(fileName);
      FileSystem fs = FileSystem.get(jobConf);
      is = fs.open(filePath);

      // Get the size of the file
      long fileSize = fs.getFileStatus(filePath).getLen();

      // Create the byte array to hold the data
      bytes = new byte[(int) fileSize];

      buffer = ByteBuffer.allocateDirect((int) fileSize);

      // Read in file data; a file shorter than its length throws EOFException
      is.readFully(bytes);
    } finally {
      if (is != null)
        is.close();
    }

    // The copy into the direct buffer happens after the stream is closed. The buffer is returned
    // with its position at the end of the data, so a reader must flip or rewind it before reading.
    buffer.put(bytes, 0, bytes.length);

    return buffer;
  }
  
  /**
   * Reads data from a file and returns it as a byte Array.
   * 
   * @param fileName
   *          name of file to put into buffer
   * @param jobConf
   *          the Hadoop Job Configuration
   * 
   * @return a byte[] containing data from file
   * @throws IOException
   * 
   */
  public static byte[] readFileIntoArray(String fileName, JobConf jobConf) throws IOException {
    FSDataInputStream is = null;
    byte[] bytes = null;

    try {
      Path filePath = new Path(fileName);
      FileSystem fs = FileSystem.get(jobConf);
      is = fs.open(filePath);

      // Get the size of the file
      long fileSize = fs.getFileStatus(filePath).getLen();

      // Create the byte array to hold the data
      bytes = new byte[(int) fileSize];

      // Read in file data; a file shorter than its length throws EOFException
      is.readFully(bytes);
    } finally {
      if (is != null)
        is.close();
    }

    return bytes;
  }
  
  
  /**
   * Reads data from file and returns it as a NativeBuffer.
   * 
   * @param fileName
   *          name of file to put into buffer
   * @param jobConf
   *          the Hadoop Job Configuration
   * 
   * @return a TKNativeBuffer containing data from file
   * @throws IOException
   * 
   */
  public static NativeBuffer readFileIntoTKNativeBuffer(String fileName, JobConf jobConf) throws IOException {
    FSDataInputStream inStream = null;
    NativeBuffer nativeBuffer = null;
    int oneByte = 0;

    try {
      Path filePath = new Path(fileName);
      FileSystem fs = FileSystem.get(jobConf);
      inStream = fs.open(filePath);

      // Get the size of the file in bytes
      long fileSize = fs.getFileStatus(filePath).getLen();

      nativeBuffer = NativeBuffer.allocateTKNative(0, fileSize);

      // Read in file data
      while ((oneByte = inStream.read()) != -1) {
        nativeBuffer.set((byte)oneByte);
      }
    } finally {
      if (inStream != null)
        inStream.close();
    }

    return nativeBuffer;
  }
  
  /**
   * Gets a direct ByteBuffer from file.
   * 
   * @param fileName
   *          name of file to get data from
   * 
   * @return ByteBuffer containing a copy of the bytes from the file
   * 
   * @throws IOException
   */
  public static ByteBuffer getDirectByteBufferFromFile(String fileName) throws IOException {
    FileInputStream fileInStream = new FileInputStream(fileName);
    FileChannel fileChannel = fileInStream.getChannel();

    long size = fileChannel.size();
    ByteBuffer buffer = ByteBuffer.allocateDirect((int) size);
    fileChannel.read(buffer);
    // rewind returns the position to 0 so the caller reads from the first byte. This reads the
    // local file system, not HDFS.
    buffer.rewind();
    fileChannel.close();
    fileInStream.close();
    return buffer;
  }
  
  /**
   * Read the bytes from the named file.
   * 
   * @param fileName - the name of the file
   * 
   * @return the binary file
   * 
   * @throws IOException
   */
  public static byte[] getFileBytes(String fileName) throws IOException {
    File file = null;
    FileInputStream fis = null;
    byte[] bytes = null;
    try {
      // This reads from the local file system, not through the Hadoop FileSystem.
      file = new File(fileName);
      fis = new FileInputStream(file);
      int length = fis.available();
      bytes = new byte[length];
      fis.read(bytes);
    } finally {
      if (fis != null)
        fis.close();
    }
    
    return bytes;
  }
  
  /**
   * Each Hadoop map or reduce task has an associated taskPartition (starting at 0).
   * This method determines the taskPartition and if the mapper or reducer and returns the value
   * as a formatted string.
   * 
   * @param jobConf
   *          the Job Configuration
   * 
   * @return formatted string with task type and partition
   */
  public static String getTaskTypePartition(JobConf jobConf) {
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMinimumIntegerDigits(5);
    numberFormat.setGroupingUsed(false);
    
    int partitionNum = jobConf.getInt("mapreduce.task.partition", 0);
    String partition = numberFormat.format(partitionNum);

    // A missing partition counts as 0 and a missing task flag counts as a map task. The partition
    // is zero-padded to at least five digits with no grouping, so map partition 3 gives "M00003".
    // Partition 123456 gives "M123456" because five is a minimum, not a width.
    String taskType = jobConf.getBoolean("mapreduce.task.ismap", true)
        ? "M"
        : "R";

    return taskType + partition;
  }
  
  /**
   * Creates a Hadoop Configuration object.
   * 
   * @param configFolder
   *          Absolute path of the location of config files.
   * 
   * @return The configuration
   */
  public static Configuration createJobConfiguration(String configFolder) {
    Configuration config = new Configuration();
    String[] _CONFIG_SITES = { "core-site.xml", "hdfs-site.xml",
        "mapred-site.xml", "yarn-site.xml", "hive-site.xml", "hbase-site.xml", "sasep-site.xml" };

    // Resources are added in list order, and for non-final properties Hadoop lets later resources
    // override earlier ones, so sasep-site.xml takes precedence.
    for (int i = 0; i < _CONFIG_SITES.length; i++) {
      config.addResource(new Path(configFolder + Constants.JVM_FILE_SEPARATOR
          + _CONFIG_SITES[i]));
    }

    return config;
  }

  /**
   * This method is used to load all configuration related to HADOOP clusters from a given
   * location.
   * 
   * @param config
   *          Configuration object (created same as done in an InputFormat).
   * 
   * @param configFolder
   *          Absolute path of the location of config files.
   */
  public static void loadIntoConfiguration(Configuration config, String configFolder) {
    loadIntoConfiguration(config, configFolder, null);
  }

  /**
   * This method is used to load a specified set of configuration related to HADOOP clusters from a given
   * location.
   * 
   * @param config
   *          Configuration object (created same as done in an InputFormat).
   * 
   * @param configFolder
   *          Absolute path of the location of config files.
   * 
   * @param _CONFIG_SITES The list of configuration files to read.
   */
  public static void loadIntoConfiguration(Configuration config, String configFolder, String[] _CONFIG_SITES) {
    // A null list means the full default set of site files, in the same override order as
    // createJobConfiguration.
    if (_CONFIG_SITES == null)
      _CONFIG_SITES = new String[] { "core-site.xml", "hdfs-site.xml",
        "mapred-site.xml", "yarn-site.xml", "hive-site.xml", "hbase-site.xml", "sasep-site.xml" };

    for (int i = 0; i < _CONFIG_SITES.length; i++) {
      config.addResource(new Path(configFolder + Constants.JVM_FILE_SEPARATOR
          + _CONFIG_SITES[i]));
    }
  }

  /**
   * This method will read the specified configuration files from the classpath and load them into the
   * Configuration object.
   * 
   * @param config The Hadoop Configuration object
   * 
   * @param _CONFIG_SITES A list of Hadoop configuration files that are read from the Classpath and added to the Configuration.
   * 
   * @throws IOException
   */
  @SuppressWarnings("deprecation")
  public static void loadIntoConfiguration(Configuration config, String[] _CONFIG_SITES) throws IOException {
    if (_CONFIG_SITES == null)
      _CONFIG_SITES = new String[] { "core-site.xml", "hdfs-site.xml",
        "mapred-site.xml", "yarn-site.xml", "hive-site.xml", "hbase-site.xml", "sasep-site.xml" };

    // Retrieve resource from current or default Class Loader
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // The thread context class loader is tried first, with the loader of this class as the
    // fallback when it is null.
    if (classLoader == null) {
      classLoader = UtilityFunctions.class.getClassLoader();
    }

    // Loop through all the configuration files and add them to Configuration
    for (int i = 0; i < _CONFIG_SITES.length; i++) {
      // retrieve url to .xml configuration file from the classpath
      URL url = classLoader.getResource(_CONFIG_SITES[i]);
      // Files not found on the classpath are skipped without error.
      if (url != null)
        config.addResource(new Path(url.getPath()));
    }
  }

  /**
   * This method will read the specified configuration file from the classpath and load it into the
   * Configuration object.
   * 
   * @param config The Hadoop Configuration object
   * 
   * @param configFile The Hadoop configuration file that will read from the Classpath and added to the Configuration.
   * 
   * @return True if the configFile is loaded; otherwise, false to indicate it is not found.
   */
  @SuppressWarnings("deprecation")
  public static boolean loadIntoConfigurationFromClasspath(Configuration config, String configFile) {
   boolean foundFile = false;

    // Retrieve resource from current or default Class Loader
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = UtilityFunctions.class.getClassLoader();
    }
 
    URL url = classLoader.getResource(configFile);
    // Returning false lets the caller tell whether the file was found; a missing file leaves
    // config unchanged.
    if (url != null) {
      config.addResource(new Path(url.getPath()));
      foundFile = true;
    }

    return foundFile;
  }
  
  
  /**
   * This method will read the sasep-site.xml configuration file from the classpath and load it into the
   * Configuration object.
   * 
   * @param config The Hadoop Configuration object
   * 
   * @throws IOException
   */
  public static void loadSasepSiteXmlIntoConfiguration(Configuration config) throws IOException {
    String[] _CONFIG_SITES = { "sasep-site.xml" };

    // Retrieve resource from current or default Class Loader
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = UtilityFunctions.class.getClassLoader();
    }

    // Loop through all the configuration files and add them to Configuration
    for (int i = 0; i < _CONFIG_SITES.length; i++) {
      // retrieve contents of the sasep-site.xml configuration file
      InputStream stream = classLoader.getResourceAsStream(_CONFIG_SITES[i]);
      // A file not found on the classpath is skipped. Configuration parses the stream lazily:
      // size() reads it before it is closed.
      if (stream != null) {
        config.addResource(stream);
        config.size();
        stream.close();
      }
    }
  }

  /**
   * Gets the process ID of the Java process by asking a bash shell for its parent process ID.
   * 
   * @return the process ID of the Java virtual machine
   * 
   * @throws IOException
   */
  public static int getProcessPID() throws IOException {
    int pid = 0;

    int length = 0;
    byte[] buffer = new byte[100];

    // $PPID inside the spawned bash is the JVM that started it. -n drops the trailing newline so
    // the output parses directly as an int. This needs bash on the PATH.
    String[] command = { "bash", "-c", "echo -n $PPID" };
    Process process = Runtime.getRuntime().exec(command);
    length = process.getInputStream().read(buffer);

    pid = Integer.parseInt(new String(buffer, 0, length));
    logger.info("Java process PID = " + pid);

    // The shell is destroyed after its output is read.
    process.destroy();

    return pid;
  }
  
  /**
   * Gets the SAS Embedded Process Major Version 
   * @param config
   *          The Hadoop configuration settings
   * 
   * @return The EP Major Version number
   */
  public static int getVersionMajor(Configuration config) {
    return config.getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(), 0);    
  }

  /**
   * Gets the SAS Embedded Process Minor Version 
   * @param config
   *          The Hadoop configuration settings
   * 
   * @return The EP Minor Version number
   */
  public static int getVersionMinor(Configuration config) {
    return config.getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(), 0);    
  }
  
  /**
   * Gets the SAS Embedded Process Version Delta 
   * @param config
   *          The Hadoop configuration settings
   * 
   * @return The EP Version Delta number
   */
  public static int getVersionDelta(Configuration config) {
    return config.getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(), 0);    
  }
  
  /**
   * Gets the SAS Embedded Process Version 
   * @param config
   *          The Hadoop configuration settings
   * 
   * @return The EP version number
   */
  public static int getEPVersion(Configuration config) {
    // The version is packed as decimal digits, major*100 + minor*10 + delta, so major 1, minor 4,
    // delta 2 gives 142. It stays unambiguous only while minor and delta are each 0 to 9. Any part
    // missing from the configuration counts as 0.
    return 10 * (10 * getVersionMajor(config) + getVersionMinor(config)) + getVersionDelta(config);    
  }
}
