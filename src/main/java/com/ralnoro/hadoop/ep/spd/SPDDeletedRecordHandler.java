/*
 * Tells whether an SPD record number is marked deleted, using the deleted-record bitmaps in the
 * metadata file. getHandler walks a chain of directory blocks and keeps only the bitmaps that
 * overlap the requested record range. It turns each run of consecutive nonzero 32-bit words into a
 * BitMapHolder. The private constructor merges adjacent runs into a sorted map from each run's
 * first record to its words, with a null entry just past each run. isRecordDeleted looks up that
 * map and caches the last run found, so sequential calls skip the lookup.
 */
package com.ralnoro.hadoop.ep.spd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.activation.UnsupportedDataTypeException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

public class SPDDeletedRecordHandler {
	
	/**
	 * Bit masks for the 32 records of one word, most significant bit first: offset 0 within a word
	 * tests the top bit and offset 31 the lowest.
	 */
	private static final long[] RECORD_MASK = {
		2147483648L, 1073741824L, 536870912L, 268435456L, 134217728L, 67108864L,
		33554432L, 16777216L, 8388608L, 4194304L, 2097152L, 1048576L, 524288L,
		262144L, 131072L, 65536L, 32768L, 16384L, 8192L, 4096L, 2048L, 1024L,
		512L, 256L, 128L, 64L, 32L, 16L, 8L, 4L, 2L, 1L
	};

	/**
	 * Null when no deleted records fall in range, in which case isRecordDeleted always returns
	 * false.
	 */
	private final NavigableMap<Long, int[]> deletedRecordMap;
	private final long startingRecordNumber;
	
	/**
	 * Lookup cache for isRecordDeleted: the words of the current run, its first record number and
	 * its last covered record. The starting -1 values force a lookup on the first call.
	 */
	int[] currentMap;
	long currentRange = -1;
	long mapSetRecordNumber = -1;
	
	public static SPDDeletedRecordHandler getHandler(JobConf jobConf, String mdfFile) throws IOException {
		// Default range: from record 1 to the last observation, with no data-file offset.
		return getHandler(jobConf, 1, -1L, mdfFile, null);
	}
	
	public static SPDDeletedRecordHandler getHandler(JobConf jobConf, 
													 long firstObs, 
													 long recordCount,
													 String mdfFile, String dpfFile) throws IOException {
		SPDMDFReader mdfReader = new SPDMDFReader(mdfFile, jobConf);
		// A refusal or a failed read closes the reader too.
		try {
	
			// Compressed, encrypted or password-protected metadata is refused; this exception is
			// an IOException, so the catch closes the reader before rethrowing.
			if (mdfReader.isCompressed || mdfReader.isEncrypted || mdfReader.isPasswordProtected) throw new UnsupportedDataTypeException();
		
			long deletedMapHead = mdfReader.getDA_DSFDELMAP();
			// -1 means the metadata has no deleted-record map.
			if (deletedMapHead == -1) {
				// quick return
				mdfReader.close();
				return new SPDDeletedRecordHandler(firstObs);
			}
		
			if (dpfFile != null) {
				// For one data file, firstObs is shifted by the records in the files listed before
				// it, which makes it a dataset-wide record number.
				firstObs = getAdjustedStart(dpfFile, mdfReader, firstObs, jobConf);
			}
		
			// recordCount -1 selects every record up to the end; otherwise firstObs 11 with 100
			// records gives lastObs 110.
			long lastObs = (recordCount == -1) 
						 ? mdfReader.getNumberOfObservations() 
						 : firstObs + recordCount - 1;
		
			ArrayList<BitMapHolder> holder = new ArrayList<BitMapHolder>();
			mdfReader.seek(deletedMapHead+16);
			// Every bitmap has the same byte size: 4096 bytes hold 1024 words and so cover 32768
			// records.
			int bitmapBytes = mdfReader.readInt();
			int numInts = bitmapBytes/4;
			long dmpdirOff = mdfReader.readAlignedLong(deletedMapHead);
		
			long obsCount = numInts * 32;
			// The directory blocks form a list ending at -1; each gives its next offset and
			// numAlloc pairs of bitmap address and first record.
			while (dmpdirOff != -1) {
				mdfReader.seek(dmpdirOff + 8);
				long nextOff = mdfReader.readAlignedLong(dmpdirOff);
				mdfReader.skip(4);
				int numAlloc = mdfReader.readInt();
				long[] bitMapAddrs = new long[numAlloc];
				long[] startingRecords = new long[numAlloc];
				for (int i = 0; i < numAlloc; i++) {
					bitMapAddrs[i] = mdfReader.readLong();
					startingRecords[i] = mdfReader.readLong();
				}
			
				for (int i = 0; i < numAlloc; i++) {
					long bitMapAddr = bitMapAddrs[i];
					long bitMapFirstObs = startingRecords[i];
					long bitMapLastObs = bitMapFirstObs + obsCount - 1; 
					// Bitmaps wholly outside the requested range are skipped.
					if (lastObs < bitMapFirstObs || firstObs > bitMapLastObs) {
						continue;
					}
				
					// yes, this is a map we want to process...
				
					processBitMap(mdfReader, holder, bitMapAddr, numInts, bitMapFirstObs, bitMapLastObs, obsCount, firstObs, lastObs);

				}
			
				dmpdirOff = nextOff;
			}

			mdfReader.close();
		
			// No nonzero bitmap word fell in range, so the handler without a map is returned.
			if (holder.size() == 0 || (holder.size() == 1 && holder.get(0).ints == null)) {
				// quick return
				return new SPDDeletedRecordHandler(firstObs);
			}
		
			// contains deleted records
			return new SPDDeletedRecordHandler(holder,firstObs);
		} catch (IOException e) {
			mdfReader.close();
			throw e;
		}
	}

	private static long getAdjustedStart(String dpfFile, SPDMDFReader mdfReader, long firstObs, JobConf conf) throws IOException {
		String[] dpfFiles = mdfReader.getDPFnames();
		long skippedRecords = 0L;
		long recLen = mdfReader.getPub_odsreclen();
		boolean found = false;
		FileSystem fs = FileSystem.get(conf);
		// Files are summed in the order the metadata lists them until the requested one is
		// reached. With a record length of 100, a 1000-byte first file moves firstObs from 1 to 11
		// for the second file.
		for(String dpf : dpfFiles) {
			
			if (dpfFile.equals(dpf)) {
				firstObs += skippedRecords;
				found = true;
				break;
			}
			
			FileStatus fstat = fs.getFileStatus(new Path(dpf));
			long fileLen = fstat.getLen();
			long fileRecCnt = fileLen/recLen;
			skippedRecords += fileRecCnt;
		}
		
		if (!found) {
			// A data file the metadata does not list is an error rather than a zero offset.
			throw new FileNotFoundException(dpfFile);
		}
		
		return firstObs;
	}

	private static void processBitMap(SPDMDFReader mdfReader,
										ArrayList<BitMapHolder> holder,
										long bitMapAddr,
										int totalInts,
										long bitMapFirstObs,
										long bitMapLastObs,
										long obsCount,
										long firstObs,
										long lastObs) throws IOException {
		long intSkip = 0;
		long byteSkip = 0;
		long startingRecord = bitMapFirstObs;
		
		// handle first obs of the range for this file
		if (bitMapFirstObs < firstObs) {
			// some records should be skipped
			long skip = firstObs - bitMapFirstObs;
			// Only whole words are skipped, so the kept range can start up to 31 records early:
			// bitMapFirstObs 1 and firstObs 70 skip 2 words (8 bytes) and start at record 65.
			intSkip = skip/32;
			byteSkip = intSkip * 4;
			startingRecord = bitMapFirstObs + 32 * intSkip;
			totalInts = (int) (totalInts - intSkip);
		}
		
		// handle the last obs of the range for this file
		if (lastObs > bitMapLastObs) {
			// nothing to skip at the end
			intSkip = 0;
		} else {
			// some records should be skipped
			intSkip = (bitMapLastObs - lastObs)/32;
			// Likewise, only whole trailing words past lastObs are dropped.
			totalInts -= (int) intSkip;
		}
		
		mdfReader.seek(bitMapAddr+byteSkip);
		
		boolean usedPrevious = false;
		BitMapHolder currentHolder = null;
		// A zero word ends the current run. Each nonzero word joins the open holder, or starts a
		// new one at its own record number when there is none or the holder is full.
		// startingRecord advances 32 for every word read, zero or not.
		while (totalInts-- > 0) {
			int map = mdfReader.readInt();
			if (map == 0) {
				usedPrevious = false;
			} else {
				if (usedPrevious) {
					boolean success = currentHolder.add(map);
					if (!success) {
						usedPrevious = false;
					}
				}
				
				if (!usedPrevious) {
					currentHolder = new BitMapHolder(startingRecord);
					currentHolder.add(map);
					usedPrevious = true;
					holder.add(currentHolder);
				}
		}
			startingRecord += 32;
		}
	}
	
	public boolean isRecordDeleted(long recordNumber) {
		
		if (deletedRecordMap == null) return false;
		
		// The cached run is reused while the record stays between mapSetRecordNumber and
		// currentRange; otherwise floorEntry finds the nearest key at or below it.
		if (recordNumber > currentRange || recordNumber < mapSetRecordNumber) {
			// get the correct mapSet
			Map.Entry<Long, int[]> entry = deletedRecordMap.floorEntry(recordNumber);
			// Records before the first run have no entry and are not deleted.
			if (entry == null) {
				currentMap = null;
				currentRange = -1;
				mapSetRecordNumber = -1;
				return false;
			}
			currentMap = entry.getValue();
			mapSetRecordNumber = entry.getKey();
			if (currentMap != null) {
				long includedRecords = 32 * currentMap.length;
				currentRange = mapSetRecordNumber + includedRecords - 1; 
				
			} else {
				// A null value marks a gap after a run. The gap is cached up to the record before
				// the next key, or for 32 records when no key follows.
				entry = deletedRecordMap.higherEntry(recordNumber);
				if (entry != null) {
					long nextEntry = entry.getKey();
					
					currentRange = nextEntry - 1;
				} else {
					currentRange = mapSetRecordNumber + 31;
				}
				
			}
		}
		
		if (currentMap == null) {
			// no deleted records in the current range
			return false;
		}
		
		// Example: for a run starting at 65, record 100 gives offset 35, word 1 and mask index 3,
		// which tests the fourth-highest bit.
		int offset = (int) (recordNumber - mapSetRecordNumber);
		int whichInt = offset/32;
		int deletedMask = currentMap[whichInt];
		
		long recordMask = RECORD_MASK[offset % 32];
		
		return ((deletedMask & recordMask) != 0);
	}
	
	/**
	 * A run of consecutive bitmap words. lastRecordNumber is the last record the words cover; it
	 * starts one before startingRecordNumber and grows by 32 per word.
	 */
	private static class BitMapHolder implements Comparable<BitMapHolder> {
		long startingRecordNumber;
		long lastRecordNumber;
		ArrayList<Integer> ints = new ArrayList<Integer>();
		
		public BitMapHolder(long startingRecord) {
			this.startingRecordNumber = startingRecord;
			this.lastRecordNumber = startingRecordNumber - 1;
		}
		
		public int[] getIntArray() {
			int intCount = ints.size();
			int[] intArray = new int[intCount];
			for (int i = 0; i < intCount; i++) {
				intArray[i] = ints.get(i);
			}
			return intArray;
		}
		
		public boolean add(ArrayList<Integer> ints) {
			if (this.ints.size() + ints.size() > Integer.MAX_VALUE) return false;
			for (int i : ints) {
				this.ints.add(i);
				this.lastRecordNumber += 32;
			}
			return true;
		}
		
		public boolean add(int map) {
			if (this.ints.size() == Integer.MAX_VALUE) return false;
			this.ints.add(map);
			this.lastRecordNumber += 32;
			return true;
		}

		/**
		 * Orders holders by first record only, for the sort in the constructor.
		 */
		public int compareTo(BitMapHolder o) {
			
			if (startingRecordNumber > o.startingRecordNumber) {
				return 1;
			}
			
			if (startingRecordNumber < o.startingRecordNumber) {
				return -1;
			}
			
			return 0;
		}
	}

	private SPDDeletedRecordHandler(ArrayList<BitMapHolder> holders, long firstObs) throws IOException {
		this.startingRecordNumber = firstObs;
		
		// Sorting by first record lets adjacent runs be merged in one pass. A holder whose first
		// record comes right after the current holder's last is appended; any other holder closes
		// the current run.
		Collections.sort(holders);
		int holderCount = holders.size();
		deletedRecordMap = new TreeMap<Long, int[]>();
		
		BitMapHolder currentHolder = holders.get(0);
		for (int i = 1; i < holderCount; i++) {
			BitMapHolder holder = holders.get(i);
			if (holder.startingRecordNumber == currentHolder.lastRecordNumber + 1) {
				if (!currentHolder.add(holder.ints)) {
					// bitmap cant hold all ints
					addToNavMap(currentHolder, false);
					currentHolder = holder;
				}
			} else {
				// next addTo contains a gap;
				addToNavMap(currentHolder, true);
				currentHolder = holder;
			}
		}
		
		// The last run is stored after the loop, since the loop stores a run only when the next
		// one starts.
		addToNavMap(currentHolder, true);
	}
	
	private void addToNavMap(BitMapHolder currentHolder, boolean addNullMap) {
		int[] value = currentHolder.getIntArray();
		Long key = new Long(currentHolder.startingRecordNumber);
		deletedRecordMap.put(key, value);
		
		// The null entry one past the run tells isRecordDeleted where the run ends. A later run
		// starting at that key replaces the null with its own words.
		deletedRecordMap.put(new Long(currentHolder.lastRecordNumber + 1), null);
	}
	
	private SPDDeletedRecordHandler(long firstObs) {
		this.startingRecordNumber = firstObs;
		this.deletedRecordMap = null;
	}

	/**
	 * First record number of the range. It is shifted by getAdjustedStart only when the metadata
	 * has a deleted map and a data file was given.
	 */
	public long getStartingRecord() {
		return startingRecordNumber;
	}
}
