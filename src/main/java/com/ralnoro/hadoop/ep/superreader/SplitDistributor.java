package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.TaskRunner;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;

/**
 * Distributes file splits across hosts for the Super Reader.
 * 
 */
public class SplitDistributor
{
	private SplitDistributor()
	{
	}

	public final static String MAP_OUTPUT_COLLECTOR_CLASS_ATTR = "mapreduce.job.map.output.collector.class";

	public static InputSplit[] getDistibution(JobConf jobConf, FileSplit[] inFileSplits) throws IOException
	{
		return getInternalDistibution(jobConf, inFileSplits, false);
	}

	public static InputSplit[] getFakeDistibution(JobConf jobConf, FileSplit[] inFileSplits) throws IOException
	{
		return getInternalDistibution(jobConf, inFileSplits, true);
	}

	private static InputSplit[] getInternalDistibution(JobConf jobConf, FileSplit[] inFileSplits, boolean isFake) throws IOException
	{
		// Jobs below version 9420, and fake requests, get their splits back unchanged with no job
		// settings altered.
		EpConfiguration epConfig = EpConfiguration.augment(jobConf);

		// Not eligible so just return the same splits
		if (epConfig.getVersion() < 9420 || isFake)
			return inFileSplits;

		// Set run mode to Super Reader
		jobConf.setMapRunnerClass(TaskRunner.class);

		if (SuperReader.isEPJob(jobConf))
		{
			// Use an output format that writes nothing
			jobConf.setOutputFormat(DummyOutputFormat.class);
			// The following prevent the empty folders from being created
			// when there is no Map Reduce output
			jobConf.set("hadoop.job.history.user.location", "none");
			jobConf.setBoolean("mapreduce.fileoutputcommitter.marksuccessfuljobs", false);
		}

		// Map file set by name since splits can be broken into blocks and thus a
		// file name can be spread across multiple splits
		HashMap<String, TreeSet<ThreadParms>> _FILE_SPLITS_SET_MAP = new HashMap<String, TreeSet<ThreadParms>>();

		// The split distribution map
		SplitDistributionMap _SPLIT_DISTRIBUTION_MAP = new SplitDistributionMap();

		// Planned Map Reduce file splits the tasks will be assigned
		ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS = new ArrayList<FileSplit>();

		// Resolve each split location to its canonical host name
		mapHostNameIPAddress(inFileSplits, jobConf.getBoolean("sas.ep.local", false));

		for (int i = 0; i < inFileSplits.length; i++)
		{
			// Populate the map with a special object that captures the
			// split count
			TreeSet<ThreadParms> tParmSet = createSplitThreadParmSet(inFileSplits[i], _SPLIT_DISTRIBUTION_MAP);
			// Empty or location-less splits get no set and so are left out of the returned splits.
			if (tParmSet == null)
				continue;
			String splitKey = getFileSplitKey(inFileSplits[i]);
			_FILE_SPLITS_SET_MAP.put(splitKey, tParmSet);
		}

		// Assigns each file split to the least loaded of its hosts
		buildSplitDistributionMap(inFileSplits, _FILE_SPLITS_SET_MAP);

		// Save this to the job so that it can pass down to children and retain
		// It is text marshalled
		StringBuffer outBuff = new StringBuffer();
		// Serialised before the task split, because each output split only names a host and an
		// index range into that host's list.
		_SPLIT_DISTRIBUTION_MAP.write(outBuff);

		jobConf.set(InputParms.SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP.getConfigParm(), outBuff.toString());

		// Defaults to 6 tasks per host; zero or negative settings fall back to 6.
		int numTasks = Constants.DEFAULT_SUPERREADER_TASKS_PER_NODE;
		numTasks = jobConf.getInt(InputParms.SUPER_READER_TASKS_PER_NODE.getConfigParm(), numTasks);
		if (numTasks <= 0)
			numTasks = Constants.DEFAULT_SUPERREADER_TASKS_PER_NODE;

		calculateTaskDistribution(numTasks, _SPLIT_DISTRIBUTION_MAP, _ACTUAL_MR_FILE_SPLITS);

		FileSplit[] outFileSplits = new FileSplit[_ACTUAL_MR_FILE_SPLITS.size()];
		outFileSplits = _ACTUAL_MR_FILE_SPLITS.toArray(outFileSplits);
		return outFileSplits;
	}

	/**
	 * Plans the Map Reduce file splits, dividing the splits of each host into
	 * chunks, and places them in an arrayList.
	 * 
	 * @param numTasks
	 *            - number of tasks to use for the calculation
	 */
	private static void calculateTaskDistribution(int numTasks, SplitDistributionMap _SPLIT_DISTRIBUTION_MAP,
			ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS)
	{
		// Now go through all of the splits and divide the tasks evenly
		Set<Map.Entry<String, ThreadParms>> entrySet = _SPLIT_DISTRIBUTION_MAP.entrySet();
		for (Iterator<Map.Entry<String, ThreadParms>> it = entrySet.iterator(); it.hasNext();)
		{
			Map.Entry<String, ThreadParms> entry = it.next();

			String hostName = entry.getKey();
			ThreadParms tParms = entry.getValue();

			// The number of Super Reader splits assigned to a host
			int splitsLeft = tParms.getEPFileSplits().size();

			if (splitsLeft == 0)
				continue; // Nothing more to do

			int start = 0;
			int end = 0;
			int curr = 0;

			int hostTasks = numTasks;
			if (hostTasks <= 0)
				hostTasks = 1;

			// Capping at splitsLeft keeps chunkSize at least 1, so the next division never divides
			// by zero.
			if (hostTasks > splitsLeft)
				hostTasks = splitsLeft;

			int chunkSize = 0;
			chunkSize = splitsLeft / hostTasks;
			int numChunks = hostTasks;
			// For 13 splits and 6 tasks: chunkSize 2, numChunks 6, leftOver 1, so chunkSize
			// becomes 3 and the chunks are 3,3,3,3,1; 11 splits give 2,2,2,2,2,1.
			int leftOver = splitsLeft - (chunkSize * numChunks);

			// If there is extra make each chunk a bit bigger
			if (leftOver > 0)
				if (leftOver <= numChunks)
					chunkSize++;

			while (splitsLeft > 0)
			{
				if (splitsLeft <= chunkSize)
				{
					chunkSize = splitsLeft;
					splitsLeft = 0;
				}
				else
					splitsLeft -= chunkSize;

				// The path is the host name and start/end are the first and last index (inclusive)
				// into the host's split list, passed where FileSplit takes start and length. A
				// chunk of 3 from curr 0 gives start 0, end 2.
				end = (curr + chunkSize) - 1;
				start = curr;
				FileSplit outFileSplit = new FileSplit(new Path(hostName), start, end, new String[] { hostName });
				_ACTUAL_MR_FILE_SPLITS.add(outFileSplit);
				curr += chunkSize;
			}
		}
	}

	/**
	 * Maps the list of Super Reader file splits to a thread parm object that
	 * serves as a bucket
	 * 
	 * @throws IOException
	 */
	private static void buildSplitDistributionMap(FileSplit[] inFileSplits, HashMap<String, TreeSet<ThreadParms>> _FILE_SPLITS_SET_MAP) throws IOException
	{
		for (int i = 0; i < inFileSplits.length; i++)
		{
			String splitKey = getFileSplitKey(inFileSplits[i]);
			TreeSet<ThreadParms> tParmSet = _FILE_SPLITS_SET_MAP.get(splitKey);
			if (tParmSet == null) // There is nothing to do
			{
				continue;
			}
			Iterator<ThreadParms> tpIt = tParmSet.iterator();
			// The set is never empty, since it is built only for splits with at least one host.
			ThreadParms bestTParms = tpIt.next();
			ThreadParms currTParms = null;
			while (tpIt.hasNext())
			{
				currTParms = tpIt.next();
				int bestSplitCount = bestTParms.getEPFileSplits().size();
				int currSplitCount = currTParms.getEPFileSplits().size();

				if (currSplitCount < bestSplitCount)
					bestTParms = currTParms;
				else if (currSplitCount == bestSplitCount)
				{
					// Tie breaker
					if (currTParms.getNumberOfThreads() < bestTParms.getNumberOfThreads())
						bestTParms = currTParms;
				}
			}

			EPFileSplit epSplit = new EPFileSplit(inFileSplits[i]);
			bestTParms.add(epSplit);
		}
	}

	/**
	 * Just builds of splitKey to locate the file location object in the map
	 */
	private static String getFileSplitKey(FileSplit fileSplit)
	{
		// A split at start 0 with length 128 of file "/d/a" gives "0/128//d/a".
		String splitKey = "" + fileSplit.getStart() + "/" + (fileSplit.getStart() + fileSplit.getLength()) + "/" + fileSplit.getPath();
		return splitKey;
	}

	/**
	 * Creates the thread parms tree set and populates the map if not found.
	 * 
	 * @throws IOException
	 */
	private static TreeSet<ThreadParms> createSplitThreadParmSet(FileSplit fileSplit, SplitDistributionMap _SPLIT_DISTRIBUTION_MAP) throws IOException
	{

		TreeSet<ThreadParms> tParmSet = null;
		String hosts[] = fileSplit.getLocations();

		// Skip empty splits and splits without locations
		if (fileSplit.getLength() <= 0 || hosts.length <= 0)
		{
			return tParmSet;
		}

		tParmSet = new TreeSet<ThreadParms>();
		for (int i = 0; i < hosts.length; i++)
		{
			// One ThreadParms per host is shared across all files, so load counts accumulate over
			// the whole job.
			ThreadParms tParms = _SPLIT_DISTRIBUTION_MAP.get(hosts[i]);
			if (tParms == null)
			{
				tParms = new ThreadParms();
				tParms.setHostName(hosts[i]);
				_SPLIT_DISTRIBUTION_MAP.put(hosts[i], tParms);
			}
			tParmSet.add(tParms);
		}
		return tParmSet;
	}

	/**
	 * Replaces each split location with its canonical host name; when running
	 * locally every location becomes localhost first.
	 * 
	 * @throws IOException
	 */

	private static void mapHostNameIPAddress(FileSplit[] inFileSplits, boolean isLocal) throws IOException
	{
		HashMap<String, String> _HOSTNAME_IP_MAP = new HashMap<String, String>();
		for (int s = 0; s < inFileSplits.length; s++)
		{
			String[] hosts = inFileSplits[s].getLocations();
			for (int i = 0; i < hosts.length; i++)
			{
				// In local mode every location becomes localhost, so all splits land in a single
				// bucket.
				if (isLocal)
					hosts[i] = "localhost";
				// Caches lookups so each distinct host is resolved once; an unknown host throws
				// out of getDistibution.
				String value = _HOSTNAME_IP_MAP.get(hosts[i]);
				if (value == null)
				{
					value = InetAddress.getByName(hosts[i]).getCanonicalHostName();
					_HOSTNAME_IP_MAP.put(hosts[i], value);
				}
				hosts[i] = value;
			}
		}
	}

	/**
	 * Debug only - prints the file split array map
	 * 
	 * @param outEPSplitArray
	 */
	private static void printSplitArray(SplitDistributionMap outEPSplitArray)
	{

		System.out.println("Split Array Size = " + outEPSplitArray.size());

		Set<Map.Entry<String, ThreadParms>> entrySet = outEPSplitArray.entrySet();
		for (Iterator<Map.Entry<String, ThreadParms>> it = entrySet.iterator(); it.hasNext();)
		{
			Map.Entry<String, ThreadParms> entry = it.next();
			String hostName = entry.getKey();
			ThreadParms tParms = entry.getValue();
			System.out.println("-> " + hostName + " Number of threads: " + tParms.getNumberOfThreads());
			ArrayList<EPFileSplit> _EP_FILE_SPLITS = tParms.getEPFileSplits();
			for (Iterator<EPFileSplit> itx = _EP_FILE_SPLITS.iterator(); itx.hasNext();)
			{
				EPFileSplit epSplit = itx.next();
				System.out.println("  - File Name : " + epSplit.getFilePath().toString() + " [start=" + epSplit.getStart() + "] [length="
						+ epSplit.getLength() + "]");
			}
		}
	}

}
