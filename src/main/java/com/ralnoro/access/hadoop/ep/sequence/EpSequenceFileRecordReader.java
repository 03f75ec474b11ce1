package com.ralnoro.access.hadoop.ep.sequence;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

/**
 * The Record Reader for Sequence Files.
 *
 * @param <K> Not used, supplied by the Mapper.
 * @param <V> Not used, supplied by the Mapper.
 * @see org.apache.hadoop.io.Text
 * @see org.apache.hadoop.io.DoubleWritable
 * @see org.apache.hadoop.io.FloatWritable
 * @see org.apache.hadoop.io.IntWritable
 * @see org.apache.hadoop.io.LongWritable
 * @see org.apache.hadoop.mapred.RecordReader
 */
@SuppressWarnings("rawtypes")
public class EpSequenceFileRecordReader<K, V> extends EpRecordReader implements RecordReader<K, V> {

   /**
    * The default SequenceFileRecordReader
    */
   private SequenceFileRecordReader<K, V> recordReader = null;
   /**
    * An internal ByteArrayOutputStream used to store all the values in a given Block of records.
    */
   private ByteArrayOutputStream byteStream = null;
   /**
    * Insure a good link to the metadata information.
    */
   private MetadataInfo inputFileMetadata = null;

   /**
    * Constructor for the EpSequenceFileRecordReader
    *
    * @param conf              The Job Configuration passed through to the underlying reader and subclass.
    * @param split             The file split.
    * @param inputMetadataInfo A MetadataInfo class that contains metadata information.
    * @param reporter          The Hadoop Reporter
    * @throws IOException
    */
   public EpSequenceFileRecordReader(Configuration conf, FileSplit split, MetadataInfo inputMetadataInfo, Reporter reporter)
         throws IOException {

      // The base reader is built first; the metadata and the sequence reader are attached after
      // it.
      super(conf, reporter);
      this.inputFileMetadata = inputMetadataInfo;
      recordReader = new SequenceFileRecordReader(conf, split);
      // Starts at 64 KiB and grows as needed; getDataBlock reuses it for every block.
      byteStream = new ByteArrayOutputStream(BUFFER_SIZE);
   }
   
   /**
    * Leaves recordReader, byteStream and inputFileMetadata null, so close, getPos and getDataBlock
    * need the other constructor.
    */
   public EpSequenceFileRecordReader(InputStream in, long offset, long endOffset, int maxLineLength) {
	  super(in, offset, endOffset, maxLineLength);
   }
   
   public EpSequenceFileRecordReader(InputStream in, long offset, long endOffset, Configuration job) throws IOException {
	  super(in, offset, endOffset, job);
   }

   /**
    * @see org.apache.hadoop.mapred.RecordReader#close()
    * @throws IOException
    */
   public void close() throws IOException {

      super.close();
      recordReader.close();
      byteStream.close();
   }

   /**
    * @see org.apache.hadoop.mapred.RecordReader#createKey()
    */
   public K createKey() {
      return recordReader.createKey();
   }

   /**
    * @see org.apache.hadoop.mapred.RecordReader#createValue()
    */
   public V createValue() {
      return recordReader.createValue();
   }

   /**
    * @see org.apache.hadoop.mapred.RecordReader#getPos()
    */
   public long getPos() throws IOException {
      return recordReader.getPos();
   }

   /**
    * @see org.apache.hadoop.mapred.RecordReader#next(Object, Object)
    */
   public synchronized boolean next(K key, V value) throws IOException {
      // The key and value arguments are not filled here; the work goes to processNext with this
      // reader.
      return processNext(this);
   }

   /**
    * @see org.apache.hadoop.mapred.RecordReader#getProgress()
    */
   public float getProgress() throws IOException {
      return recordReader.getProgress();
   }

   /**
    * @see com.ralnoro.access.hadoop.ep.client.EpRecordReader#getDataBlock(int)
    */
   @SuppressWarnings ("unchecked")
   public InputData getDataBlock(int blockSize) throws IOException {

      InputData inputData = new InputData();
      boolean isGood = false;
      int counter = 0;
      // Clears bytes from the previous block while keeping the buffer capacity.
      byteStream.reset();
      ColumnMetadataInfo[] cols = inputFileMetadata.getColumns();

      // Ends after blockSize records or at end of input. A null value is read but not counted.
      // Even with blockSize 0, one record is read.
      do {
         K key = recordReader.createKey();
         V value = recordReader.createValue();
         isGood = recordReader.next(key, value);

         // Records already buffered in this block are still returned along with the end marker.
         if (isGood == false) {
            // end of input
            inputData.setControl(Constants.TKHDP_INPUT_END_OF_DATA);
            break;
         }
         if (null != value) {
            writeRecord(value, cols, byteStream, getJobConf());
            counter++;
         }
      }
      while (counter < blockSize);

      // Counts only the records written; a block cut short by end of input has fewer than
      // blockSize.
      inputData.setNumberOfRecords(counter);
      inputData.setData(byteStream.toByteArray());
      // The length covers all buffered records of this block.
      inputData.setDataLength(inputData.getData().length);
      return inputData;
   }

   /**
    * Writes one record to byteStream and ends it with NEWLINE: a value of the five standard Writable
    * types as a single field, any other value as the results of its get&lt;Column&gt;() methods, one
    * per column, joined by SEPARATOR. The SuperReader's SuperSequenceReader writes its records
    * with it too.
    */
   public static void writeRecord(Object value, ColumnMetadataInfo[] cols, ByteArrayOutputStream byteStream, JobConf jobConf)
         throws IOException {
      Class<?> valueClass = value.getClass();
      ColumnMetadataInfo col = null;
      String colName = null;
      String colType = null;
      String methodName = null;
      Method method = null;
      // The five standard Writable types are written as a single field with no column
      // separators.
      if (isHadoopStandardDataType(value)) {
         readValue(value, byteStream);
      }
      else {
         for (int i = 0; i < cols.length; i++) {
            col = cols[i];
            colName = col.getName();
            colType = col.getType();

            // Builds the getter name from the column name: "price" gives "getPrice" and "x"
            // gives "getX". An empty name throws before the try block.
            methodName = "get" + Character.toUpperCase(colName.charAt(0));
            if (colName.length() > 1) {
               methodName += colName.substring(1);
            }

            try {
               // The getter is looked up again for every column of every record.
               method = valueClass.getMethod(methodName);
               Object obj = method.invoke(value);

               // A type not matched in this chain writes nothing but still gets its
               // separator, which keeps later columns in place.
               if (EpDataTypes.CHAR.equalsIgnoreCase(colType) || EpDataTypes.VARCHAR.equalsIgnoreCase(colType)) {
                  // A getter returning null, or a type other than the one cast here, fails
                  // and is reported as a read error for this column.
                  String strval = (String) obj;
                  byteStream.write(strval.getBytes("UTF-8"), 0, strval.getBytes("UTF-8").length);
               }
               else if (EpDataTypes.DOUBLE.equalsIgnoreCase(colType)) {
                  Double doubleval = (Double) obj;
                  byteStream.write(Double.toString(doubleval).getBytes("UTF-8"), 0, Double.toString(doubleval).getBytes("UTF-8").length);
               }
               else if (EpDataTypes.REAL.equalsIgnoreCase(colType)) {
                  Float floatval = (Float) obj;
                  byteStream.write(Float.toString(floatval).getBytes("UTF-8"), 0, Float.toString(floatval).getBytes("UTF-8").length);
               }
               else if (EpDataTypes.INT.equalsIgnoreCase(colType) || EpDataTypes.TINYINT.equalsIgnoreCase(colType) || EpDataTypes.SMALLINT.equalsIgnoreCase(colType)) {
                  Integer intval = (Integer) obj;
                  byteStream.write(Integer.toString(intval).getBytes("UTF-8"), 0, Integer.toString(intval).getBytes("UTF-8").length);
               }
               else if (EpDataTypes.BIGINT.equalsIgnoreCase(colType)) {
                  BigInteger bigintval = (BigInteger) obj;
                  byteStream.write(bigintval.toString().getBytes("UTF-8"), 0, bigintval.toString().getBytes(("UTF-8")).length);
               }
               else if (EpDataTypes.DATE.equalsIgnoreCase(colType) || EpDataTypes.TIME.equalsIgnoreCase(colType) || EpDataTypes.TIMESTAMP.equalsIgnoreCase(colType)) {
                  // Date, time and timestamp getters must return Long; colType chooses the
                  // string form.
                  Long longval = (Long) obj;
                  String dateStr = UtilityFunctions.getDateString(longval,colType);
                  byteStream.write(dateStr.getBytes("UTF-8"), 0, dateStr.getBytes("UTF-8").length);
               }
            }
            catch (Exception e) {
               // A missing getter, a wrong return type or a null value all become an
               // IOException that names the column.
               e.printStackTrace();
               final String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reader.fake.column.read.error.fmt.txt"), colName);
               throw new IOException(msgDetail);
            }
            // Separators go only between columns. Three columns give two separators, then
            // the newline.
            if (i + 1 < cols.length) {
               byteStream.write(Constants.SEPARATOR, 0, Constants.SEPARATOR.length);
            }
         }
      }

      // Every counted record ends with NEWLINE, including records of the Writable types.
      byteStream.write(Constants.NEWLINE, 0, Constants.NEWLINE.length);
   }

   /**
    * Chore function for determine if this is a specific "writable" data type.
    *
    * @param value Specifies the value to analyze.
    * @return boolean, true is one of the "writable" data types.
    */
   private static boolean isHadoopStandardDataType(Object value) {

      // Any other Writable class takes the per-column getter path.
      if (value instanceof Text || value instanceof DoubleWritable || value instanceof LongWritable || value instanceof FloatWritable || value instanceof IntWritable) {
         return true;
      }
      return false;
   }

   /**
    * Chore function to read a Hadoop Standard Data Type, hence value, and place it in the internal ByteArrayOutputStream.
    *
    * @param value Specifies the value to analyze.
    * @throws UnsupportedEncodingException
    * @see java.io.UnsupportedEncodingException
    */
   private static void readValue(Object value, ByteArrayOutputStream byteStream) throws UnsupportedEncodingException {

      if (value instanceof Text) {
         Text obj = (Text) value;
         // Writes only the valid bytes of the backing array returned by getBytes.
         byteStream.write(obj.getBytes(), 0, obj.getLength());
      }
      else if (value instanceof DoubleWritable) {
         DoubleWritable obj = (DoubleWritable) value;
         double doubleval = obj.get();
         byteStream.write(Double.toString(doubleval).getBytes("UTF-8"), 0, Double.toString(doubleval).getBytes("UTF-8").length);
      }
      else if (value instanceof LongWritable) {
         LongWritable obj = (LongWritable) value;
         long longVal = obj.get();
         byteStream.write(Long.toString(longVal).getBytes("UTF-8"), 0, Long.toString(longVal).getBytes("UTF-8").length);
      }
      else if (value instanceof FloatWritable) {
         FloatWritable obj = (FloatWritable) value;
         float floatval = obj.get();
         byteStream.write(Float.toString(floatval).getBytes("UTF-8"), 0, Float.toString(floatval).getBytes("UTF-8").length);
      }
      else if (value instanceof IntWritable) {
         IntWritable obj = (IntWritable) value;
         int intval = obj.get();
         byteStream.write(Integer.toString(intval).getBytes("UTF-8"), 0, Integer.toString(intval).getBytes("UTF-8").length);
      }
   }
}
