package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Reads the header of an SPD metadata (.mdf) file from a Hadoop file system, working out byte
 * order and 8-byte alignment from the requirements vector. The constructor reads the whole header
 * in one forward pass, so the order of the reads below is the file layout.
 */
public class SPDMDFReader {

	private static final Logger logger = Logger
			.getLogger(SPDMDFReader.class);

	/**
	 * Taken once per instance, so changing the log level later does not affect a reader that
	 * already exists.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();

	// Requirements vector byte positions used to set endian and alignment
	private static final int RV_ENDIAN_BYTE = 9;
	private static final int RV_DOUBLE_BYTE = 7;
	private static final int RV_INT64_BYTE = 15;
	private static final byte ALIGN_8 = 0x03;

	private static final int DA_XOECOMPRESSED = 0x01;
	private static final int DA_XOEENCRYPTED = 0x02;
	private static final int DA_XOESASPW = 0x04;
	private static final int DA_XOETKENCRYPTED = 0x100000;

	private static final int SPDE_RV_INCOM64 = 1;
	private static final int SPDE_RV_INCOMMDF = 11;
	private static final int SPDE_RV_INCOMIDX = 12;
	private static final int SPDE_RV_INCOMCKY = 256;
	private static final int SPDE_RV_INCOMENCIDX = 512;

	/**
	 * Per reader, set by storeRVInfo from the requirements vector of this file.
	 */
	private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	private static int LONG_LENGTH = 8;
	private static int DOUBLE_LENGTH = 8;
	private static int INT_LENGTH = 4;
	private static int SHORT_LENGTH = 2;
	private boolean align_double = true;
	private boolean align_int64 = true;

	// Offsets
	long DA_DSFHEAD;
	long DA_DSFXOEHEAD;
	long DA_DSFNAMESTR;
	long DA_DSFIDXHEAD;
	long DA_DSFDATAFIB;
	long DA_DSFDELMAP;
	long DA_DSFSORT;
	long DA_DSFOWNER;
	long DA_DSFVBHEAD;
	long DA_DSFXCHEAD;
	long DA_DSFSTRPHEAD;
	long DA_DSFBACKUP;
	long DA_DSFISTATS;
	long DA_DSFCOLCKY;

	// DSRVDAT values ---------------------------------------------------------
	// If the first requirements vector byte is 0 then it is an SPDS file
	// Read at offset 0
	int dsrvhdr; // DSRVDAT
	// Read at offset 4
	short dsrvver; // DSRVDAT version
	// Read at offset 6
	short dsrvlen; // DSRVDAT length

	// Read at offset 8
	byte[] requirementsVector; // requirements vector

	// Read at offset 32
	byte[] dsrvgro; // Grow area if available

	// Read at offset 64
	int dsrvico; // Incompatible conditions

	// Read at offset 68
	byte[] dsreqv1; // Additional requirements vector, if available

	// Read at offset dsrvlen
	int hdr_NE_info; // NE = Not Encrypted
	int hdr_version;
	int hdr_length;
	long overflow;
	long filesize;

	int modtime;
	int revision;
	int hipath;
	int pdesize;
	int numpde;
	int topused;
	int botused;
	int numstripes;
	int stripesize;
	int nfreeseg;
	int freesegoff;
	int creflags;
	int namelen;
	long encrypttime;
	int encrypttype;
	int encryptmode;
	byte[] encryptvalid;

	// PDE data in the dataset ods header
	int DPFnumpde = 0;

	// In the ODS header
	int ods_version;
	int ods_length;
	int origtime;
	int sasver;
	int flags;
	int mdtype;

	// Locale info
	private final String locale;
	private final int encoding;
	private final String systemName;
	private final String language;

	// Public portion of SASHDR
	// At (DA_DSFXOEHEAD+8)
	long pub_numobs;
	long pub_numdelete;
	long pub_idxsegsize;
	long pub_partsize;
	long pub_partfactor;
	int pub_odsreclen; // record length of the ods file
	int pub_ioreclen;
	int pub_obslen; // observation length

	boolean isSPDS = false;
	boolean isEncrypted = false;
	boolean isCompressed = false;
	boolean isPasswordProtected = false;

	FSDataInputStream in;

	private final long fileLength;

	public SPDMDFReader(String mdfFileName, JobConf jobConf)
			throws IOException {

		FileSystem fs = FileSystem.get(jobConf);
		Path mdfPath = new Path(mdfFileName);
		fileLength = fs.getFileStatus(mdfPath).getLen();
		in = fs.open(mdfPath);
		// Closed again when the header is refused or cannot be read, since no reader is returned.
		try {

			// Read 4 bytes
			dsrvhdr = readInt();

			// Ensure for version and length use ByteOrder.BIG_ENDIAN
			// Read 2 bytes from offset 4
			byte[] bytes = readBytes(2);
			// Version and length are always big-endian, whatever the requirements vector says.
			dsrvver = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
					.getShort();

			// Read 2 bytes from offset 6
			bytes = readBytes(2);
			dsrvlen = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
					.getShort();

			// Read from offset 8
			requirementsVector = readBytes(24);

			// Read 32 bytes of grow area
			dsrvgro = readBytes(32);

			// Read 4 bytes from offset 64
			byte[] dsrvicoByte = readBytes(4);
			// Endian setting is not done now
			dsrvico = ByteBuffer.wrap(dsrvicoByte).order(byteOrder).getInt();

			// Additional requirements vector
			dsreqv1 = readBytes(24);

			// Set byte order to be used for upcoming reads
			if (requirementsVector[0] == 0) {
				// It is SPDS file
				isSPDS = true;
			} else {
				if (dsrvico != 0) {
					// dsrvico != 0, need to check incompatible conditions
					if (debugEnabled) {
						logger.debug("dsrvico is " + dsrvico
								+ "; " + "Using hidden requirements vector from mdf ");
					}
					storeRVInfo(dsreqv1);

					// set dsrvico based on the endian
					if (byteOrder == ByteOrder.BIG_ENDIAN) {
						// Redecode the same four bytes now that the byte order is known. The masks
						// below must see the value in file order.
						dsrvico = ByteBuffer.wrap(dsrvicoByte)
								.order(byteOrder).getInt();
					}

					int reason_code = dsrvico;

					// The test needs every bit of the mask to be set. With a mask of 11 (bits 1, 2 and
					// 8), a value of 3 does not match.
					if ((dsrvico & SPDE_RV_INCOMMDF) == SPDE_RV_INCOMMDF) {
						// The meta data file containing a datafile(.mdf) is
						// encrypted, we can not read this currently
						throw new IOException(
								MapperUtil
										.getResourceBundle(jobConf)
										.getString(
												"reader.spd.unsupported.encrypted.error.txt"));
					}

					// The cleared bits are tolerated. For example, dsrvico 0x201 clears down to 0 and
					// the file is accepted, while any bit left over rejects it.
					if ((reason_code & SPDE_RV_INCOM64) == SPDE_RV_INCOM64)
						reason_code &= (~SPDE_RV_INCOM64);

					if ((reason_code & SPDE_RV_INCOMIDX) == SPDE_RV_INCOMIDX)
						reason_code &= (~SPDE_RV_INCOMIDX);

					if ((reason_code & SPDE_RV_INCOMCKY) == SPDE_RV_INCOMCKY)
						reason_code &= (~SPDE_RV_INCOMCKY);

					if ((reason_code & SPDE_RV_INCOMENCIDX) == SPDE_RV_INCOMENCIDX)
						reason_code &= (~SPDE_RV_INCOMENCIDX);

					if (reason_code != 0) {
						String msgDetail = MessageFormat
								.format(MapperUtil
										.getResourceBundle(jobConf)
										.getString(
												"reader.spd.unsupported.feature.error.txt"),
										dsrvico);
						throw new IOException(msgDetail);
					}
				} else {
					storeRVInfo(requirementsVector);
				}
			}

			// read encrypttime, encrypttype, encryptmode, encryptvalid
			encrypttime = readLong();
			encrypttype = readInt();
			encryptmode = readInt();
			encryptvalid = readBytes(12);

			// The header starts at dsrvlen. Everything between 120 and dsrvlen is skipped.
			seek(dsrvlen);

			hdr_NE_info = readInt();

			// set isEncrypted based on hdr_NE_info; encrypted files are not supported
			if ((hdr_NE_info == 2) || (hdr_NE_info == 4) || (hdr_NE_info == 5)) {
				isEncrypted = true;
				throw new IOException(
						MapperUtil
								.getResourceBundle(jobConf)
								.getString(
										"reader.spd.unsupported.encrypted.error.txt"));
			}

			hdr_version = readInt();
			hdr_length = readInt();
			// Aligned relative to file offset 0, not to dsrvlen. For example, with dsrvlen 120 the
			// stream is at 132 after three ints, so 4 bytes are skipped and the read starts at 136.
			overflow = readAlignedLong(0);
			filesize = readAlignedLong(0);
			modtime = readInt();
			revision = readInt();
			hipath = readInt();
			pdesize = readInt();
			numpde = readInt();
			topused = readInt();
			botused = readInt();
			numstripes = readInt();
			stripesize = readInt();
			nfreeseg = readInt();
			freesegoff = readInt();
			creflags = readInt();
			namelen = readInt();

			// Seek to DSFHEAD
			DA_DSFHEAD = hdr_length + pdesize;
			long position = DA_DSFHEAD;
			seek(position);

			ods_version = readInt();
			ods_length = readInt();
			origtime = readInt();
			sasver = readInt();
			flags = readInt();
			mdtype = readInt();

			// Offsets calculated wrt DSFHEAD
			DA_DSFXOEHEAD = readAlignedLong(DA_DSFHEAD);
			DA_DSFNAMESTR = readLong();
			DA_DSFIDXHEAD = readLong();
			DA_DSFDATAFIB = readLong();
			DA_DSFDELMAP = readLong();
			DA_DSFSORT = readLong();
			DA_DSFOWNER = readLong();
			DA_DSFVBHEAD = readLong();
			DA_DSFXCHEAD = readLong();
			DA_DSFSTRPHEAD = readLong();
			DA_DSFBACKUP = readLong();
			DA_DSFISTATS = readLong();
			DA_DSFCOLCKY = readLong();

			// Seek to DSFXOEHEAD
			position = DA_DSFXOEHEAD;
			seek(position);

			// From the start of XOEHEAD: skip 0 to 8, three longs to 32, partsize at 32 with no
			// padding, partfactor to 48, three ints to 60.
			skip(8);
			pub_numobs = readLong();
			pub_numdelete = readLong();
			pub_idxsegsize = readLong();
			pub_partsize = readAlignedLong(DA_DSFXOEHEAD);
			pub_partfactor = readLong();
			pub_odsreclen = readInt();
			pub_ioreclen = readInt();
			pub_obslen = readInt();

			// Skip 84 when doubles are 8-byte aligned, otherwise 80
			if (align_double)
				skip(84);
			else
				skip(80);
			// jump to locale
			byte[] localebytes = readBytes(32);
			// Decoded with the platform default charset and trimmed of padding. The same applies to
			// language and systemName.
			locale = new String(localebytes).trim();
			encoding = readInt();
			skip(8);
			byte[] langbytes = readBytes(4);
			language = new String(langbytes).trim();
			// unused field
			readInt();
			// This local shadows the field. getFlags returns the ODS header flags read at
			// DA_DSFHEAD+16, not these XOE flags.
			int flags = readInt();

			if ((flags & DA_XOECOMPRESSED) != 0)
				isCompressed = true;
			if (((flags & DA_XOEENCRYPTED) != 0)
					|| ((flags & DA_XOETKENCRYPTED) != 0))
				isEncrypted = true;
			if ((flags & DA_XOESASPW) != 0)
				isPasswordProtected = true;

			skip(24);
			byte[] sysnamebytes = readBytes(8);
			systemName = new String(sysnamebytes).trim();
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * Reads and returns DPFnames
	 * 
	 * @return returns DPFnames in form of String[]
	 * @throws IOException
	 */
	public String[] getDPFnames() throws IOException {
		// Follows the overflow link at offset 136 of each block until it reads 0, and uses the
		// last block in the chain. Name offsets are relative to that block.
		long blockStart = DA_DSFDATAFIB;
		long position;
		long blockOverflow = 0;

		do {
			blockStart = blockOverflow == 0 ? DA_DSFDATAFIB : blockOverflow;
			position = blockStart + 136;
			seek(position);
			blockOverflow = readLong();
		} while (blockOverflow != 0);

		// The overflow long ends at blockStart+144. After this skip the count is read at
		// blockStart+168.
		skip(24);

		DPFnumpde = readInt();

		// Skip 100 when doubles are 8-byte aligned, otherwise 96
		if (align_double)
			skip(100);
		else
			skip(96);

		// Each entry is two ints (8 bytes), so the count must fit in the bytes left in the file.
		// This rejects negative or huge counts before any arrays are allocated.
		if (DPFnumpde < 0
				|| (long) DPFnumpde * (2L * INT_LENGTH) > fileLength - in.getPos()) {
			throw new IOException("Invalid DPF entry count: " + DPFnumpde);
		}

		int[] dpfLength = new int[DPFnumpde];
		int[] dpfOffset = new int[DPFnumpde];
		String[] dpfnames = new String[DPFnumpde];
		for (int i = 0; i < DPFnumpde; i++) {
			dpfLength[i] = readInt();
			dpfOffset[i] = readInt();
		}

		for (int i = 0; i < DPFnumpde; i++) {
			position = blockStart + dpfOffset[i];
			// The entry must lie wholly inside the file. A count of 0 gives an empty array.
			if (dpfLength[i] < 0 || position < 0
					|| position + dpfLength[i] > fileLength) {
				throw new IOException("Invalid DPF name entry: offset "
						+ dpfOffset[i] + ", length " + dpfLength[i]);
			}
			seek(position);
			byte[] dpfbyteArray = readBytes(dpfLength[i]);
			dpfnames[i] = new String(dpfbyteArray);
		}
		return dpfnames;
	}

	/**
	 * Stores double and 64 bit integer alignment and the byte order given by
	 * the requirements vector
	 * 
	 * @param RV
	 *            - Byte Array containing RV information
	 */
	public void storeRVInfo(byte[] RV) {
		// Both low bits of ALIGN_8 must be set. A byte of 0x01 turns alignment off.
		byte testByte = RV[RV_DOUBLE_BYTE];
		if ((testByte & ALIGN_8) != ALIGN_8) {
			align_double = false;
		}

		testByte = RV[RV_INT64_BYTE];
		if ((testByte & ALIGN_8) != ALIGN_8) {
			align_int64 = false;
		}

		// A zero byte selects big-endian. A nonzero byte keeps this reader's little-endian
		// default.
		if (RV[RV_ENDIAN_BYTE] == 0) {
			byteOrder = ByteOrder.BIG_ENDIAN;
		}
	}

	/**
	 * Shares this reader's stream and its position. After construction the stream sits just past
	 * systemName.
	 */
	public FSDataInputStream getInputStream() {
		return in;
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// Close errors are printed and not rethrown.
			e.printStackTrace();
		}
	}

	/**
	 * Wrapper method to skip certain number of bytes
	 * 
	 * @param bytes
	 *            - number of bytes need to be skipped
	 * @throws IOException
	 */
	public void skip(long bytes) throws IOException {
		in.skip(bytes);
	}
	
	public void seek(long location) throws IOException {
		in.seek(location);
	}

	/**
	 * Fills given buffer with data read from input stream and returns number of
	 * bytes read
	 * 
	 * @param buffer
	 *            - buffer to fill completely
	 * @return number of bytes read
	 * @throws IOException
	 */
	public int fillBuffer(byte[] buffer) throws IOException {
		int bytesCount = 0;
		int bytesRead;

		// read may return fewer bytes than asked for, so keep reading until the buffer is full. A
		// return of -1 before that means the file ended early.
		while (bytesCount < buffer.length) {
			bytesRead = in.read(buffer, bytesCount, buffer.length - bytesCount);
			if (bytesRead < 0) {
				throw new EOFException();
			}
			bytesCount += bytesRead;
		}
		if (bytesCount < buffer.length) {
			throw new EOFException();
		}
		return bytesCount;
	}

	/**
	 * Reads 4 bytes in buffer and returns int from that buffer
	 * 
	 * @return int value read from stream
	 * @throws IOException
	 */
	public int readInt() throws IOException {
		byte[] intByte = new byte[INT_LENGTH];
		fillBuffer(intByte);
		return ByteBuffer.wrap(intByte).order(byteOrder).getInt();
	}

	/**
	 * Reads bytes from stream and stores in byte array
	 * 
	 * @param numBytes
	 *            - Number of bytes that need to be in byte array
	 * @return byte array with read number of bytes in stream
	 * @throws IOException
	 */
	public byte[] readBytes(int numBytes) throws IOException {
		byte[] bytes = new byte[numBytes];
		fillBuffer(bytes);
		return bytes;
	}

	/**
	 * Read 8 bytes in buffer and returns long from that buffer
	 * 
	 * @return long value read from stream
	 * @throws IOException
	 */
	public long readLong() throws IOException {
		byte[] longByte = new byte[LONG_LENGTH];
		fillBuffer(longByte);
		return ByteBuffer.wrap(longByte).order(byteOrder).getLong();
	}

	/**
	 * Read long (64 bit), aligned to 8 bytes relative to struct_start if
	 * required
	 * 
	 * @throws IOException
	 */
	public long readAlignedLong(long struct_start) throws IOException {
		if (align_int64) {
			align8Byte(struct_start);
		}
		return readLong();
	}

	/**
	 * 
	 * Read 8 bytes in buffer and returns double from that buffer
	 * 
	 * @return double value read from stream
	 * @throws IOException
	 */
	public double readDouble(long struct_start) throws IOException {
		if (align_double) {
			align8Byte(struct_start);
		}
		byte[] doubleByte = new byte[DOUBLE_LENGTH];
		fillBuffer(doubleByte);
		return ByteBuffer.wrap(doubleByte).order(byteOrder).getDouble();
	}

	/**
	 * Read 2 bytes in buffer and returns short from that buffer
	 * 
	 * @return short value read from stream
	 * @throws IOException
	 */
	public short readShort() throws IOException {
		byte[] shortByte = new byte[SHORT_LENGTH];
		fillBuffer(shortByte);
		return ByteBuffer.wrap(shortByte).order(byteOrder).getShort();
	}

	/**
	 * Pads to the next multiple of 8 counted from struct_start. For example, with position 1013
	 * and start 1000 the offset is 13, 13 % 8 = 5, so 3 bytes are skipped to reach 1016.
	 */
	private void align8Byte(long struct_start) throws IOException {
		long position = in.getPos();
		long offset = position - struct_start;
		long currAlign = offset % 8;

		if (currAlign != 0) {
			skip(8 - currAlign);
		}
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}
	
	/***********************************************************
	 * Getters
	 */
	public long getDA_DSFHEAD() {
		return DA_DSFHEAD;
	}

	public long getDA_DSFXOEHEAD() {
		return DA_DSFXOEHEAD;
	}

	public long getDA_DSFNAMESTR() {
		return DA_DSFNAMESTR;
	}

	public long getDA_DSFIDXHEAD() {
		return DA_DSFIDXHEAD;
	}

	public long getDA_DSFDATAFIB() {
		return DA_DSFDATAFIB;
	}

	public long getDA_DSFDELMAP() {
		return DA_DSFDELMAP;
	}

	public long getDA_DSFSORT() {
		return DA_DSFSORT;
	}

	public long getDA_DSFOWNER() {
		return DA_DSFOWNER;
	}

	public long getDA_DSFVBHEAD() {
		return DA_DSFVBHEAD;
	}

	public long getDA_DSFXCHEAD() {
		return DA_DSFXCHEAD;
	}

	public long getDA_DSFSTRPHEAD() {
		return DA_DSFSTRPHEAD;
	}

	public long getDA_DSFBACKUP() {
		return DA_DSFBACKUP;
	}

	public long getDA_DSFISTATS() {
		return DA_DSFISTATS;
	}

	public long getDA_DSFCOLCKY() {
		return DA_DSFCOLCKY;
	}

	public int getBotused() {
		return botused;
	}

	public int getCreflags() {
		return creflags;
	}

	public byte[] getDsreqv1() {
		return dsreqv1;
	}

	public byte[] getDsrvgro() {
		return dsrvgro;
	}

	public int getDsrvhdr() {
		return dsrvhdr;
	}

	public int getDsrvico() {
		return dsrvico;
	}

	public short getDsrvlen() {
		return dsrvlen;
	}

	public short getDsrvver() {
		return dsrvver;
	}

	public int getEncryptmode() {
		return encryptmode;
	}

	public long getEncrypttime() {
		return encrypttime;
	}

	public int getEncrypttype() {
		return encrypttype;
	}

	public byte[] getEncryptvalid() {
		return encryptvalid;
	}

	public long getFilesize() {
		return filesize;
	}

	public int getFlags() {
		return flags;
	}

	public int getFreesegoff() {
		return freesegoff;
	}

	public int getHdr_NE_info() {
		return hdr_NE_info;
	}

	public int getHdr_length() {
		return hdr_length;
	}

	public int getHdr_version() {
		return hdr_version;
	}

	public int getHipath() {
		return hipath;
	}

	public int getMdtype() {
		return mdtype;
	}

	public int getModtime() {
		return modtime;
	}

	public int getNamelen() {
		return namelen;
	}

	public int getNfreeseg() {
		return nfreeseg;
	}

	public int getNumpde() {
		return numpde;
	}

	public int getNumstripes() {
		return numstripes;
	}

	public int getOds_length() {
		return ods_length;
	}

	public int getOds_version() {
		return ods_version;
	}

	public int getOrigtime() {
		return origtime;
	}

	public long getOverflow() {
		return overflow;
	}

	public int getPdesize() {
		return pdesize;
	}

	public long getPub_idxsegsize() {
		return pub_idxsegsize;
	}

	public int getPub_ioreclen() {
		return pub_ioreclen;
	}

	public long getNumberDeleted() {
		return pub_numdelete;
	}

	public long getNumberOfObservations() {
		return pub_numobs;
	}

	public int getObservationLength() {
		return pub_obslen;
	}

	public int getPub_odsreclen() {
		return pub_odsreclen;
	}

	public long getPub_partfactor() {
		return pub_partfactor;
	}

	public long getPub_partsize() {
		return pub_partsize;
	}

	public byte[] getRequirementsVector() {
		return requirementsVector;
	}

	public int getRevision() {
		return revision;
	}

	public int getSasver() {
		return sasver;
	}

	public int getStripesize() {
		return stripesize;
	}

	public int getTopused() {
		return topused;
	}

	public String getLocale() {
		return locale;
	}
	public int getEncoding() {
		return encoding;
	}
	public String getSystemName() {
		return systemName;
	}
	public String getLanguage() {
		return language;
	}

	public boolean isSPDS() {
		return isSPDS;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public boolean isCompressed() {
		return isCompressed;
	}

	public boolean isPasswordProtected() {
		return isPasswordProtected;
	}

}
