package com.ralnoro.access.hadoop.ep.metadata;

import org.apache.log4j.Logger;

/**
 * Class to hold meta data information.
 */
public class MetadataInfo {

   private static Logger logger = Logger.getLogger(MetadataInfo.class);
   private ColumnMetadataInfo[] columns;
   private char fieldSeperator;
   private char textQualifier;
   private int recordLength = -1;
   private int cei;
   private int headerLines = 0;

   private String bigendian;
   private String inputDir;
   private String outputDir;
   private String outputMetaDir;
   private String returnCode;
   private String mrTempDir;
   private String numTasks;
   private String managedData;
   private String keysep;
   private String keylen;
   private String recordFormat;

   private String encoding;
   private String userInputFormat;
   private String epInputFormat;
   private String epOutputFormat;
   private String recordTag;
   private String endOfLineControl;
   private String fileType = "DELIMITED";
   private String userOutputFormat;
   private String userOutputValueClass;
   private byte[] hdmdBytes;

   private String whereExpression;
   private String tableName;
   private String schemaName;
   private String databaseName;
   private String expectFile;
   private String dataHost;

   /**
    * The default string key for the metadata descriptor.
    */
   public static final String METADATA_HDMD_KEY = "HDMD";

   /**
    * Get the hdmd bytes
    * @return byte[]
    */
   public byte[] getHdmdBytes() {
      return hdmdBytes;
   }

   /**
    * Set the hdmd bytes 
    * @param hdmdBytes
    */
   public void setHdmdBytes(byte[] hdmdBytes) {
      this.hdmdBytes = hdmdBytes;
   }


   /**
    * Get the ColumnMetadataInfo array.
    * @return ColumnMetaDataInfo[]
    */
   public ColumnMetadataInfo[] getColumns() {
      return columns;
   }

   /**
    * Set the ColumnMetadataInfo array.
    * @param columns
    */
   public void setColumns(ColumnMetadataInfo[] columns) {
      this.columns = columns;
   }

   /**
    * Get the record format
    * @return String
    */
   public String getRecordFormat() {
      return recordFormat;
   }

   /**
    * Set the record format
    * @param recordFormat
    */
   public void setRecordFormat(String recordFormat) {
      this.recordFormat = recordFormat;
   }

   /**
    * Get the record length
    * @return int
    */
   public int getRecordLength() {
      return recordLength;
   }


   /**
    * 
    * @return An estimate of how long an output record will be.  That is, how long a single row will be after it is transposed to 
    * output format (in the case of DELIMITED format the output row lengths will be different than the
    * input row length)
    */
   public int getEstimatedRecordLength() {
      if (fileType.equalsIgnoreCase("BINARY") || fileType.equalsIgnoreCase("FIXED")) {
         return recordLength;
      }
      else {
         int type = 0;
         int byteLen = 0;

         for (int i = 0; i < columns.length; i++) {
            type = columns[i].getDataType();
            switch (type) {
               case java.sql.Types.TINYINT:
               case java.sql.Types.SMALLINT:
                  byteLen += 4;
                  break;
               case java.sql.Types.BIGINT:
               case java.sql.Types.INTEGER:
               case java.sql.Types.REAL:
               case java.sql.Types.DOUBLE:
                  byteLen += 19;
                  break;
               case java.sql.Types.CHAR:
               case java.sql.Types.VARCHAR:
                  byteLen += Math.max(columns[i].getByteLength(), columns[i].getCharLength());
                  break;
               case java.sql.Types.DATE:
                  byteLen += 6;
                  break;
               case java.sql.Types.TIME:
                  byteLen += 6;
                  break;
               case java.sql.Types.TIMESTAMP:
                  byteLen += 16;
                  break;
            }
         }
         return Math.max(byteLen, recordLength);
      }
   }

   /**
    * Set the record length.
    * @param recordLength
    */
   public void setRecordLength(int recordLength) {
      this.recordLength = recordLength;
   }

   /**
    * Get the field seperator.
    * @return char
    */
   public char getFieldSeperatorChar() {
      return fieldSeperator;
   }

   /**
    * Get the field seperator as a String.
    * @return String
    */
   public String getFieldSeperator() {

      String fieldSepString = null;
      if (fieldSeperator != '\u0000') {
         fieldSepString = Character.toString(fieldSeperator);
      }

      return fieldSepString;
   }

   /**
    * Set the field seperator
    * @param value
    */
   public void setFieldSeperator(String value) {

      char[] charValue = value.toCharArray();


      if (charValue != null && charValue.length > 0) {
         fieldSeperator = charValue[0];
      }
      else {
         fieldSeperator = '\u0000';
      }
   }

   /**
    * Set the field seperator.
    * @param fieldSeperator
    */
   public void setFieldSeperator(char fieldSeperator) {
      this.fieldSeperator = fieldSeperator;
   }

   /**
    * Set the field separator from the character code given in the control attribute, e.g. "9" for TAB.
    * @param value
    */
   public void setFieldSeperatorControlAttr(String value) {

      char[] charValue = value.toCharArray();

      if (charValue != null && charValue.length > 0) {
         fieldSeperator = (char) Integer.parseInt(value.trim());
      }
      else {
         fieldSeperator = '\u0000';
         logger.error("An Invalid field separator control attribute has been specified in the HDMD file.");
      }
   }

   /**
    * Get the text qualifier.
    * @return char
    */
   public char getTextQualifierChar() {
      return textQualifier;
   }

   /**
    * Get the text qualifier as a String.
    * @return String
    */
   public String getTextQualifier() {

      String textQualString = null;
      if (textQualifier != '\u0000') {
         textQualString = Character.toString(textQualifier);
      }

      return textQualString;
   }

   /**
    * Set the text qualifier
    * @param value
    */
   public void setTextQualifier(String value) {

      char[] charValue = value.toCharArray();

      if (charValue != null && charValue.length > 0) {
         textQualifier = charValue[0];
      }
      else {
         textQualifier = '\u0000';
      }
   }

   /**
    * Set the textQualifier.
    * @param textQualifier
    */
   public void setTextQualifier(char textQualifier) {
      this.textQualifier = textQualifier;
   }

   /**
    * Set the text qualifier from the character code given in the control attribute, e.g. "34" for '"'.
    * @param value
    */
   public void setTextQualifierControlAttr(String value) {


      char[] charValue = value.toCharArray();

      if (charValue != null && charValue.length > 0) {
         textQualifier = (char) Integer.parseInt(value.trim());
      }
      else {
         textQualifier = '\u0000';
         logger.error("An Invalid text qualifier control attribute has been specified in the HDMD file.");
      }
   }

   /**
    * Get the CEI
    * @return int
    */
   public int getCEI() {
      return cei;
   }

   /**
    * Set the CEI
    * @param cei
    */
   public void setCEI(int cei) {
      this.cei = cei;
   }


   /**
    * Get the encoding
    * @return String
    */
   public String getEncoding() {
      return encoding;
   }

   /**
    * Set the encoding value.
    * @param encoding
    */
   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   /**
    * Get the number of header lines.
    * @return int
    */
   public int getHeaderLines() {
      return headerLines;
   }

   /**
    * Set the number of header lines.
    * @param headerLines
    */
   public void setHeaderLines(int headerLines) {
      this.headerLines = headerLines;
   }

   /**
    * Get the user input format.
    * @return String
    */
   public String getUserInputFormat() {
      return userInputFormat;
   }

   /**
    * Set the user input format.
    * @param userInputFormat
    */
   public void setUserInputFormat(String userInputFormat) {
      this.userInputFormat = userInputFormat;
   }

   /**
    * Get the user output format.
    * @return String
    */
   public String getUserOutputFormat() {
      return userOutputFormat;
   }

   /**
    * Set the user output format.
    * @param userOutputFormat
    */
   public void setUserOutputFormat(String userOutputFormat) {
      this.userOutputFormat = userOutputFormat;
   }

   /**
    * Get the record tag
    * @return String
    */
   public String getRecordTag() {
      return recordTag;
   }

   /**
    * Set the record tag.
    *  @param recordTag
    */
   public void setRecordTag(String recordTag) {
      this.recordTag = recordTag;
   }

   /**
    * Get the end of line control
    * @return String
    */
   public String getEndOfLineControl() {
      return endOfLineControl;
   }

   /**
    * Set the end of line control attribute.
    * @param endOfLineControl
    */
   public void setEndOfLineControl(String endOfLineControl) {
      this.endOfLineControl = endOfLineControl;
   }

   /**
    * Get the file type
    * @return String
    */
   public String getFileType() {
      return fileType;
   }

   /**
    * Set the file type.
    * @param fileType
    */
   public void setFileType(String fileType) {
      this.fileType = fileType;
   }

   /**
    * Get the user output value class.
    * @return String
    */
   public String getUserOutputValueClass() {
      return userOutputValueClass;
   }

   /**
    * Set the user output value class.
    * @param userOutputValueClass
    */
   public void setUserOutputValueClass(String userOutputValueClass) {
      this.userOutputValueClass = userOutputValueClass;
   }

   /**
    * Get the EP output format.
    * @return String
    */
   public String getEpOutputFormat() {
      return epOutputFormat;
   }

   /**
    * Set the EP output format
    * @param epOutputFormat
    */
   public void setEpOutputFormat(String epOutputFormat) {
      this.epOutputFormat = epOutputFormat;
   }

   /**
    * Get the input format required by SAS EP.
    * @return String
    */
   public String getEpInputFormat() {
      return epInputFormat;
   }

   /**
    * Set the EP input format.
    * @param epInputFormat
    */
   public void setEpInputFormat(String epInputFormat) {
      this.epInputFormat = epInputFormat;
   }

   /**
    * Byte order.
    * @return String
    */
   public String getBigendian() {
      return bigendian;
   }

   /**
    * Set the Byte order.
    * @param bigendian
    */
   public void setBigendian(String bigendian) {
      this.bigendian = bigendian;
   }

   /**
    * Get the input dir.
    * @return String
    */
   public String getInputDir() {
      return inputDir;
   }

   /**
    * Set the input dir.
    * @param inputDir
    */
   public void setInputDir(String inputDir) {
      this.inputDir = inputDir;
   }

   /**
    * Get the output dir.
    * @return String
    */
   public String getOutputDir() {
      return outputDir;
   }

   /**
    * Set the output dir.
    * @param outputDir
    */
   public void setOutputDir(String outputDir) {
      this.outputDir = outputDir;
   }

   /**
    * Get the output meta dir.
    * @return String
    */
   public String getOutputMetaDir() {
      return outputMetaDir;
   }

   /**
    * Set the output meta dir.
    * @param outputMetaDir
    */
   public void setOutputMetaDir(String outputMetaDir) {
      this.outputMetaDir = outputMetaDir;
   }

   /**
    * Get the return code
    * @return String
    */
   public String getReturnCode() {
      return returnCode;
   }

   /**
    * Set the return code.
    * @param returnCode
    */
   public void setReturnCode(String returnCode) {
      this.returnCode = returnCode;
   }

   /**
    * Get the mapreduce temp dir.
    * @return String
    */
   public String getMrTempDir() {
      return mrTempDir;
   }

   /**
    * Set the Mapreduce temp dir.
    * @param mrTempDir
    */
   public void setMrTempDir(String mrTempDir) {
      this.mrTempDir = mrTempDir;
   }

   /**
    * Get the number of tasks.
    * @return String
    */
   public String getNumTasks() {
      return numTasks;
   }

   /**
    * Set the numTasks.
    * @param numTasks
    */
   public void setNumTasks(String numTasks) {
      this.numTasks = numTasks;
   }

   /**
    * Get the managed data attribute.
    * @return String
    */
   public String getManagedData() {
      return managedData;
   }

   /**
    * Set the managed data control attribute.
    * @param managedData
    */
   public void setManagedData(String managedData) {
      this.managedData = managedData;
   }

   /**
    * Get the key seperator.
    * @return String
    */
   public String getKeysep() {
      return keysep;
   }

   /**
    * Set the key seperator.
    * @param keysep
    */
   public void setKeysep(String keysep) {
      this.keysep = keysep;
   }

   /**
    * Get the key length.
    * @return String
    */
   public String getKeylen() {
      return keylen;
   }

   /**
    * Set the key length.
    * @param keylen
    */
   public void setKeylen(String keylen) {
      this.keylen = keylen;
   }

   /**
    * Get the where expression.
    * @return String
    */
   public String getWhereExpression() {
      return whereExpression;
   }

   /**
    * Set the where expression.
    * @param whereExpression
    */
   public void setWhereExpression(String whereExpression) {
      this.whereExpression = whereExpression;
   }

   /**
    * Get the table name.
    * @return String
    */
   public String getTableName() {
      return tableName;
   }

   /**
    * Set the table name.
    * @param tableName
    */
   public void setTableName(String tableName) {
      this.tableName = tableName;
   }

   /**
    * Get the schema name.
    * @return String
    */
   public String getSchemaName() {
      return schemaName;
   }

   /**
    * Set the schema name.
    * @param schemaName
    */
   public void setSchemaName(String schemaName) {
      this.schemaName = schemaName;
   }

   /**
    * Get the database name.
    * @return String
    */
   public String getDatabaseName() {
      return databaseName;
   }

   /**
    * Set the database name.
    * @param databaseName
    */
   public void setDatabaseName(String databaseName) {
      this.databaseName = databaseName;
   }

   /**
    * Get the expect file name.
    * @return String
    */
   public String getExpectFile() {
      return expectFile;
   }

   /**
    * Set the expect file name.
    * @param expectFile
    */
   public void setExpectFile(String expectFile) {
      this.expectFile = expectFile;
   }

   /**
    * Get the data host.
    * @return String
    */
   public String getDataHost() {
      return dataHost;
   }

   /**
    * Set the data host.
    * @param dataHost
    */
   public void setDataHost(String dataHost) {
      this.dataHost = dataHost;
   }
}
