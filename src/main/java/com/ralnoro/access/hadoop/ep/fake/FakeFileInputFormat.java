package com.ralnoro.access.hadoop.ep.fake;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperHPAOutputModeInputFormat;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This input format massages the input into a series of splits used to
 * distribute the input across tasks. The method <code>getSplits()</code>
 * controls this designation, and is the primary place where this input format
 * differs from its parent.<br><br>
 * 
 * Because Hadoop assigns the number of splits to a map tasks, and the number of
 * splits is based on the input size (and files), Hadoop may not assign a 1-1
 * mapping of tasks to configuration requests. For example, the client may
 * request 3 tasks, but because the input is small Hadoop may assign 2 map tasks
 * instead of 3. We need 3 map tasks for 3 distinct configurations that Hadoop
 * sends as 3 input splits.
 * 
 */
public class FakeFileInputFormat extends FileInputFormat<LongWritable, BytesWritable> implements
		org.apache.hadoop.mapred.JobConfigurable {

	/**
	 * Both fields are set by configure(), which must run before isSplitable() or
	 * computeSplitSize().
	 */
	private CompressionCodecFactory _compressionCodecs = null;
	private JobConf _jobConf = null;
	// lower bound of the split size; must be > 0
	private long minSplitSize = 1;  

	/**
	 * Create compression codec factory based on the job config.
	 * 
	 * @param conf
	 */
	public void configure(JobConf conf) {
		_compressionCodecs = new CompressionCodecFactory(conf);
		_jobConf = conf;
	}

	@Override
	protected long computeSplitSize(long goalSize, long minSize, long blockSize) {
		if (_jobConf == null) {
			throw new RuntimeException(MapperUtil.getResourceBundle(_jobConf).getString("reader.fake.file.config.error.txt"));
		}
		// goalSize and blockSize are ignored. The split size is mapred.min.split.size, at least 1.
		// For example, a min of 64 turns a 640-byte file into about 10 splits before their count
		// is adjusted below.
		long splitSize = Math.max(_jobConf.getLong("mapred.min.split.size", 1), //
				minSplitSize);
		return splitSize;
	}

	/**
	 * Craft the splits by Hadoop's standard distribution, then adjust them to
	 * the number of write back tasks given in the job configuration.
	 * 
	 * @param job
	 *            the jobconf
	 * @param numSplits
	 *            the number of splits hinted to Hadoop
	 */
	public org.apache.hadoop.mapred.InputSplit[]  
			getSplits(JobConf job, int numSplits) throws IOException {
		
		// These job settings are rewritten each time splits are computed: the output format, job
		// history location, _SUCCESS marker and reader version.
		job.setOutputFormat(DummyOutputFormat.class);
		job.set("hadoop.job.history.user.location", "none");
		// no _SUCCESS marker file
		job.setBoolean("mapreduce.fileoutputcommitter.marksuccessfuljobs", false);
		
		job.setInt(InputParms.SAS_EP_READER_FRAMEWORK_VERSION.getConfigParm(), Constants.SAS_EP_VERSION);
		
		org.apache.hadoop.mapred.InputSplit[] splits = traditionalGetSplits(job, numSplits);
		// The cast needs an array whose runtime type is FileSplit[]. The resized arrays in
		// traditionalGetSplits are created as FileSplit[] so this holds.
		return SplitDistributor.getFakeDistibution(job, (FileSplit[])splits);
	}

	@Override
	public org.apache.hadoop.mapred.RecordReader<LongWritable, BytesWritable> getRecordReader(
			org.apache.hadoop.mapred.InputSplit  split,	JobConf jobConf, Reporter reporter) throws IOException {
		if ( SuperReader.isEnabled(jobConf))
		{
			// The SuperReader gets the split. The FakeFileRecordReader is built without it.
			return new SuperReader<LongWritable, BytesWritable>(jobConf, (FileSplit) split, reporter, SuperHPAOutputModeInputFormat.class.getName());
		}
		else 
		{
			return new FakeFileRecordReader(jobConf, reporter);
		}
	}
	
	private InputSplit[] traditionalGetSplits(JobConf job, int numSplits) throws IOException{
		
		// exclude files with special characters in their names as input to the job
		if (job.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false)) {
			// Set before super.getSplits() so that filtered files contribute no splits.
			setInputPathFilter(job,  SpecialCharFileNameFilter.class);
		}

		InputSplit[] splits = super.getSplits(job, numSplits);
		// default when no number of write back tasks is configured:
		int numHPAGridNodes = 100;

		String numHPAGridNodesStr = job.get(InputParms.SAS_EP_NUM_WRITE_BACK_TASKS.getConfigParm()); // Writetask=number of grid nodes
		if (numHPAGridNodesStr != null && numHPAGridNodesStr.length() > 0)
		{
			try {
				// A non-numeric value becomes an IOException. A value of 0 yields an empty array
				// whenever Hadoop produced any split.
				numHPAGridNodes = Integer.parseInt(numHPAGridNodesStr);
			} catch (NumberFormatException e) {
				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(job).getString("reader.fake.invalid.splits.error.fmt.txt"), numHPAGridNodesStr);
				throw new IOException(msgDetail);
			}
		}	
		
		// An input folder with no file to split still gets its tasks: they share one empty split
		// of the first input path, which the fake reader never reads.
		if (splits.length == 0 && numHPAGridNodes > 0) {
			splits = new FileSplit[] { new FileSplit(getInputPaths(job)[0], 0, 0, new String[0]) };
		}

		// The result always has exactly numHPAGridNodes entries.
		if (splits.length == numHPAGridNodes) {
			return splits;
		}

		if (splits.length > numHPAGridNodes) {
			// must enforce a max of "number of grid nodes mappers."
			InputSplit[] lessSplits = new FileSplit[numHPAGridNodes];
			// Surplus splits are dropped. For example, with 5 splits and 3 nodes only splits 0-2
			// are returned.
			System.arraycopy(splits, 0, lessSplits, 0, lessSplits.length);
			return lessSplits;
		}

		if (splits.length < numHPAGridNodes) {
			InputSplit[] moreSplits = new FileSplit[numHPAGridNodes];
			int deficit = moreSplits.length - splits.length;

			System.arraycopy(splits, 0, moreSplits, 0, splits.length);
			int offset = splits.length;
			int srcPos = 0;
			// Pads by cycling through the original splits. For example, 3 splits A B C and 7 nodes
			// give A B C A B C A.
			do {
				// Hadoop gave us less splits than we wanted, so duplicate/deal
				// some more.
				if (srcPos >= splits.length) {
					srcPos = 0; // roll over and reuse splits
				}
				System.arraycopy(splits, srcPos, moreSplits, offset, 1);
				offset++;
				deficit--;
				srcPos++;
			} while (deficit > 0);
			return moreSplits;
		}
		
		return splits;
	}	
	
	/**
	 * The numHPAGridNodes argument is replaced by the configured value, default 100, before use.
	 */
	private InputSplit[] superReaderGetSplits(JobConf job, int numHPAGridNodes) throws IOException{
		numHPAGridNodes = job.getInt(InputParms.SAS_EP_NUM_WRITE_BACK_TASKS.getConfigParm(), 100);	
		InputSplit[] splits = super.getSplits(job, numHPAGridNodes);
		// the number of splits is raised to at least the number of distinct hosts
		Set<String> _HOST_SET = new HashSet<String>();
		String[] hostList = null;
		// collect the distinct hosts of all splits
		for (int i=0; i < splits.length; i++){ // hadoop num splits
			hostList = splits[i].getLocations();
			for (int l = 0; l<hostList.length; l++)
				_HOST_SET.add(hostList[l]);
		}
		hostList = _HOST_SET.toArray(new String[_HOST_SET.size()]);
		
		// The split count is a hint to Hadoop, so re-splitting with the host count does not
		// guarantee that many splits.
		if ( splits.length < hostList.length ){  // only distribution when ( splits.length < hostList.length )
			splits = super.getSplits(job, hostList.length);
		}
		return splits;
	}

	/**
	 * Is this <code>file</code> splittable or must it be processed by a single
	 * mapper?
	 * 
	 * @param fs
	 *            the FileSystem instance that contains the input Path,
	 * @param file
	 *            the input file to test for if it should be split or not
	 * @return true, the file is splittable; compressed files are rejected
	 *         with a RuntimeException
	 */
	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {

		// The codec is looked up from the file name suffix. A compressed file aborts split
		// computation instead of being read whole.
		CompressionCodec codec = _compressionCodecs.getCodec(file);

		if (null != codec) {
			// compressed input files are not supported
			throw new RuntimeException(MapperUtil.getResourceBundle(fs).getString("reader.fake.compressed.file.error.txt"));
		}

		// Every uncompressed file may be split at any byte offset.
		return true;
	}

}
