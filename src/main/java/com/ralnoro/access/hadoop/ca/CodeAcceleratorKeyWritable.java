package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.WritableComparator;

/**
 * BytesWritable that represents a composite key.  The leading bytes added as partition columns
 * determine the partition of the key.
 */

public class CodeAcceleratorKeyWritable extends BytesWritable {

  /**
   * Number of leading bytes that belong to partition columns. It is serialized ahead of the bytes
   * so it round-trips through write and readFields.
   */
  private int partitionLength;

  static{
    // Registers the raw comparator so serialized keys are compared without deserializing them.
    WritableComparator.define(CodeAcceleratorKeyWritable.class, new Comparator());
  }

  /**
   * Needed if this object is to be reused.  Must call this method to reset the object
   * state before calling add()
   */
  public void reset(){
    setSize(0);
    partitionLength = 0;
  }

  private byte[] getPartitionKey(){
    return Arrays.copyOfRange(getBytes(), 0, partitionLength);
  }

  /**
   * Appends inputValue after the current bytes. Only the leading bytes form the partition key, so
   * partition columns must be added before any other column.
   */
  public void add(byte[] inputValue, boolean isPartitionColumn){
    int inputLength = inputValue.length;
    byte[] currentValue = CodeAcceleratorHelper.copyBytes(this);
    int currentLength = currentValue.length;
    int concatenatedLength = inputLength + currentLength;
    byte[] concatenated = new byte[concatenatedLength];
    System.arraycopy(currentValue, 0, concatenated, 0, currentLength);
    System.arraycopy(inputValue, 0, concatenated, currentLength, inputLength);
    set(concatenated, 0, concatenatedLength);
    if(isPartitionColumn){
      partitionLength+=inputLength;
    }
  }

  public int getPartition(int numPartitions){
    // hash the partition key and scale the signed result into [0, numPartitions - 1]
    byte[] partitionKey = getPartitionKey();
    int multiplier = 433494437;
    int result = 0;
    for (byte b : partitionKey){
      // int arithmetic wraps on overflow, which keeps the hash within the signed 32-bit range.
      result = result*multiplier+(b*b);
    }
    result = result*multiplier;
    // result / 2147483647 lies in about [-1, 1], so this lies in [0, numPartitions], capped at
    // numPartitions - 1. For example, result 0 with 5 partitions gives (0 + 1.0) * 5 / 2 = 2. With
    // one partition it is always 0.
    return Math.min((int)((result/(double)Integer.MAX_VALUE+1.0)*numPartitions/2.0), numPartitions-1);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    partitionLength = in.readInt();
    super.readFields(in);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(partitionLength);
    super.write(out);
  }

  /** A Comparator that compares serialized CodeAcceleratorKeyWritables */
  public static class Comparator extends WritableComparator {
    public Comparator() {
      super(CodeAcceleratorKeyWritable.class);
    }

    public static final int LENGTH_BYTES = 8;

    @Override
    public int compare(byte[] b1, int s1, int l1,
                       byte[] b2, int s2, int l2) {

      // The first 8 serialized bytes are the partitionLength int from write and the size int from
      // BytesWritable. Skipping them compares only the key bytes, in unsigned lexicographic order.
      int skipLength1 = s1 + LENGTH_BYTES;
      int skipLength2 = s2 + LENGTH_BYTES;
      return compareBytes(b1, skipLength1, l1 - LENGTH_BYTES,
                          b2, skipLength2, l2 - LENGTH_BYTES);
    }
  }
}
