/*
 * Reads lines from a split of a plain or compressed file. The constructor sets up one of three
 * streams, splittable codec, other codec, or a plain seek, and drops the partial first line of
 * splits that do not start at offset 0. next keeps reading whole lines while the position is at or
 * before end.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.LineReader;

/**
 * This class is a simple reader that keeps track of the file position within the current InputSplit.
 */

public class SuperLineRecordReader implements RecordReader<LongWritable, Text> {
  private CompressionCodecFactory compressionCodecs = null;
  /**
   * For splittable codecs, start and end are replaced by the stream's adjusted bounds.
   */
  private long start;
  /**
   * Counts bytes consumed by readLine from start, line terminators included.
   */
  private long position;
  private long end;
  private LineReader inFileStream;
  private Seekable filePosition;
  private CompressionCodec codec;
  private Decompressor decompressor;

   /* Create a SuperLineRecordReader.
   */
  public SuperLineRecordReader(Configuration job, FileSplit split) throws IOException {

    start = split.getStart();
    // Exclusive end of the range: start 100 with length 50 gives 150.
    end = start + split.getLength();
    final Path filePath = split.getPath();
    compressionCodecs = new CompressionCodecFactory(job);
    // A null codec means the file is read as plain bytes.
    codec = compressionCodecs.getCodec(filePath);

    // Open the splitCompressionInputStream to read data starting at the start position.
    
    FileSystem fs = filePath.getFileSystem(job);
    FSDataInputStream fileIn = fs.open(filePath);

    // Check if this is a splittable compressed file.
    if (codec != null) {
      // Borrowed from the pool here and returned in close.
      decompressor = CodecPool.getDecompressor(codec);
      if (codec instanceof SplittableCompressionCodec) {
        final SplitCompressionInputStream cIn =
        	     ((SplittableCompressionCodec)codec).createInputStream(fileIn, decompressor, start, end,
                                                         SplittableCompressionCodec.READ_MODE.BYBLOCK);
        this.inFileStream = new LineReader(cIn, job);
        start = cIn.getAdjustedStart();
        end = cIn.getAdjustedEnd();
        filePosition = cIn;
      } else {
        // This stream decompresses from the beginning of the file, with no seek to start.
        this.inFileStream = new LineReader(codec.createInputStream(fileIn, decompressor), job);
        filePosition = fileIn;
      }
    } else {
      fileIn.seek(start);
      this.inFileStream = new LineReader(fileIn, job);
      filePosition = fileIn;
    }
    // If this is not the first split, we always throw away first record
    // because we always (except the last split) read one extra line in
    // next() method.
    if (start != 0) {
      // Discards the partial line at the split start. For plain input the read is capped at end
      // minus start bytes, and start moves past the consumed bytes.
      start += this.inFileStream.readLine(new Text(), 0, maxBytesToConsume(start));
    }
    this.position = start;
  }
  @Override
  public LongWritable createKey() {
    return null;
  }
  @Override
  public Text createValue() {
    return new Text();
  }
  private int maxBytesToConsume(long _pos) {
    // Plain input: end 150, pos 120 allows 30 bytes. Compressed input has no cap, because its byte
    // offsets do not match the decompressed data.
    return codec != null ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, this.end - _pos);
  }
  
  
  private long getFilePosition() throws IOException {
    // Compressed input reports the underlying stream's position, because the counted position
    // measures decompressed bytes.
    if ( (codec != null) && (null != filePosition) )
      return this.filePosition.getPos();
    
    return this.position;
  }
  
  @Override
  public synchronized boolean next(LongWritable key, Text value) throws IOException {
    // A line that begins at or before end is read in full even if it runs past end; the next split
    // discards that same line.
    while (getFilePosition() <= this.end) {    	
    	
      int bytesRead = this.inFileStream.readLine(value);
      
      // A read of zero bytes means end of stream.
      if (bytesRead <= 0) 
    	  return false;
      	
      this.position +=  bytesRead;
      return true;
    }
    return false;
  }
  
  
  /**
   * Get the progress within the split
  */
  @Override
  
  public synchronized float getProgress() throws IOException {
    // An empty split reports zero instead of dividing by zero.
    if (this.start == this.end) {
      return 0.0f;
    } else {
      // Start 100, end 150, position 125 gives 0.5. The cap at 1 covers a last line that runs past
      // end.
      return Math.min(1.0f, (float) (this.getFilePosition() - this.start) / (this.end - this.start));
    }
  }

  /**
   * Position of the file pointer
   */
  
  @Override
  public synchronized long getPos() throws IOException {
    return position;
  }
 
  /*
   * Close the file.
   */
  
  @Override
  public synchronized void close() throws IOException {
    try {
      if (inFileStream != null) {
        inFileStream.close(); 
      }
    } finally {
      // Placed in finally so the decompressor goes back to the pool even if closing the stream
      // throws.
      if (decompressor != null) {
        CodecPool.returnDecompressor(decompressor);
      }
    }
  }
}
