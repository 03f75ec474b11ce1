package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class SPDInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements JobConfigurable {
	
	private int recordLength;
	
	boolean configured = false;

	/** {@inheritDoc} */
	public void configure(JobConf jobConf) {
		// Must run before computeSplitSize, which divides by recordLength.
		MetadataInfo inputMetadataInfo = MapperUtil.getMetadataFromFile(jobConf);
		this.recordLength = inputMetadataInfo.getRecordLength(); 
		this.setInputPathFilter(jobConf, SPDDPFFilter.class);
		
		configured = true;
	}
	
	/** {@inheritDoc} */
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		return super.getSplits(jobConf, numSplits);
	}
 
    @Override
    public RecordReader<LongWritable, BytesWritable>  getRecordReader(InputSplit split,
                                                                     JobConf jobConf,
                                                                     Reporter reporter) throws IOException {
        FileSplit fsplit = (FileSplit) split;
        reporter.setStatus(fsplit.toString());

        return new SPDRecordReader(fsplit, jobConf, reporter);
    }
    
	@Override
	public long computeSplitSize(long goalsize, long minsize, long blocksize) {
		long splitSize = super.computeSplitSize(goalsize, minsize, blocksize);
		
		//
		// make sure that the splitSize is a multiple of reclen by adding the dif
		//
		return splitSize / recordLength * recordLength + recordLength;
	}
	
	private static class SPDDPFFilter implements PathFilter, JobConfigurable {
		private static final Logger logger = Logger.getLogger(SPDDPFFilter.class);

		private final boolean debugEnabled = logger.isDebugEnabled();
		
		private JobConf jobConf;
		
		private SpecialCharFileNameFilter specialCharFilter = null;

		/** {@inheritDoc} */
		public void configure(JobConf jobConf) {
			this.jobConf = jobConf;
			
			if (jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
				specialCharFilter = new SpecialCharFileNameFilter();
			}
		}
		
		/** {@inheritDoc} */
		public boolean accept(Path filePath) {
			
			if (debugEnabled) {
				logger.debug("Filter checking file " + filePath);
			}
			
			// apply the SpecialCharFileNameFilter if enabled.
			if (specialCharFilter != null && !specialCharFilter.accept(filePath)) {
				return false;
			}

			try {
				if (jobConf != null) {
					FileSystem fs = filePath.getFileSystem(jobConf);
					if (fs.isDirectory(filePath)) {
						// we will accept directories
						return true;
					} else if (fs.isFile(filePath)) {
						// we will only accept DPF files with the extension of .dpf.
						return filePath.toString().toLowerCase().contains(".dpf.");
					} else {
						return false;
					}
				} else if (debugEnabled) {
					logger.debug("conf was null");
				}
			} catch (IOException e) {
				logger.error(e);
			}
			/*
			 * this is inverse logic, if we got this far it is because something 
			 * was wrong so we included this file for processing so we get
			 * a decent error from the record reader.
			 */
			return true;
		}
		
	}
}
