package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Reads fixed-length records from one split of a dpf file and skips records that the
 * deleted-record handler marks as deleted. Each key is the byte offset of its record in the file.
 */
public class SPDRecordReader extends SuperReaderSuperClass<LongWritable, BytesWritable> {

	private final static Logger			logger					= Logger.getLogger(SPDRecordReader.class);
	private final boolean				debugEnabled			= logger.isDebugEnabled();

	final BytesWritable					recordValue;
	final LongWritable					recordKey;
	final FSDataInputStream				fsInputStream;

	private long						start;
	private long						position;
	private long						last_position;
	private long						length;
	private final int					recordLength;
	private long						currentSpdRecord;
	byte[]								bytearray;

	SPDDeletedRecordHandler				deletedRecords;

	private final String				mdfFile;

	public SPDRecordReader(InputSplit inSplit, JobConf jobConf, Reporter reporter) throws IOException {
		super(reporter);

		FileSplit split = (FileSplit) inSplit;
		Path splitPath = split.getPath();
		FileSystem fs = FileSystem.get(jobConf);
		// An explicitly configured mdf path takes precedence over a search. Null means the search
		// found no single match, and construction fails.
		mdfFile = getMdfFileName(jobConf, splitPath, fs);
		if (null == mdfFile) {

			throw new IOException(MapperUtil.getResourceBundle(jobConf).getString("reader.spd.no.mdf.path.specified.in.job.configuration.txt"));
		}

		recordKey = new LongWritable();
		recordValue = new BytesWritable();
		// Defaults to 0 when unset. initializeSplit divides by this value, so a positive record
		// length must be configured.
		recordLength = jobConf.getInt(MetadataConfigParms.INPUT_META_RECLEN.getConfigParm(), 0);
		bytearray = new byte[recordLength];
		fsInputStream = fs.open(splitPath);

		try {
			initializeSplit(split, jobConf);
		} catch (IOException e) {
			fsInputStream.close();
			throw e;
		}
	}

	private String getMdfFileName(JobConf jobConf, Path splitPath, FileSystem fs) {

		String m_mdfFile = jobConf.get(InputParms.SPD_MDF_FILE.getConfigParm(), "");

		// A blank or whitespace-only setting counts as unset.
		if (m_mdfFile.trim().length() == 0) {
			// Not specified, search for the mdf near the dpf file.

			m_mdfFile = null;
			if (debugEnabled) {
				logger.debug(InputParms.SPD_MDF_FILE.getConfigParm() + " was not specified, searching for  mdf ");
			}
			String splitName = splitPath.getName();
			String dpfPartName = getPartName(splitName);
			// A name with no part before a dot has no mdf to search for.
			if (null == dpfPartName) {
				return null;
			}

			Path parentPath = splitPath.getParent();
			// The grandparent directory is searched first. The split's own directory is searched
			// only if that finds nothing.
			Path grandparentPath = parentPath != null ? parentPath.getParent() : null;

			MdfFilter filter = new MdfFilter(dpfPartName, fs);
			if (null != grandparentPath) {

				// Look here first.

				if (debugEnabled) {

					logger.debug("looking in parent directory " + grandparentPath.toUri().getPath());
				}
				m_mdfFile = findMdf(fs, grandparentPath, dpfPartName, filter);
				if (debugEnabled && null != m_mdfFile) {

					logger.debug("Using mdf file found in parent directory " + m_mdfFile);
				}
			}
			if (null == m_mdfFile) {

				// Look in the dpf split directory, next.
				if (debugEnabled) {
					logger.debug("not found in parent directory, looking in the dpf directory " + parentPath.toUri().getPath());
				}

				m_mdfFile = findMdf(fs, parentPath, dpfPartName, filter);
				if (debugEnabled && null != m_mdfFile) {
					logger.debug("Using mdf file found in the dpf file directory " + m_mdfFile);
				}

			}
		}
		return m_mdfFile;
	}

	/**
	 * Returns the text before the first dot, so "abc.dpf" gives "abc". Returns null when there is
	 * no dot or the name starts with one.
	 */
	private String getPartName(String fileName) {
		String partName = null;

		int firstDot = fileName.indexOf('.');
		if (firstDot > 0) {
			partName = fileName.substring(0, firstDot);
		}
		return partName;
	}

	/**
	 * Returns a path only when exactly one file matches. No match, several matches or a listing
	 * error all return null.
	 */
	private String findMdf(FileSystem fs, Path searchPath, String dpfPartName, MdfFilter filter) {
		String m_mdfFile = null;
		try {

			FileStatus[] fileList = fs.listStatus(searchPath, filter);
			if (fileList.length == 1) {

				m_mdfFile = fileList[0].getPath().toUri().getPath();
			} else if (fileList.length > 1) {
				if (debugEnabled) {

					logger.debug("listStatus of directory " + searchPath.toUri().getPath() + " return more than one file!: ");

					for (FileStatus file : fileList) {

						logger.debug("\n\t" + file.getPath().getName());
					}
				}
			}
		} catch (IOException e) {

			if (debugEnabled) {
				logger.debug("Error searching path " + searchPath.toUri().getPath() + " : " + e.getMessage());
			}
		}
		return m_mdfFile;
	}

	private void initializeSplit(FileSplit split, JobConf jobConf) throws IOException {
		start = split.getStart();
		position = start;
		length = split.getLength();
		last_position = position + length;

		// The split must hold whole records. With recordLength 100, a length of 250 is rejected.
		if ((length % recordLength) > 0) {
			// not a multiple of recordLength
			String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reader.binary.incomplete.records.error.fmt.txt"), length, recordLength);
			throw new IOException(msgDetail);
		}
		// Position the stream at the beginning of our portion of the file.
		fsInputStream.seek(position);

		// Record numbers are 1-based. With recordLength 100 and start 500, the first record is
		// number 6.
		long startingRecordNumber = (position / recordLength) + 1;
		long recordCount = length / recordLength;

		String dpfFile = split.getPath().toUri().getPath();
		if (debugEnabled) {
			logger.debug("processing " + dpfFile + " at position " + position + " length " + length + "; starting Record Number is " + startingRecordNumber
					+ "; record count is " + recordCount);
			logger.debug("MDF file: " + mdfFile);
		}
		// The handler decides which record number the split starts at and which numbers are
		// deleted. currentSpdRecord must advance in step with position.
		deletedRecords = SPDDeletedRecordHandler.getHandler(jobConf, startingRecordNumber, recordCount, mdfFile, dpfFile);
		currentSpdRecord = deletedRecords.getStartingRecord();

		if (debugEnabled) {

			logger.debug("Split starts with SPD Record " + currentSpdRecord + " and ends with SPD Record " + (currentSpdRecord + recordCount - 1));
		}

	}

	@Override
	public void close() throws IOException {
		if (fsInputStream != null) {
			fsInputStream.close();
		}

	}

	@Override
	public LongWritable createKey() {
		// The same instances are returned on every call, and next() overwrites their contents.
		return recordKey;
	}

	@Override
	public BytesWritable createValue() {
		return recordValue;
	}

	@Override
	public long getPos() throws IOException {
		return position;
	}

	@Override
	public float getProgress() throws IOException {
		// An empty split reports full progress instead of dividing by zero.
		if (length == 0) {
			return 1.0f;
		} else {
			return Math.min(1.0f, (position - start) / (float) (length));
		}
	}

	@Override
	public boolean next(LongWritable key, BytesWritable value) throws IOException {
		byte[] nextRecord = next();
		if (nextRecord != null) {

			// The key is the file position of the record just read
			key.set(position - recordLength);

			// Copy the record into the value
			value.set(nextRecord, 0, recordLength);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public byte[] next() throws IOException {

		// The equality test against last_position relies on the split being a whole number of
		// records, so position lands on it exactly.
		while (position != last_position && deletedRecords.isRecordDeleted(currentSpdRecord)) {
			// Record is deleted
			fsInputStream.skip(recordLength);
			position += recordLength;
			currentSpdRecord++;
		}
		if (position != last_position) {

			// The returned array is reused and is overwritten by the following call.
			fsInputStream.readFully(bytearray);
			position += recordLength;
			currentSpdRecord++;
			return bytearray;
		}

		return null;
	}

	@Override
	public boolean reset(JobConf jobConf, FileSplit split) throws IOException {

		// Reuses the open stream; initializeSplit seeks it to the new split's start.
		initializeSplit(split, jobConf);
		return true;
	}

	/**
	 * Accepts only regular files named <part>.mdf.<middle>.spds9, where <part> equals the dpf part
	 * name. Either lower or upper case is accepted for "mdf." and ".spds9".
	 */
	class MdfFilter implements PathFilter {

		String			filterFirstPart;
		FileSystem		fs;
		int				filterPartLen;
		static final String	mdf_u	= "MDF.";
		static final String	mdf_l	= "mdf.";
		static final String	spds_l	= ".spds9";
		static final String	spds_u	= ".SPDS9";

		public MdfFilter(String name, FileSystem fs) {
			this.filterFirstPart = name;
			this.fs = fs;
			filterPartLen = this.filterFirstPart.length();
		}

		@Override
		public boolean accept(Path path) {

			if (debugEnabled) {
				logger.debug("Filter checking file " + path);
			}
			try {
				if (!fs.isFile(path)) {

					return false;
				}

				String fileName = path.getName();
				int firstDot = fileName.indexOf('.');
				if (firstDot <= 0) {
					return false;
				}
				int fileNameLen = fileName.length();

				// The first dot must fall right after a prefix as long as the part name. The
				// length bound (1 + 4 + 6 + 5) requires a middle of at least 5 characters.
				if (filterPartLen != firstDot || fileNameLen < filterPartLen + 16) {
					return false;
				}

				String fileFirstPart = fileName.substring(0, firstDot);
				String fileMdfPart = fileName.substring(firstDot + 1, firstDot + 5);
				String fileSpdsPart = fileName.substring(fileNameLen - 6);
				return (fileFirstPart.equals(filterFirstPart) && ((fileMdfPart.equals(mdf_l)) || (fileMdfPart.equals(mdf_u))) && ((fileSpdsPart.equals(spds_l)) || (fileSpdsPart
						.equals(spds_u))));

			} catch (IOException e) {

				if (debugEnabled) {
					logger.debug("Error processing mdf file directory: " + e.getMessage());
				}
				// A file whose status cannot be read is rejected rather than failing the search.
				return false;
			}
		}
	}
}
