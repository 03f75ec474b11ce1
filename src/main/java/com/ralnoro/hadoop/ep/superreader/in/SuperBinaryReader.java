/*
 * Reads fixed-length records from one split of a file, plain or compressed, and returns each
 * record as a byte array or as an offset/bytes pair. The constructor opens the file and takes the
 * record length from the job configuration. It then either seeks to the split start or wraps the
 * stream in a decompressing stream. next() fills one record at a time and moves currPosition on by
 * the bytes read. reset points the reader at another split, and close releases the streams and
 * returns the pooled decompressor.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;

public class SuperBinaryReader
	extends SuperReaderSuperClass<LongWritable,BytesWritable>
{
	
	/**
	 * Number of bytes in every record, read from the configuration with a default of 0.
	 */
	private int recordLength;	
	private CompressionCodec codec;
	
	private Decompressor decompressor;
	private boolean isCompressed;
	/**
	 * start and end come from the split, but for a splittable codec they are replaced by the
	 * codec's adjusted block-aligned values.
	 */
	private long start;
	private long end;
	private long splitSize;
	
	/**
	 * Counts bytes handed out since start; for compressed input these are decompressed bytes,
	 * while start and end are file offsets.
	 */
	private long currPosition;
	
	private FSDataInputStream inputStream;
	private CompressionInputStream inputStreamCompressed;
	/**
	 * For plain input this is the raw stream; for compressed input it is the decompressing stream,
	 * whose position next() tests against end.
	 */
	private Seekable filePositioner;
	/**
	 * True for plain files and for splittable codecs; otherwise next() reads until the stream is
	 * exhausted.
	 */
	private boolean isSplittable=false;

	public SuperBinaryReader(Configuration conf, FileSplit split, Reporter reporter)
			throws IOException {
		super(reporter);
		
		// A job conf already held by the superclass is kept; otherwise conf is cast, so it must be
		// a JobConf here.
		if (this.getJobConf() == null) {
			this.setJobConf((JobConf) conf);
		}
		
		
		Path filePath = split.getPath();		
		
		
		recordLength = conf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(),0);		
		CompressionCodecFactory factory = new CompressionCodecFactory(conf);
		codec = factory.getCodec(filePath);
		FileSystem fs = filePath.getFileSystem(conf);
		inputStream = fs.open(filePath);
		
		
		start = split.getStart();
		end = start + split.getLength();
		splitSize = split.getLength();
		
		if (codec != null){						
			decompressor = CodecPool.getDecompressor(codec);
			inputStreamCompressed = createCompressedStream();			
		}
		else {
			isSplittable = true;
			// Example: a split of 1000 bytes with 100-byte records passes; with 300-byte records
			// the remainder of 100 raises the error.
			if (splitSize % recordLength > 0) {
				//In other words not all records are complete
				 String msgDetail = MessageFormat.format(
						 MapperUtil.getResourceBundle(conf).getString("reader.binary.incomplete.records.error.fmt.txt"),
						 splitSize, recordLength
						);
				 				 
				 throw new IOException(msgDetail);
			}
			// Plain input can seek straight to the split start, so reading begins at the first
			// byte of the split.
			inputStream.seek(start);
			filePositioner = inputStream;
		}
		
		
		currPosition = start;
		
		

	}

	public void close() throws IOException {
		try {
			if (inputStream != null) {
				inputStream.close();		
			}
			if (inputStreamCompressed != null) {
				inputStreamCompressed.close();
			}
		} finally {			
			// In finally so the decompressor goes back to the pool even if closing a stream
			// throws.
			if (decompressor != null) {
				CodecPool.returnDecompressor(decompressor);
			}
		}

	}
		
	/**
	 * Always returns true; errors surface as IOException from reopening or seeking.
	 */
	public synchronized boolean reset(JobConf conf, FileSplit split)
	throws IOException 
	{
		start = split.getStart();
		end = start + split.getLength();
		
		// A compressed stream cannot seek to an arbitrary offset, so a new stream is built on the
		// file opened again, since closing the old one closed it. For splittable codecs this also
		// moves start and end again.
		if (isCompressed) {
			inputStreamCompressed.close();
			inputStream = split.getPath().getFileSystem(conf).open(split.getPath());
			inputStreamCompressed = createCompressedStream();
		}
		else {
			inputStream.seek(start);
		}		
		
		currPosition = start;
		
		return true;
	}
	
	public LongWritable createKey() {
		return new LongWritable();
	}

	public BytesWritable createValue() {
		return new BytesWritable();
	}

	public long getPos() throws IOException {
		return currPosition;
	}

	public float getProgress() throws IOException {
		if (start == end) {
			return 0.0f;
		} else {
			// Example: start 0, end 1000, currPosition 250 gives 0.25; min caps the result at 1
			// when more was read than the range holds.
			return Math.min(1.0f, (currPosition - start) / (float) (end - start));
		}
	}

	public synchronized boolean next(LongWritable key, BytesWritable value)
			throws IOException {
		
		byte[] recordBuffer = null;
				
		// The key is the offset of the record about to be read, set before reading even if no
		// record follows.
		key.set(currPosition);		
		recordBuffer = next();		
		
		if (recordBuffer != null) {
			value.set(recordBuffer, 0, recordBuffer.length);
			return true;
		}
		else {
			return false;
		}		
	} 
	
	public synchronized byte[] next() throws IOException {
		
		byte[] recordBuffer = null;
		int bytesRead = 0;
		
		// Input that is not splittable ignores end and reads until the stream runs out. For
		// splittable compressed input the compressed stream position is tested against end.
		if ((isSplittable && (isCompressed ? filePositioner.getPos() : currPosition) < end) || (!isSplittable)) {
		
			// A new array for each record, so callers may keep the arrays they are given.
			recordBuffer = new byte[recordLength];
			
			if (isCompressed) {
				bytesRead = MapperUtil.fillBuffer(recordBuffer, inputStreamCompressed);						
			}
			else {
				bytesRead = MapperUtil.fillBuffer(recordBuffer, inputStream);
			}
			
			// -1 is taken as end of input, and the null return tells callers there are no more
			// records.
			if (bytesRead == -1) {
				recordBuffer = null;		
			}
			else if (bytesRead != recordLength) {		
				 String msgDetail = MessageFormat.format(
						 MapperUtil.getResourceBundle(this.getJobConf()).getString("reader.binary.not.enough.bytes.error.fmt.txt"),
						 recordLength, bytesRead
						);
				 				 
				 throw new IOException(msgDetail);
			}		
			
			// max keeps a -1 end marker from moving the position back.
			currPosition += Math.max(bytesRead, 0);
		}
		
		return recordBuffer;
	}	
	

	private CompressionInputStream createCompressedStream() throws IOException {

		// In BYBLOCK mode the codec reads whole compressed blocks, so the requested range is
		// widened or narrowed to block boundaries, which is why start and end are overwritten
		// below.
		if (codec instanceof SplittableCompressionCodec) {
			isSplittable = true;
			SplitCompressionInputStream comprInStream = ((SplittableCompressionCodec) codec)
			.createInputStream(inputStream, decompressor, start, end,
					SplittableCompressionCodec.READ_MODE.BYBLOCK);

			start = comprInStream.getAdjustedStart();
			end = comprInStream.getAdjustedEnd();
			inputStreamCompressed = comprInStream;
		} else {
			inputStreamCompressed = codec.createInputStream(inputStream);
		}
		

		filePositioner = inputStreamCompressed;

		// isCompressed becomes true only once a decompressing stream exists; reset uses it to
		// choose between reopening and seeking.
		isCompressed = (filePositioner != null);
		
		return inputStreamCompressed;
	}
	
	
}
