package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.outputformat.DummyOutputFormat;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;

public class SplitDistributor {
    public static final String MAP_OUTPUT_COLLECTOR_CLASS_ATTR = "mapreduce.job.map.output.collector.class";

	private SplitDistributor() {
	}

	public static InputSplit[] getDistibution(JobConf jobConf, FileSplit[] inFileSplits) throws IOException {
		return getInternalDistibution(jobConf, inFileSplits, false);
	}

	public static InputSplit[] getFakeDistibution(JobConf jobConf, FileSplit[] inFileSplits) throws IOException {
		return getInternalDistibution(jobConf, inFileSplits, true);
	}

	/**
	 * Only a non-fake call with a configuration version of at least 9420 redistributes splits.
	 * Otherwise the input splits are returned unchanged.
	 */
	private static InputSplit[] getInternalDistibution(JobConf jobConf, FileSplit[] inFileSplits, boolean isFake) throws IOException {

		EpConfiguration epConfig = EpConfiguration.getEPConfiguration(jobConf, null);
		if (epConfig.getVersion() >= 9420 && isFake == false) {

			// Run the maps through the super map runner
			jobConf.setMapRunnerClass(SuperMapRunner.class);

			// EP jobs write no regular job output or history
			if (SuperReader.isEPJob(jobConf)) {
				jobConf.setOutputFormat(DummyOutputFormat.class);
				jobConf.set("hadoop.job.history.user.location", "none");
				jobConf.setBoolean("mapreduce.fileoutputcommitter.marksuccessfuljobs", false);
			}

			HashMap<String, TreeSet<ThreadParms>> _FILE_SPLITS_SET_MAP = new HashMap<String, TreeSet<ThreadParms>>();
			SplitDistributionMap _SPLIT_DISTRIBUTION_MAP = new SplitDistributionMap();
			ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS = new ArrayList<FileSplit>();

			
			// Resolves every location to its canonical host name, looking up each distinct name
			// once. With sas.ep.local set, every location becomes localhost first.
			mapHostNameIPAddress(inFileSplits, jobConf.getBoolean("sas.ep.local", false));

			for (int i = 0; i < inFileSplits.length; ++i) {
				// Splits with zero length or no locations get no candidate set and are never
				// assigned to a host.
				TreeSet<ThreadParms> tParmSet = createSplitThreadParmSet(inFileSplits[i], _SPLIT_DISTRIBUTION_MAP);
				if (tParmSet != null) {
					// Equal file names with the same range produce the same key. The later put
					// replaces the earlier set.
					String splitKey = getFileSplitKey(inFileSplits[i]);
					_FILE_SPLITS_SET_MAP.put(splitKey, tParmSet);
				}
			}

			// Assigns splits greedily in input order, so each choice sees the split counts left by
			// earlier assignments.
			buildSplitDistributionMap(inFileSplits, _FILE_SPLITS_SET_MAP);

			// Push the _SPLIT_DISTRIBUTION_MAP into the Job Configuration
			StringBuffer outBuff = new StringBuffer();
			_SPLIT_DISTRIBUTION_MAP.write(outBuff);
			jobConf.set(InputParms.SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP.getConfigParm(), outBuff.toString());

			// Number of mapper tasks per node
			int numTasks = jobConf.getInt(InputParms.SUPER_READER_TASKS_PER_NODE.getConfigParm(), 6);
			if (numTasks <= 0) {
				numTasks = 6;
			}

			calculateTaskDistribution(numTasks, _SPLIT_DISTRIBUTION_MAP, _ACTUAL_MR_FILE_SPLITS);

			FileSplit[] outFileSplits = new FileSplit[_ACTUAL_MR_FILE_SPLITS.size()];
			outFileSplits = _ACTUAL_MR_FILE_SPLITS.toArray(outFileSplits);

			return outFileSplits;
		} else {
			return inFileSplits;
		}
	}
	
	/**
	 * Groups each host's splits into consecutive chunks, one output split per chunk. For example,
	 * 20 splits with 6 tasks give chunkSize 3 and leftOver 2, which raises chunkSize to 4, giving
	 * 5 chunks of 4.
	 */
	private static void calculateTaskDistribution(int numTasks, SplitDistributionMap _SPLIT_DISTRIBUTION_MAP,
			ArrayList<FileSplit> _ACTUAL_MR_FILE_SPLITS) {
		// Looping on Map
		for (Map.Entry<String, ThreadParms> entry : _SPLIT_DISTRIBUTION_MAP.entrySet()) {
			String hostName = entry.getKey();
			ThreadParms tParms = entry.getValue();

			int splitsLeft = tParms.getEPFileSplits().size();

			// Safety check
			if (splitsLeft == 0) {
				continue;
			}

			// Split the host's file splits into chunks, one task per chunk
			int start = 0;
			int end = 0;
			int curr = 0;

			int hostTasks = numTasks;
			if (hostTasks <= 0) {
				hostTasks = 1;
			}
			if (hostTasks > splitsLeft) {
				hostTasks = splitsLeft;
			}

			int chunkSize = splitsLeft / hostTasks;
			int numChunks = splitsLeft / chunkSize;
			int leftOver = splitsLeft - (numChunks * chunkSize);
			if (leftOver > 0) {
				if (leftOver <= numChunks) {
					chunkSize++;
				}
			}
			while (splitsLeft > 0) {
				if (splitsLeft <= chunkSize) {
					chunkSize = splitsLeft;
					splitsLeft = 0;
				} else {
					splitsLeft = splitsLeft - chunkSize;
				}
				end = curr + chunkSize - 1;
				start = curr;

				// Not a real file split. The path and the only location are the host name, and
				// start and the length field hold the first and last inclusive indexes into that
				// host's split list. For example, the second chunk of 4 gives 4 and 7.
				FileSplit outFileSplit = new FileSplit(new Path(hostName), start, end, new String[] { hostName });

				_ACTUAL_MR_FILE_SPLITS.add(outFileSplit);
				curr = curr + chunkSize;
			}
		}
	}

	private static void buildSplitDistributionMap(FileSplit[] inFileSplits, HashMap<String, TreeSet<ThreadParms>> _FILE_SPLITS_SET_MAP) throws IOException {
		for (int i = 0; i < inFileSplits.length; ++i) {
			String splitKey = getFileSplitKey(inFileSplits[i]);
			TreeSet<ThreadParms> tParmSet = _FILE_SPLITS_SET_MAP.get(splitKey);
			if (tParmSet != null) {
				Iterator<ThreadParms> tpIt = tParmSet.iterator();
				// The set holds at least one entry, because it was only created for splits with
				// locations.
				ThreadParms bestTParms = tpIt.next();
				ThreadParms currTParms = null;
				while (tpIt.hasNext()) {
					currTParms = tpIt.next();
					int bestSplitCount = bestTParms.getEPFileSplits().size();
					int currSplitCount = currTParms.getEPFileSplits().size();

					// Prefer the host with fewer splits, then fewer threads
					if (currSplitCount < bestSplitCount) {
						bestTParms = currTParms;
						continue;
					}
					if (currSplitCount == bestSplitCount) {
						if (currTParms.getNumberOfThreads() < bestTParms.getNumberOfThreads()) {
							bestTParms = currTParms;
						}
					}
				}

				// Register the split into the appropriate
				// thread Parms
				EPFileSplit epSplit = new EPFileSplit(inFileSplits[i]);
				bestTParms.add(epSplit);
			}
		}
	}

	private static String getFileSplitKey(FileSplit split) {
		// Start, end offset and file name, for example "0/1024/part-0".
		return "" + split.getStart() + "/" + (split.getStart() + split.getLength()) + "/" + split.getPath().getName();
	}

	private static TreeSet<ThreadParms> createSplitThreadParmSet(FileSplit fileSplit, SplitDistributionMap _SPLIT_DISTRIBUTION_MAP) throws IOException {
		TreeSet<ThreadParms> tParmSet = null;
		String[] hosts = fileSplit.getLocations();
		if (fileSplit.getLength() > 0 && hosts.length > 0) {
			tParmSet = new TreeSet<ThreadParms>();

			for (int i = 0; i < hosts.length; ++i) {
				// One ThreadParms per host is shared across all splits, so counts seen during
				// assignment include every earlier split on that host.
				ThreadParms tParms = _SPLIT_DISTRIBUTION_MAP.get(hosts[i]);
				if (tParms == null) {
					tParms = new ThreadParms();
					tParms.setHostName(hosts[i]);
					_SPLIT_DISTRIBUTION_MAP.put(hosts[i], tParms);
				}
				tParmSet.add(tParms);
			}
		}

		return tParmSet;
	}

	private static void mapHostNameIPAddress(FileSplit[] inFileSplits, boolean isLocal) throws IOException {
		HashMap<String, String> _HOSTNAME_IP_MAP = new HashMap<String, String>();
		for (int s = 0; s < inFileSplits.length; ++s) {
			String[] hosts = inFileSplits[s].getLocations();
			for (int i = 0; i < hosts.length; i++) {
				if (isLocal) {
					hosts[i] = "localhost";
				}
				String value = _HOSTNAME_IP_MAP.get(hosts[i]);
				if (value == null) {
					value = InetAddress.getByName(hosts[i]).getCanonicalHostName();
					_HOSTNAME_IP_MAP.put(hosts[i], value);
				}
				hosts[i] = value;
			}
		}
	}

	@SuppressWarnings("unused")
	private static void printSplitArray(SplitDistributionMap outEPSplitArray) {
		System.out.println("Split Array Size = " + outEPSplitArray.size());

		for (Map.Entry<String, ThreadParms> entry : outEPSplitArray.entrySet()) {
			String hostName = entry.getKey();
			ThreadParms tParms = entry.getValue();

			System.out.println("-> " + hostName + " Number of threads: " + tParms.getNumberOfThreads());

			ArrayList<EPFileSplit> _EP_FILE_SPLITS = tParms.getEPFileSplits();
			for (EPFileSplit epSplit : _EP_FILE_SPLITS) {
				System.out.println("  - File Name : " + epSplit.getFilePath().toString() + " [start=" + epSplit.getStart() + "] [length=" + epSplit.getLength() + "]");
			}
		}
	}

}
