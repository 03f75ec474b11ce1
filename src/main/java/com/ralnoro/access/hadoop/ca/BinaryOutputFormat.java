package com.ralnoro.access.hadoop.ca;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

/*
 * Output format that writes Code Accelerator key value pairs as raw bytes.
 */
public class BinaryOutputFormat<K, V extends BinaryComparable> extends FileOutputFormat<K, V> {

  /**
   * Writes key and value as raw bytes, similar to TextOutputFormat, except
   * 1. Tab Character is used to separate key and value
   * 2. No end of record delimiter is written
   * 3. Only the UTF-8 character set is used for non-Text keys, with no option of changing character sets
   *
   *  A null or NullWritable key is not written, and neither is the separator in that case.
   *  A null value is not written, and neither is the separator in that case.
   *
   * @param <K1> Key Type
   * @param <V1> Value Type
   */
  public static class BinaryRecordWriter<K1, V1 extends BinaryComparable>
    implements RecordWriter<K1, V1> {

    private final FSDataOutputStream fileOut;

    private final static String utf8 = "UTF-8";
    private final byte[] keyValueSeparator;

    public BinaryRecordWriter(FSDataOutputStream out) throws UnsupportedEncodingException {
      this.fileOut = out;
      this.keyValueSeparator = "\t".getBytes(utf8);
    }

    public void close(Reporter reporter) throws IOException {
      fileOut.close();
    }

    public void write(K1 key, V1 value) throws IOException {
      // A NullWritable key counts as absent, the same as null, so it writes no bytes and no
      // separator.
      boolean nullKey = key == null || key instanceof NullWritable;
      boolean nullValue = value == null;

      // if no key and no value to output then return (don't output the separator in this case)
      if(nullKey && nullValue)return;

      // first write the key
      if (!nullKey) {
        writeObject(key);
      }

      // The tab goes out only between a key and a value. A key alone or a value alone is written
      // bare, and since there is no record delimiter, consecutive records run together in the
      // file.
      if(!nullKey && !nullValue){
        fileOut.write(keyValueSeparator);
      }

      if (!nullValue) {
        byte[] bytes = value.getBytes();
        // Only the first getLength() bytes of the backing array are valid, so the write is bounded
        // by the length, not the array size.
        int length = value.getLength();
        fileOut.write(bytes, 0, length);
      }

    }

    /**
     * Text keys are copied as their raw bytes. Any other key is written as the UTF-8 encoding of
     * its toString().
     */
    private void writeObject(Object o) throws IOException {
      if (o instanceof Text) {
        Text to = (Text) o;
        fileOut.write(to.getBytes(), 0, to.getLength());
      } else {
        fileOut.write(o.toString().getBytes(utf8));
      }
    }

  }

  public RecordWriter<K, V> getRecordWriter(FileSystem fs, JobConf job,
      String name, Progressable progress) throws IOException {
    // The file goes to this task's output path for the given name under the job output directory.
    Path outputPath = FileOutputFormat.getTaskOutputPath(job, name);
    FSDataOutputStream fileOut = fs.create(outputPath,
        progress);

    return new BinaryRecordWriter<K, V>(fileOut);
  }
}
