/*
 * Splits fixed-length binary record files for the old mapred API and hands each split to a
 * SuperBinaryReader. configure must run before splitting so that the codec factory and the input
 * metadata exist, and getSplits calls it itself when it has not run. Split sizes are rounded down
 * to a whole number of records. Files that have any codec are kept whole. Each split's start is
 * then shifted by the metadata's header count before the splits are returned.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class SuperBinaryInputFormat
	extends FileInputFormat<LongWritable, BytesWritable>
	implements JobConfigurable 
{
	private CompressionCodecFactory codecFactory = null;
	
	private MetadataInfo inputMetadataInfo = null;

	public SuperBinaryInputFormat()
	{
	}
	
	public void configure(JobConf conf)
	{
		// codecFactory also serves as the sign that configure has run, which getSplits tests
		// before splitting.
		codecFactory = new CompressionCodecFactory(conf);
		inputMetadataInfo = MapperUtil.getMetadataFromFile(conf);
		// Without metadata there is no record length for computeSplitSize and no header count for
		// getSplits, so the job stops here.
		if (inputMetadataInfo == null) {	 
			 throw new RuntimeException(MapperUtil.getResourceBundle(conf).getString("reader.binary.input.metadata.required.error.txt"));
		}	 
		 
	}
	  /**
	   * @see org.apache.hadoop.mapred.InputFormat#getSplits(org.apache.hadoop.mapred.JobConf,
	   *      int)
	   */
 
	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
		
		if (codecFactory == null) this.configure(job);	
		// The filter is set on the job before super.getSplits lists the input files, so it decides
		// which files get split at all.
		if (job.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false) ) {
			this.setInputPathFilter(job, SpecialCharFileNameFilter.class);		 
		}		
		InputSplit[] splits = super.getSplits(job, numSplits);		 
		// The header value from the metadata is used directly as a count of bytes.
		int bytesToSkip = inputMetadataInfo.getHeaderLines();
		if (bytesToSkip > 0) {
			//Every split start moves past the header bytes; the last split of a file also loses them from its length
			
			for (int i = 0; i < splits.length; i++) {
			 
				FileSplit nextSplit = null;
				FileSplit currentSplit = (FileSplit)splits[i];
				if ((i+1) < splits.length) {
					nextSplit = (FileSplit)splits[i+1];
				}
				FileSplit adjusted = null;
				// Only the next split in the array is compared, so a split counts as the last of
				// its file when the following entry has another path or there is none. Example:
				// header 100, one file of 1000 bytes in splits [0,500) and [500,1000); the first
				// becomes start 100, length 500, and the second becomes start 600, length 400.
				if ((nextSplit != null) && (currentSplit.getPath().compareTo(nextSplit.getPath()) == 0)) {
					adjusted = new FileSplit(currentSplit.getPath(),currentSplit.getStart()+bytesToSkip,currentSplit.getLength(),currentSplit.getLocations());					
				}
				else {
					adjusted = new FileSplit(currentSplit.getPath(),currentSplit.getStart()+bytesToSkip,currentSplit.getLength()-bytesToSkip,currentSplit.getLocations());	
				}
				splits[i] = adjusted;
 
			}
		}
		
		return splits;
	}
	
	@Override
	protected long computeSplitSize(long goalSize, long minSize,
			                        long blockSize) {
		// Example: a default size of 1000 with records of 300 gives floor(1000/300)*300 = 900; a
		// default size of 200 gives 300, one record per split.
		int recordLen = inputMetadataInfo.getRecordLength();
		long defaultSize = super.computeSplitSize(goalSize, minSize, blockSize);
		if (defaultSize < recordLen) {
			//set splitsize to recordlength - can create many seeks - not recommended for large binary files;
			return recordLen;
		}
		return (long)Math.floor((double)defaultSize/recordLen)*recordLen;
	}
	  
	/**
	 * FileInputFormat calls this form while building splits; it forwards to the codec check, so
	 * configure must have run first.
	 */
	protected boolean isSplitable(FileSystem fs, Path file) {
		 return isSplitable(file);
	}
	
	private boolean isSplitable(Path file) {
		//Use codecFactory to find this; when no codec can be found, it is splittable; 
		//a compressed file is read whole by one reader, also with a SplittableCompressionCodec:
		//its compressed blocks do not start on record boundaries
		
		CompressionCodec codec = codecFactory.getCodec(file);
	    if (null == codec) {
	      return true;
	    }

	    // Both codec branches return false, so any file with a codec becomes a single split.
	    if (codec instanceof SplittableCompressionCodec) {
	      return false;
	    }

	    return false;
	}	

	public RecordReader<LongWritable, BytesWritable> getRecordReader(
		InputSplit split, JobConf jobConf, Reporter reporter)
	throws IOException 
	{
		// The cast holds for splits made by getSplits above, which are all FileSplits.
		return new SuperBinaryReader(jobConf, (FileSplit) split, reporter);
	}	
}
