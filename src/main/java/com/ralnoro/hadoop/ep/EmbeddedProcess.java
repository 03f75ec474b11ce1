/*
 * Boots a native core through JNI and runs one program in it for the current Hadoop task, with all
 * state held in static fields. A boot overload validates the job configuration in initialize,
 * boots the native core, builds the task environment in createEPTaskEnvironment and starts an
 * Alvaro thread. The static run method then prepares the program, reads and parses the output
 * metadata, starts any output interface, executes the program and collects error counts. While the
 * program runs, reader threads take empty input buffers and queue them filled, and writers take
 * filled output buffers and queue them back empty. All of these calls pass the tkCoreEnv handle,
 * so close must come last: it frees the buffers, tears down the native environments and lets the
 * JVM boot again.
 */
package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.KeepListConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.SuperReaderThread;
import com.ralnoro.hadoop.ep.superreader.ThreadInfo;
import com.ralnoro.hadoop.job.client.DummyReporter;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.AlreadyBeingCreatedException;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * This class represents the EmbeddedProcess Bootstrap Engine.
 * All state is static; the process can be booted once.
 * Following the Bootstrap process sequence:
 * 	1. Load SAS TK C libraries
 *	2. Call TK bootstrap 
 */
public class EmbeddedProcess {
	/**
	 * Shared by every static method; the summaries and the trace output at level L4 all go through
	 * this logger.
	 */
	private static Logger logger = Logger.getLogger(EmbeddedProcess.class);
	/**
	 * Read once when the class loads, so a debug level set later does not turn on the guarded
	 * debug lines.
	 */
	private static boolean isDebugEnabled = logger.isDebugEnabled();
	
	// Synchronize access to output metadata to avoid multiple threads creating output metadata.
	private static final byte[] metaLock = new byte[]{};

	// Native core environment handle
	private static long tkCoreEnv = -1;
	/**
	 * Set by boot and cleared only by close after a teardown; a second boot while it is set
	 * throws.
	 */
	private static volatile boolean isTKBooted = false;
	/**
	 * Written by signalFailureType; a nonzero value also sets isFailed, which the summary methods
	 * report as FAILED.
	 */
	public static volatile short typeOfFailure = 0;
	public static volatile boolean isFailed = false;
	public static String country;
	public static String language;
	
	/**
	 * The thread built and started at the end of boot, and its return value.
	 */
	private static Alvaro epThread = null;
	
	// INPUT: Synchronized access to input buffers
	private static NativeBuffer[] _INPUTNativeBuffers = null;
	/**
	 * How many input buffers have been allocated so far; it rises to inputBuffers and close resets
	 * it to zero.
	 */
	private static int inBufferCount = 0;
	/**
	 * The maximum number of input buffers, from the configuration; initialize replaces zero or
	 * negative values with the default.
	 */
	private static int inputBuffers = 0;
	/**
	 * Byte capacity for each new input buffer; only getFetchSize sets it, so it is zero until that
	 * method has obtained a positive fetch size.
	 */
	private static long inBufferCapacity = 0;
	/**
	 * Call counters for the four buffer methods; the summaries log them and close does not reset
	 * them.
	 */
	private static long inEmptyBufferGets = 0;
	private static long inFilledBufferPuts = 0;
	/**
	 * Guards lazy creation of the input buffer array and inBufferCount; the native queue call runs
	 * outside it.
	 */
	private static byte[] inLock = new byte[]{};
	
	// OUTPUT: Synchronized access to output buffers
	private static NativeBuffer[] _OUTPUTNativeBuffers = null;
	/**
	 * Output counterparts of the input fields above, used by getOutFilledBuffer and
	 * putOutEmptyBuffer.
	 */
	private static int outBufferCount = 0;
	private static int outputBuffers = 0;
	/**
	 * Zero or anything below the default block size is raised to that size when the first output
	 * buffer is allocated.
	 */
	private static long outBufferCapacity = 0;
	private static long outFilledBufferGets = 0;
	private static long outEmptyBufferPuts = 0;
	private static byte[] outLock = new byte[]{};	
	/**
	 * Serializes the first native fetch-size lookup against setFetchSize.
	 */
	private static byte[] fetchLock = new byte[]{};
	private static byte[] outputMetadataBuffer = null;
	
	/**
	 * Parsed from the input metadata file in initialize; its estimated record length sizes the
	 * input buffers.
	 */
	private static MetadataInfo inputMetadataInfo = null;
	/**
	 * Reset by every boot and filled once per boot under metaLock by the first metadata parse.
	 */
	private static MetadataInfo outputMetadataInfo = null;
	
	/**
	 * Zero means not yet obtained from the core, -1 means prepare failed, and a positive value is
	 * a record count.
	 */
	private static volatile int fetchSize = 0;
	/**
	 * Supplied by boot; when present and output metadata exists, run configures and starts it,
	 * then joins it after execution.
	 */
	private static OutputInterface outputInterface = null;
	
	// Input parameters passed in JobConf	
	private static boolean isHPAInputMode = false;
	private static boolean isHPAOutputMode = false;
	private static boolean isMapTask = false;
	private static Reporter reporter = null;
	/**
	 * Single characters sent to createTaskEnv; initialize derives them from the delimiter and
	 * qualifier strings and keeps them within 0 to 127.
	 */
	private static char outputDelimiterCode;
	private static char outputTextQualifierCode;
	private static String jobID = null;
	private static String outputMetadataFolder = null;
	private static String outputDelimiter = null;
	private static String outputTextQualifer = null;
	private static String outputRecordFormat = null;
	private static String outputFilePath = null;
	private static JobConf jobConf = null;
	/**
	 * Never below the default, because initialize replaces values of zero or less; level L4 and
	 * above enables the detailed logging.
	 */
	private static short traceLevel = 0;
	private static short taskType = 0;
	private static int sasSessionCEI = 0;
	private static int recordLength = 0;
	/**
	 * Thread counts start at one in initialize and are read from the configuration only for jobs
	 * that allow several threads.
	 */
	private static int numInputThreads = 0;
	private static int numOutputThreads = 0;
	private static int numTKComputeThreads = 0;
	/**
	 * Number of map tasks, multiplied by the input thread count when SuperReader is enabled.
	 */
	private static int mapTasksCount = 0;
	private static int transcodeErrors = 0;
	private static int truncationCount = 0;
	/**
	 * Parsed from the runtime name, which is expected to begin with digits before '@'.
	 */
	private static long processID;
	private static String attemptName = null;
	/**
	 * Parsed from the attempt name; they stay zero when the name does not split into the expected
	 * six tokens.
	 */
	private static int taskID = 0;
	private static int attemptID = 0;
	private static String processName = null;
	/**
	 * Memory limit for this task type, held in bytes after initialize converts it from megabytes.
	 */
	private static long mapreduceMaxTaskMemory = 0;
	
	// Native buffers handed to the task environment
	private static NativeBuffer ds2StoreNatBuffer = null;
	/**
	 * Native copies of the program, formats, input metadata, grid parameters and keep list passed
	 * by address and length to createTaskEnv; all but the format buffer are freed right after that
	 * call.
	 */
	private static NativeBuffer ds2FormatNatBuffer = null;
	private static NativeBuffer inputMetadataNatBuffer = null;
	private static NativeBuffer gridParmsNatBuffer = null;
	private static NativeBuffer keepListNatBuffer = null;
	
	/**
	 * Program bytes from the byte-array boot overload; createEPTaskEnvironment copies them to
	 * native memory and clears the field.
	 */
	private static byte[] ds2FileBytes = null;

	static {
		// Runs when the class is initialized, so every native method below has its library loaded
		// before any caller can reach it.
		try {
			System.loadLibrary("hdepjni");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			logger.error("SAS Embedded Process native library could not be loaded. " + e.getMessage());
			// A runtime exception thrown from a static initializer fails class initialization, so
			// later uses of the class in this JVM fail too.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every member is static, so an instance carries no state of its own.
	 */
	public EmbeddedProcess() {
	}

	/**
	 * TK boot
	 * 
	 * @param conf
	 * @param theReporter
	 * @return 
	 * @throws IOException
	 */
	public synchronized static Alvaro boot(Configuration conf, Reporter theReporter) throws IOException {
		// With no output interface, run starts no output writer after prepare.
		return boot(conf, theReporter, null);
	}

	/**
	 * TK boot
	 * 
	 * @param conf
	 * @param ds2Program
	 * @param userOutputInterface
	 * @return 
	 * @throws IOException
	 */
	public synchronized static Alvaro boot(Configuration conf,
			byte[] ds2Program, OutputInterface userOutputInterface) throws IOException {
		// Stored before delegating so that createEPTaskEnvironment uses these bytes instead of
		// reading a program file named in the configuration.
		ds2FileBytes = ds2Program;
		// The reporter is null here, so the main overload installs a DummyReporter.
		return boot(conf, (Reporter) null, userOutputInterface);
	}

	/**
	 * TK boot 
	 * 
	 * @param conf
	 * @param theReporter
	 * @param userOutputInterface
	 * @throws IOException
	 */
	public synchronized static Alvaro boot(Configuration conf, Reporter theReporter, OutputInterface userOutputInterface)	throws IOException {
		// Stays zero under YARN, where no limit is sent to the bootstrap.
		long maxMemory = 0L;
		
		// The cast means a Configuration that is not a JobConf fails here with a
		// ClassCastException.
		if (conf == null) throw new IOException("Job Configuration cannot be null.");
		jobConf = (JobConf) conf;
		
		if (isTKBooted) throw new IOException("Embedded Process is already booted.");
		// Each boot runs its own program (a local run has map and reduce tasks in one JVM).
		outputMetadataInfo = null;
		
		// Builds the search path from the playpen and TK paths: with both "/p" and "/t" the result
		// is "/p", the separator, then "/t"; if either is empty, only the other appears, and with
		// both empty the path is empty.
		StringBuffer buffer = new StringBuffer();
		String playpenPath = jobConf.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), "");
		String tkPath = jobConf.get(InputParms.SAS_EP_TKPATH.getConfigParm(), "");
		
		if ((playpenPath != null) && (playpenPath.length() > 0)) {
			buffer.append(playpenPath);
		}
		
		if ((buffer.length() > 0) && (tkPath != null) && (tkPath.length() > 0)) {
			buffer.append(Constants.JVM_PATH_SEPARATOR);
		}
		
		if ((tkPath != null) && (tkPath.length() > 0)) {
			buffer.append(tkPath);
		}
		
		// When the debug flag is set, boot pauses for about six seconds before doing any native
		// work.
		if (jobConf.getBoolean(InputParms.SAS_EP_DEBUG.getConfigParm(), false)) {
			waitForDebugger();
		}

		// Max memory is only passed outside of YARN; zero means no limit (0 under YARN).
		String mapRedFramework = jobConf.get("mapreduce.framework.name", "classic");
		if (!mapRedFramework.equalsIgnoreCase(Constants.MAPREDUCE_FRAMEWORK_NAME_YARN)) {
			maxMemory = jobConf.getLong(InputParms.SAS_EP_MAX_MEMORY.getConfigParm(), Constants.DEFAULT_MAXIMUM_MEMORY_VALUE);
			// A configured zero would mean no limit, so it is replaced with the default maximum.
			maxMemory = (maxMemory == 0) ? Constants.DEFAULT_MAXIMUM_MEMORY_VALUE : maxMemory;
		}
		
		// Call native SAS TK Bootstrap function - returns the core environment handle
		tkCoreEnv = embeddedBootstrap(buffer.toString(), maxMemory);
		isTKBooted = true;
		
		// Handles below 1 mean the bootstrap failed; nothing after this point runs.
		if (tkCoreEnv < 1) throw new IOException("Failed to boot SAS Embedded Process.");

		outputInterface = userOutputInterface;

		// A non-null reporter lets the summary methods and the output interface report counters
		// without checking for null.
		if (theReporter == null) {
			reporter = new DummyReporter();
		} else {
			reporter = theReporter;
		}
				
		//Check input parameters
		initialize();
		
		// Dump hadoopConfig to diagnostic file
		AdminUtil.dumpHadoopConfiguration(jobConf);
		
		// Create the native task environment
		createEPTaskEnvironment();
		
		// The thread is named, started and returned to the caller; run and the buffer methods rely
		// on the environment created just above.
		epThread = new Alvaro();
		epThread.setName("ALVARO");
		epThread.start();

		return epThread;
	}
	
	public static Reporter getReporter() {
		return reporter;
	}

	/**
	 * The first inputBuffers calls each allocate and return a new buffer, with ids 0, 1, 2 and so
	 * on; later calls recycle a buffer whose id the core returns.
	 */
	public static NativeBuffer getInEmptyBuffer() throws IOException {
		
		NativeBuffer nativeBuffer = null;
		int id = 0;
		
		// Cannot happen after initialize, which replaces zero with the default, but it protects
		// callers that reach here before boot.
		if (inputBuffers == 0) throw new IOException("Number of input buffers cannot be zero.");
		
		synchronized(inLock) {
			
			// Counted inside the lock even when the buffer comes from the native queue.
			inEmptyBufferGets++;
			
			// A zero count means this is the first call since boot or close, so a fresh array is
			// created to hold the buffers.
			if (inBufferCount == 0) {
				_INPUTNativeBuffers = new NativeBuffer[inputBuffers];
			}
			
			// With inputBuffers 4, calls 1 to 4 allocate buffers with ids 0 to 3 at
			// inBufferCapacity, and call 5 falls through to the native queue.
			if (inBufferCount < inputBuffers) {
				nativeBuffer =	NativeBuffer.allocateTKNative(inBufferCount, inBufferCapacity);
				_INPUTNativeBuffers[inBufferCount] = nativeBuffer;
				inBufferCount++;
				
				return nativeBuffer;
			}
		}
		
		// Called outside inLock, so threads waiting on the core do not block the allocation path.
		id = getInEmptyBuffer(tkCoreEnv);
		
		// Any id outside 0 to inputBuffers-1 cannot index the array, so it is treated as a queue
		// failure.
		if ((id < 0) || (id >= inputBuffers)) {
			throw new IOException("Native queue buffer interface failed to retrieve an empty input buffer [" + id + "]");
		} else {
			nativeBuffer = _INPUTNativeBuffers[id];
			// The buffer is reset before it is written again.
			nativeBuffer.reset();
		}
		
		return nativeBuffer;
	}
	
	/**
	 * The core identifies the buffer by id and reads the address, length, capacity and row count
	 * passed with it.
	 */
	public static void putInFilledBuffer(NativeBuffer nativeBuffer) throws IOException {
		boolean isSuccess = true;
		
		// Updated without a lock, unlike inEmptyBufferGets.
		inFilledBufferPuts++;
		
		isSuccess = putInFilledBuffer(tkCoreEnv, nativeBuffer.getId(), nativeBuffer.getAddress(),
			nativeBuffer.getLength(), nativeBuffer.getCapacity(), nativeBuffer.getRowArraySize());
		
		if (!isSuccess) {
			throw new IOException("Native queue buffer interface failed to add a filled input buffer to the queue.");
		}
	}
	
	/**
	 * Tells the core that no more filled input buffers will be put; the native return code is
	 * passed through.
	 */
	public static int inFilledBufferWriterDone() {
		return inFilledBufferWriterDone(tkCoreEnv);
	}
	
	/**
	 * Tells the core that no more empty output buffers will be put.
	 */
	public static int outEmptyBufferWriterDone() {
		return outEmptyBufferWriterDone(tkCoreEnv);
	}
	
	/**
	 * Each call up to outputBuffers allocates one buffer and queues it empty before fetching, so
	 * the core has space to write into; after that only recycled buffers circulate.
	 */
	public static NativeBuffer getOutFilledBuffer() throws IOException {
		NativeBuffer nativeBuffer = null;
		
		if (outputBuffers == 0) throw new IOException("Number of output buffers cannot be zero.");
		
		synchronized(outLock) {
			outFilledBufferGets++;
			
			if (outBufferCount == 0) {
				_OUTPUTNativeBuffers = new NativeBuffer[outputBuffers];
			}
			
			if (outBufferCount < outputBuffers) {
				// Covers the case where getFetchSize found no output columns and left the capacity
				// at zero.
				if ((outBufferCapacity == 0) || (outBufferCapacity < Constants.DEFAULT_EMBEDDED_PROCESS_INPUT_OUTPUT_BLOCK_SIZE)) {
					outBufferCapacity = Constants.DEFAULT_EMBEDDED_PROCESS_INPUT_OUTPUT_BLOCK_SIZE;
				}
				_OUTPUTNativeBuffers[outBufferCount] = NativeBuffer.allocateTKNative(outBufferCount, outBufferCapacity);
				putOutEmptyBuffer(_OUTPUTNativeBuffers[outBufferCount]);
				outBufferCount++;
			}
		}
			
		// The array holds the address, id, length, capacity, row array size and reallocation
		// count, in that order.
		long[] rc = getOutFilledBuffer(tkCoreEnv);
		
		long address = rc[0];
		int id = (int)rc[1];
		int length = (int)rc[2];
		long capacity = rc[3];
		int rowArraySize = (int)rc[4];
		int reallocCount = (int)rc[5];
		
		// No more filled buffers
		if ((id == -1) && (length == -1)) {
			return null;
		}
		
		if ((id < 0) || (id >= outputBuffers)) {
			throw new IOException("Native queue buffer interface failed to retrieve a filled output buffer.");
		} else {
			// The Java wrapper is reused and takes the address, length, capacity, row count and
			// reallocation count the core reports, since the core holds the current state of that
			// buffer.
			nativeBuffer = _OUTPUTNativeBuffers[id];
			nativeBuffer.setAddress(address);
			nativeBuffer.setId(id);
			nativeBuffer.setLength(length);
			nativeBuffer.setCapacity(capacity);
			nativeBuffer.setRowArraySize(rowArraySize);
			nativeBuffer.setReallocCount(reallocCount);
		}
		
		return nativeBuffer;
	}
	
	/**
	 * A null buffer is sent as -1 in all four fields.
	 */
	public static void putOutEmptyBuffer(NativeBuffer nativeBuffer) throws IOException {
		boolean isSuccess = true;
		
		outEmptyBufferPuts++;

		if (nativeBuffer == null) {
			isSuccess = putOutEmptyBuffer(tkCoreEnv, -1, -1, -1, -1);
		} else {
			isSuccess = putOutEmptyBuffer(tkCoreEnv, nativeBuffer.getId(),
					nativeBuffer.getAddress(), nativeBuffer.getLength(),
					nativeBuffer.getCapacity());
		}
		
		if (!isSuccess) {
			throw new IOException("Native queue buffer interface failed to add an empty output buffer to the queue.");
		}
	}
	
	/**
	 * Sets a name and value in the native environment; the boolean from the native call is
	 * returned.
	 */
	public static boolean setEnvironment(String name, String value) {
		return setEnv(name, value);
	}
	
	/**
	 * These three route memory requests through the core handle, so they are only meaningful
	 * between boot and close.
	 */
	public static long tkmAlloc(long size) {
		return tkmAlloc(tkCoreEnv, size);
	}
	
	public static long tkmRealloc(long address, long size) {
		return tkmRealloc(tkCoreEnv, address, size);
	}
	
	public static void tkmRelease(long address) {
		tkmRelease(tkCoreEnv, address);
	}
	
	public static short getFailureType() {
		return typeOfFailure;
	}

	/**
	 * Zero leaves isFailed as it is, so once set it stays set for this JVM's static state.
	 */
	public static void signalFailureType(short signal) {
		typeOfFailure = signal;
		
		if (typeOfFailure != 0) {
			isFailed = true;
		}
	}

	public static MetadataInfo getInputMetadata() {
		return inputMetadataInfo;
	}

	/**
	 * The first call that sees zero asks the core; a positive answer also sizes the buffers, and a
	 * -1 set by prepareDS2 makes every call throw.
	 */
	public static int getFetchSize() throws IOException {
		//Check if fetch size needs to be obtained from EP
		synchronized(fetchLock) {
			// A zero from the core leaves fetchSize at zero, so the next call asks again.
			if (fetchSize == 0) {
				fetchSize = getFetchSize(tkCoreEnv);
				if (fetchSize > 0) {
					// For example, a fetch size of 1000 and a record length of 200 give 1000 * 200
					// * 1.1 = 220000 bytes for each input buffer.
					inBufferCapacity = (int)(fetchSize * recordLength * 1.1);
					logger.info("Fetch size set to " + fetchSize
								+ " records. Number of input buffers is " + inputBuffers
								+ ". Input buffers will consume " + (inBufferCapacity * inputBuffers)
								+ " bytes.");
					
					// Output capacity is derived only when prepare has produced metadata with
					// columns, using the estimated output record length with the same 1.1 factor.
					if ((outputMetadataInfo != null) 
						&& (outputMetadataInfo.getColumns() != null)
						&& (outputMetadataInfo.getColumns().length > 0)) {
						outBufferCapacity = (int)(outputMetadataInfo.getEstimatedRecordLength() * fetchSize * 1.1);
						logger.info("Number of output buffers is " + outputBuffers
								+ ". Output buffers will consume " + (outBufferCapacity * outputBuffers)
								+ " bytes.");
					}
				}
			}
		}
		
		// Read outside fetchLock; the field is volatile, so the -1 written by prepareDS2 is seen
		// here.
		if (fetchSize == -1) {
			throw new IOException("An error occurred while preparing DS2 code for execution.");
		}
		
		return fetchSize;
	}

	public static MetadataInfo getOutputMetadata() {
		return outputMetadataInfo;
	}

	public static int getTranscodeErrors() {
		return transcodeErrors;
	}

	public static int getTruncationCount() {
		return truncationCount;
	}

	public static int getComputeThreads() {
		return numTKComputeThreads;
	}
	
	/**
	 * Sums the reallocation counts of the allocated buffers and skips empty slots; returns zero
	 * before any buffer exists.
	 */
	public static int getInputBufferReallocations() {
		int count = 0;
		
		if (_INPUTNativeBuffers != null) {
			for (int i = 0; i < _INPUTNativeBuffers.length; i++) {
				if (_INPUTNativeBuffers[i] != null) {
					count += _INPUTNativeBuffers[i].getReallocCount();
				}
			}
		}
		
		return count;
	}
	
	/**
	 * Same as the input version but over the output buffers, whose counts are refreshed on each
	 * filled-buffer fetch.
	 */
	public static int getOutputBufferReallocations() {
		int count = 0;
		
		if (_OUTPUTNativeBuffers != null) {
			for (int i = 0; i < _OUTPUTNativeBuffers.length; i++) {
				if (_OUTPUTNativeBuffers[i] != null) {
					count += _OUTPUTNativeBuffers[i].getReallocCount();
				}
			}
		}
		
		return count;		
	}
	
	public static long getInEmptyBufferGets() {
		return inEmptyBufferGets;
	}
	
	public static long getInFilledBufferPuts() {
		return inFilledBufferPuts;
	}
	
	public static long getOutFilledBufferGets() {
		return outFilledBufferGets;
	}
	
	public static long getOutEmptyBufferPuts() {
		return outEmptyBufferPuts;
	}
	
	/**
	 * The input and output buffers are released before the core and TK environments. Zeroing the
	 * handle makes a repeated close, or a close after a failed boot, skip native teardown. After a
	 * teardown the next task in this JVM (a local run boots once per split) may boot again.
	 */
	public synchronized static void close() {
		// A positive handle means a live core, so buffers are freed first while the environment
		// they came from still exists.
		if (tkCoreEnv > 0) {
			freeNativeBuffer(_INPUTNativeBuffers);
			freeNativeBuffer(_OUTPUTNativeBuffers);
			
			destroyCoreEnvironment(tkCoreEnv);
			destroyTKEnvironment(tkCoreEnv);
			// Zeroing the counts makes the next boot reallocate both buffer arrays, and zeroing
			// fetchSize makes it ask the core again.
			inBufferCount = outBufferCount = fetchSize = 0;
			isTKBooted = false;
		}
		
		// Runs even when nothing was torn down, so a later close sees a non-positive handle.
		tkCoreEnv = 0;
	}
	
	/**
	 * Logs one thread's input figures with the shared error counts, then adds the same values to
	 * the reporter counters.
	 */
	public static void printInputMediatorSummary(ThreadInfo threadInfo) {
		logger.info("Task INPUT Information:");
		logger.info("  Task status ..................: " + (!isFailed ? "SUCCEEDED" : "FAILED"));
		logger.info("  Input records ................: " + threadInfo.inputRecords);
		logger.info("  Input bytes ..................: " + threadInfo.inputBytesCount);
		logger.info("  Number of compute threads ....: " + EmbeddedProcess.numTKComputeThreads);
		logger.info("  Transcode errors .............: " + EmbeddedProcess.transcodeErrors);
		logger.info("  Truncation errors ............: " + EmbeddedProcess.truncationCount);
		logger.info("  Input buffer reallocations ...: " + getInputBufferReallocations());
		logger.info("  Input empty buffer gets ......: " + EmbeddedProcess.inEmptyBufferGets);
		logger.info("  Input filled buffer puts .....: " + EmbeddedProcess.inFilledBufferPuts);
		
		if (reporter != null) {
			reporter.incrCounter(GlobalCounter.INPUT_RECORDS, threadInfo.inputRecords);
			reporter.incrCounter(GlobalCounter.INPUT_BYTES, threadInfo.inputBytesCount);
			reporter.incrCounter(GlobalCounter.TRANSCODE_ERRORS, EmbeddedProcess.transcodeErrors);
			reporter.incrCounter(GlobalCounter.TRUNCATIONS, EmbeddedProcess.truncationCount);
		}
	}
	
	/**
	 * Sums split, record and byte counts over all reader threads, skipping null slots.
	 */
	public static void printReaderTaskSummary(SuperReaderThread[] superThreads) {
		int readersCount = superThreads.length;
	
		long splitCount = 0;
		long inputRecords = 0;
		long inputBytes = 0;
		
		for (int i = 0; i < readersCount; i++) {
			if (superThreads[i] != null) {
				ThreadInfo threadInfo = superThreads[i].getThreadInfo();
				splitCount += threadInfo.getSplitCount();
				inputRecords += threadInfo.inputRecords;
				inputBytes += threadInfo.inputBytesCount;
			}
		}
		
		// The log block appears only when some split was read, but the counters below are
		// incremented even when the totals are zero.
		if (splitCount > 0) {
			logger.info("Task INPUT Summary:");
			logger.info("  Task status ..................: " + (!isFailed ? "SUCCEEDED" : "FAILED"));
			logger.info("  Number of input threads ......: " + readersCount);
			logger.info("  Number of compute threads ....: " + EmbeddedProcess.numTKComputeThreads);
			logger.info("  Number of splits .............: " + splitCount);
			logger.info("  Input records ................: " + inputRecords);
			logger.info("  Input bytes ..................: " + inputBytes);
			logger.info("  Transcode errors .............: " + EmbeddedProcess.transcodeErrors);
			logger.info("  Truncation errors ............: " + EmbeddedProcess.truncationCount);
			logger.info("  Input buffer reallocations ...: " + getInputBufferReallocations());	
			logger.info("  Input empty buffer gets ......: " + EmbeddedProcess.inEmptyBufferGets);
			logger.info("  Input filled buffer puts .....: " + EmbeddedProcess.inFilledBufferPuts);
		}

		// The transcode and truncation counts are the values run collected after execution.
		if (reporter != null) {
			reporter.incrCounter(GlobalCounter.INPUT_RECORDS, inputRecords);
			reporter.incrCounter(GlobalCounter.INPUT_BYTES, inputBytes);
			reporter.incrCounter(GlobalCounter.TRANSCODE_ERRORS, EmbeddedProcess.transcodeErrors);
			reporter.incrCounter(GlobalCounter.TRUNCATIONS, EmbeddedProcess.truncationCount);
		}
	}
	
	/**
	 * Every array element is dereferenced, so the array must not contain nulls.
	 */
	public static void printOutputTaskSummary(ThreadInfo[] threadInfoArray) {
		int writerCount = threadInfoArray.length;
	
		long outputRecords = 0;
		long outputBytes = 0;

		for (int i = 0; i < writerCount; i++) {
			outputRecords += threadInfoArray[i].outputRecords;
			outputBytes += threadInfoArray[i].outputBytesCount;
		}
		
		// Output figures are logged only when some bytes were written; the record and byte
		// counters are updated either way.
		if (outputBytes > 0)  {
			logger.info("Task OUTPUT Summary:");
			logger.info("  Writer status ................: " + (!isFailed ? "SUCCEEDED" : "FAILED"));
			logger.info("  Number of output threads .....: " + writerCount);
			logger.info("  Output records ...............: " + outputRecords);
			logger.info("  Output bytes .................: " + outputBytes);
			logger.info("  Output buffer reallocations ..: " + getOutputBufferReallocations());
			logger.info("  Output filled buffer gets ....: " + outFilledBufferGets);
			logger.info("  Output empty buffers puts ....: " + outEmptyBufferPuts);
		}		
		
		if (reporter != null) {
			reporter.incrCounter(GlobalCounter.OUTPUT_RECORDS, outputRecords);
			reporter.incrCounter(GlobalCounter.OUTPUT_BYTES, outputBytes);
		}		
	}
	
	/**
	 * The order matters: prepare produces the output metadata, the output interface must be
	 * running before execute fills output buffers, and the error counts are read only after
	 * execute returns.
	 */
	protected static void run() throws Exception {
		prepareDS2();

		// Without output metadata the output interface is neither configured nor started, although
		// it is still joined below.
		if (outputMetadataInfo != null) {
			if (outputInterface != null) {
				// If we have an output interface, start output
				outputInterface.setJobConf(jobConf);
				outputInterface.setOutputMetadataInfo(outputMetadataInfo);
				outputInterface.setReporter(reporter);
				outputInterface.initialize();
				outputInterface.start();
			}
		}

		// Throws if the core reports a nonzero result; the counts and the join below are then
		// skipped.
		executeDS2();
		
		// Copied into static fields so the summary methods can report them later.
		transcodeErrors = getTrancodeErrors(tkCoreEnv);
		truncationCount = getTruncations(tkCoreEnv);
		
		if (outputInterface != null) {
			outputInterface.join();
		}
	}
		
	/**
	 * Null arrays and unfilled slots are skipped, so a close after a partial allocation frees only
	 * what exists.
	 */
	private static void freeNativeBuffer(NativeBuffer[] nativeBuffers) {
		if (nativeBuffers != null) {
			for (int i = 0; i < nativeBuffers.length; i++) {
				if (nativeBuffers[i] != null) {
					nativeBuffers[i].free();
				}
			}
		}
	}

	private static void prepareDS2() throws IOException {
	   /**
		* Step 1 - Prepare the DS2 program in the native core, then read the output metadata.
		*/
		try {
			// A nonzero return sets fetchSize to -1 first, so threads calling getFetchSize fail
			// instead of waiting for data.
			if (prepare(tkCoreEnv) != 0) {
				setFetchSize(-1);
				String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.output.metadata.error.txt");
				throw new IOException(msgDetail);
			}
			
			// Parses the core's metadata once per boot and keeps it for run and getOutputMetadata.
			outputMetadataInfo = getOutputMetadataFromEP();
			
		} catch (Exception e) {
			logger.error("Abnormal termination of SAS Embedded Process during PREPARE phase.");
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	
	private static void executeDS2() throws IOException {
		/**
		 * Step 2 - Execute the DS2 program in the native core.
		 * The format buffer is released afterwards.
		 */
		try {
			// A nonzero return from the native run means execution failed; the localized message
			// becomes the exception text.
			if (run(tkCoreEnv) != 0) { 
				String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.data.execution.error.txt");
				logger.error("Abnormal termination of SAS Embedded Process during EXECUTE phase.");
				throw new IOException(msgDetail);
			}
		} finally {
			// Runs whether or not execution succeeded, so the format buffer kept by
			// createEPTaskEnvironment is freed exactly once and the field is cleared.
			if (ds2FormatNatBuffer != null) {
				ds2FormatNatBuffer.free();
				ds2FormatNatBuffer = null;
			}
		}
	}
	
	/**
	 *  Print a prompt and wait six seconds for a debugger to attach.
	 */
	private static void waitForDebugger() {
		System.out.println("***=====================================***");
		System.out.println("*** Debugger attached. Press ENTER now. ***");
		System.out.println("***=====================================***");
		// Six one-second sleeps; an interrupt ends the wait early and the stack trace is printed.
		short count = 6;
		try {
			while (count > 0) {
				count--;
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes fetchLock so it cannot interleave with the first fetch-size lookup in getFetchSize.
	 */
	private static void setFetchSize(int size) {
		synchronized (fetchLock) {
			fetchSize = size;
		}
	}

	 
	/**
	 * Reads the output metadata from the core and parses it once.
	 * 
	 * @throws IOException
	 */
	private static MetadataInfo getOutputMetadataFromEP() throws IOException {

		// Fetched before the lock, so every caller asks the core even though only the first parse
		// is kept.
		byte[] metadataBuffer = getOutputMetaData(tkCoreEnv);
		
		// Unlike processOutputMetadataFile, this reads the flag as a boolean with a default of
		// false.
		boolean writeMetaFile = jobConf.getBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), false);
		
		// Logs the raw metadata decoded with the platform default charset.
		if (traceLevel >= Constants.TKHDP_TRACE_L4) {
			logger.info("Output HDMD file:");
			logger.info(new String(metadataBuffer));
		}
		
		synchronized(metaLock) {
			// The metadata is parsed once per boot under metaLock; later calls return the first
			// result.
			if (outputMetadataInfo == null) {
				// Create metadata object
				FileMetadata fileMeta = new FileMetadata();
				try {
					outputMetadataInfo = fileMeta.getMetadata(metadataBuffer, jobConf, true);
				} catch (MetadataException e) {
					throw new IOException(MapperUtil.getResourceBundle(country, language).getString("metadata.parser.cannot.parse.output.metadata.txt"));
				}
				
				// Only the first task writes the metadata file
				if (writeMetaFile && taskID == 0) {
					writeOutputMetadataFile(metadataBuffer);
				} else {
					logger.info("Task ID " + taskID + " does not write output metadata.");
				}
				
				// The parsed metadata records the job's output directory as its input directory.
				outputMetadataInfo.setInputDir(outputFilePath);
			}
		}
		
	    return outputMetadataInfo;
	}
	
	/**
	 * Create the Embedded Process as a task environment
	 * 
	 * @throws IOException
	 */
	private static void createEPTaskEnvironment() throws IOException {
		// Each address and length stays zero when its input is absent, and createTaskEnv receives
		// those zeros.
		boolean isItemStore = false;
		short hpaMode = Constants.HPA_GRID_MODE_NONE;
		short outRecFormat = Constants.RECORD_FORMAT_EPTYPE_DELIMITED;
		
		long ds2StoreBufferAdd = 0;
		long ds2StoreBufferLen = 0;
		
		long ds2FormatNatBufAdd = 0;
		long ds2FormatNatBufLen = 0;
		
		long inHDMDBufferLen = 0;
		long inHDMDBufferAdd = 0;
		long hpaGridParmsBufLen = 0;
		long hpaGridParmsBufAdd = 0;
		
		long keepListBufferAdd = 0;
		long keepListBufferLen = 0;
		
		// Cache up the HDMD natbuffer
		String inputMetadataFileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		// An input metadata file name is required; without one, nothing is allocated and the
		// method throws.
		if ((inputMetadataFileName != null) && (inputMetadataFileName.length() != 0)) {
			inputMetadataNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(inputMetadataFileName, jobConf);
			inHDMDBufferLen = inputMetadataNatBuffer.getLength();
			inHDMDBufferAdd = inputMetadataNatBuffer.getAddress();
			
			// Cache up the grid parms natbuffer
			String gridParmsFileName = jobConf.get(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm());
			if ((gridParmsFileName != null) && (gridParmsFileName.length() > 0)) {
				gridParmsNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(gridParmsFileName, jobConf);
				hpaGridParmsBufLen = gridParmsNatBuffer.getLength();
				hpaGridParmsBufAdd = gridParmsNatBuffer.getAddress();
			}
	
			// Cache up the DS2 Item Store / source natbuffer
			if (ds2FileBytes != null) {
				ds2StoreNatBuffer = NativeBuffer.allocateTKNative(0, ds2FileBytes.length);
				ds2StoreNatBuffer.set(ds2FileBytes);
				ds2FileBytes = null;
			} else {
				// The DS2 file key is tried first and the item store key second; only the second
				// sets isItemStore, and with neither set the method throws.
				String ds2FileName = jobConf.get(InputParms.SAS_EP_DS2_FILE.getConfigParm());
				if ((ds2FileName == null) || (ds2FileName.length() == 0)) {
					ds2FileName = jobConf.get(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm());
					if ((ds2FileName == null) || (ds2FileName.length() == 0)) {
						String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.ds2.file.error.txt");
						throw new IOException(msgDetail);
					} else {
						isItemStore = true;
					}
				}
				
				ds2StoreNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(ds2FileName, jobConf);
			}
			
			// Get the address and length of the DS2 Item Store / source natbuffer
			ds2StoreBufferAdd = ds2StoreNatBuffer.getAddress();
			ds2StoreBufferLen = ds2StoreNatBuffer.getLength();
			
			// Cache up the DS2 format natbuffer
			String formatFileName = jobConf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
			// A format file is optional; this buffer survives past createTaskEnv and is freed in
			// executeDS2.
			if ((formatFileName != null) && (formatFileName.length() > 0)) {
				ds2FormatNatBuffer = UtilityFunctions.readFileIntoTKNativeBuffer(formatFileName, jobConf);
			
				// Get the address and length of the DS2 format natbuffer
				ds2FormatNatBufAdd = ds2FormatNatBuffer.getAddress();
				ds2FormatNatBufLen = ds2FormatNatBuffer.getLength();
			}
			
			// The keep list is encoded with the platform default charset and copied into a native
			// buffer of exactly that many bytes.
			String keepList = KeepListConfiguration.getKeepList(jobConf);
			if ((keepList != null) && (keepList.length() > 0)) {
				byte[] keepBytes = keepList.getBytes();
				keepListBufferLen = keepBytes.length;
				keepListNatBuffer = NativeBuffer.allocateTKNative(0, keepListBufferLen);
				keepListNatBuffer.set(keepBytes);
				keepListBufferAdd = keepListNatBuffer.getAddress();
			}
			
			// Setup HPA mode flag
			if (isHPAInputMode) {  		// HPA input
				hpaMode = Constants.HPA_GRID_MODE_INPUT;
			} else if (isHPAOutputMode) { // HPA output
				hpaMode = Constants.HPA_GRID_MODE_OUTPUT;
			} 

			// Setup output format values.
			if (outputRecordFormat.equalsIgnoreCase("DELIMITED")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_DELIMITED;
			} else if (outputRecordFormat.equalsIgnoreCase("FIXED")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_FIXED;
			} else if (outputRecordFormat.equalsIgnoreCase("CLF")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_CLF;
			} else if (outputRecordFormat.equalsIgnoreCase("ELF")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_ELF;
			} else if (outputRecordFormat.equalsIgnoreCase("JSON")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_JSON;
			} else if (outputRecordFormat.equalsIgnoreCase("XML")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_XML;
			} else if (outputRecordFormat.equalsIgnoreCase("WEBLOG")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_WEBLOG;
			} else if (outputRecordFormat.equalsIgnoreCase("VARBIN")) {
				outRecFormat = Constants.RECORD_FORMAT_EPTYPE_VARBIN;
			}
			
	 		if (traceLevel >= Constants.TKHDP_TRACE_L4) {
				logger.info("Job ID                 : " + jobID);
				logger.info("Task type              : " + taskType);
				logger.info("Map tasks              : " + mapTasksCount);
				logger.info("Compute threads        : " + numTKComputeThreads);
				logger.info("Input threads          : " + numInputThreads);
				logger.info("Output threads         : " + numOutputThreads);
				logger.info("Max Input buffers      : " + inputBuffers);
				logger.info("Max Output buffers     : " + outputBuffers);
				logger.info("HPA Mode               : " + hpaMode);
				logger.info("Session encoding       : " + sasSessionCEI);
				logger.info("Output delimiter       : " + outputDelimiterCode);
				logger.info("Output text qualifier  : " + outputTextQualifierCode);
				logger.info("Output record format   : " + outRecFormat);
				logger.info("Input HDMD buffer addr : " + inHDMDBufferAdd);
				logger.info("Input HDMD buffer len  : " + inHDMDBufferLen);
				logger.info("Grid parms buffer add  : " + hpaGridParmsBufAdd);
				logger.info("Grid parms buffer len  : " + hpaGridParmsBufLen);
				logger.info("Output metadata folder : " + outputMetadataFolder);
				logger.info("Output file path       : " + outputFilePath);
				logger.info("Is Item Store          : " + isItemStore);
				logger.info("DS2 program address    : " + ds2StoreBufferAdd);
				logger.info("DS2 program length     : " + ds2StoreBufferLen);
				logger.info("Format file name       : " + formatFileName);
				logger.info("Format buffer address  : " + ds2FormatNatBufAdd);
				logger.info("Format buffer length   : " + ds2FormatNatBufLen);
				logger.info("Keep list address      : " + keepListBufferAdd);
				logger.info("Keep list length       : " + keepListBufferLen);
				logger.info("Trace level            : " + traceLevel);
	 		}
	 		
	 		// Log JVM and task details
	 		logger.info("JVM maximum memory     : " + Runtime.getRuntime().maxMemory());
	 		// These lines are logged at every trace level, unlike the block above.
	 		logger.info("JVM file encoding      : " + System.getProperty("file.encoding"));
	 		logger.info("JVM process name       : " + processName);
	 		logger.info("JVM process ID         : " + processID);
	 		logger.info("Task ID                : " + taskID);
	 		logger.info("Attempt ID             : " + attemptID);
	 		logger.info("Job ID                 : " + jobID);
	 		logger.info("Map Reduce task memory : " + mapreduceMaxTaskMemory);
	 		 		 		
	 		// Create the task environment
			boolean isSuccess = createTaskEnv(tkCoreEnv, numInputThreads,
					inputBuffers, numTKComputeThreads, outputBuffers,
					numOutputThreads, hpaMode, taskType, traceLevel,
					mapTasksCount, sasSessionCEI, outputDelimiterCode,
					outputTextQualifierCode, outRecFormat, inHDMDBufferAdd,
					inHDMDBufferLen, hpaGridParmsBufAdd, hpaGridParmsBufLen,
					jobID + "_" + attemptName,
					outputMetadataFolder, outputFilePath, isItemStore,
					ds2StoreBufferAdd, ds2StoreBufferLen, ds2FormatNatBufAdd,
					ds2FormatNatBufLen, keepListBufferAdd, keepListBufferLen);

			// The native side received only addresses and lengths, and these four buffers are
			// freed as soon as the call returns, whether or not it succeeded.
			if (inputMetadataNatBuffer != null) {
				inputMetadataNatBuffer.free();
				inputMetadataNatBuffer = null;
			}
			
			if (keepListNatBuffer != null) {
				keepListNatBuffer.free();
				keepListNatBuffer = null;
			}			
			
			if (ds2StoreNatBuffer != null) {
				ds2StoreNatBuffer.free();
				ds2StoreNatBuffer = null;
			}
			
			if (gridParmsNatBuffer != null) {
				gridParmsNatBuffer.free();
				gridParmsNatBuffer = null;
			}
			
			// On failure the native environments are torn down before throwing, but tkCoreEnv
			// keeps its value.
			if (!isSuccess) {
				destroyCoreEnvironment(tkCoreEnv);
				destroyTKEnvironment(tkCoreEnv);
				throw new IOException("ERROR: Unable to create SAS Embedded Process TK task environment.");
			} else {
				logger.info("SAS Embedded Process TK task environment has been created.");
			}
		} else {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.output.metadata.file.name.error.txt");
			throw new IOException(msgDetail);
		}
	}
	
	/**
	 * 
	 * @param isEPJob
	 */
	private static void setNumberOfThreads(boolean isEPJob) {
		
		// Input threads default to 3
		numInputThreads = jobConf.getInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), Constants.DEFAULT_INPUT_THREADS_PER_TASKS);
		// Negative values fall back to the default, as do zero or negative counts below. A SuperReader
		// task with no splits sets 0: no reader thread runs, so the core waits for no writer.
		numInputThreads = (numInputThreads < 0) ? Constants.DEFAULT_INPUT_THREADS_PER_TASKS : numInputThreads;
		
		// Output threads default to 2 for EP jobs, else 1
		numOutputThreads = jobConf.getInt(InputParms.SAS_EP_OUTPUT_THREADS.getConfigParm(), 0);
		// Zero or negative falls back to the default: 2 threads for EP jobs, 1 otherwise.
		if (numOutputThreads <= 0) {
			if (isEPJob) {
				numOutputThreads = Constants.DEFAULT_OUTPUT_THREADS_PER_TASKS;
			} else {
				numOutputThreads = 1;
			}
		}
		
		// Compute threads default to 1
		numTKComputeThreads = jobConf.getInt(InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), Constants.DEFAULT_COMPUTE_THREADS_PER_TASKS);
		// Zero or negative compute thread counts use the default.
		numTKComputeThreads = (numTKComputeThreads <= 0) ? Constants.DEFAULT_COMPUTE_THREADS_PER_TASKS : numTKComputeThreads;
	}
	
	private static void initialize() throws IOException {
		// These flags let a map or reduce task that is not an EP job still read thread counts from
		// the configuration.
		boolean isMapAllowMultiThread = jobConf.getBoolean(InputParms.SAS_EP_MAP_ALLOW_MULTIPLE_COMPUTE_THREADS.getConfigParm(), false);
		boolean isReduceAllowMultiThread = jobConf.getBoolean(InputParms.SAS_EP_REDUCE_ALLOW_MULTIPLE_COMPUTE_THREADS.getConfigParm(), false);

		boolean isEPJob = SuperReader.isEPJob(jobConf);
		
		// Every count starts at one and stays there unless the condition below calls
		// setNumberOfThreads.
		numInputThreads = 1;
		numOutputThreads = 1;
		numTKComputeThreads = 1;
		
		// Any of the three keys marks the task as a mapper, which selects the map memory limit.
		isMapTask = jobConf.getBoolean("mapred.task.is.map", false) || jobConf.getBoolean("mapreduce.task.ismap", false) || jobConf.getBoolean("sas.ep.local", false);
		// Memory comes back in megabytes and is converted to bytes after this branch: 2048 becomes
		// 2048 * 1048576 = 2147483648, and zero or negative values are left unchanged.
		if (isMapTask) {
			taskType = Constants.MAPREDUCE_TASK_TYPE_MAPPER;
			mapreduceMaxTaskMemory = jobConf.getMemoryForMapTask();
		} else {
			taskType = Constants.MAPREDUCE_TASK_TYPE_REDUCER;
			mapreduceMaxTaskMemory = jobConf.getMemoryForReduceTask();
		}
		
		// Convert MB to bytes
		mapreduceMaxTaskMemory *= (mapreduceMaxTaskMemory > 0) ? (1024 * 1024) : 1;
		
		if (isEPJob || (isMapTask && isMapAllowMultiThread) || (!isMapTask && isReduceAllowMultiThread)) {
			setNumberOfThreads(isEPJob);
		}
		
		// INPUT buffers
		inputBuffers = jobConf.getInt(InputParms.SAS_EP_INPUT_BUFFERS.getConfigParm(), Constants.DEFAULT_NUMBER_INPUT_BUFFERS);
		// Zero or negative buffer counts fall back to the defaults, which is why getInEmptyBuffer
		// and getOutFilledBuffer never see zero after boot.
		inputBuffers = (inputBuffers <= 0) ? Constants.DEFAULT_NUMBER_INPUT_BUFFERS : inputBuffers;
		
		// Output buffers
		outputBuffers = jobConf.getInt(InputParms.SAS_EP_OUTPUT_BUFFERS.getConfigParm(), Constants.DEFAULT_NUMBER_OUTPUT_BUFFERS);
		outputBuffers = (outputBuffers <= 0) ? Constants.DEFAULT_NUMBER_OUTPUT_BUFFERS : outputBuffers;
		
		// INPUT metadata
		 inputMetadataInfo = MapperUtil.getMetadataFromFile(jobConf);
		 // This record length later sets input buffer capacity in getFetchSize.
		 recordLength = inputMetadataInfo.getEstimatedRecordLength();
		
		// Task count
		mapTasksCount = jobConf.getInt("mapred.map.tasks", 0);
		// Falls back to the newer key when the older one is missing or not positive.
		if (mapTasksCount <= 0) {
			mapTasksCount = jobConf.getInt("mapreduce.job.maps", 0);
		}
		
		// With SuperReader, each reader thread counts as a task: 10 maps with 3 input threads give
		// 30; without it only one input thread is used.
		if (SuperReader.isEnabled(jobConf)) {
			mapTasksCount *= numInputThreads;
		} else {
			numInputThreads = 1;
		}
		
		traceLevel = (short)jobConf.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), Constants.DEFAULT_TRACE_LEVEL);
		// Zero and negative values both become the default.
		traceLevel = (traceLevel <= 0) ? Constants.DEFAULT_TRACE_LEVEL : traceLevel;
		
		isHPAInputMode = MapperUtil.isHPAInputMode(jobConf);
		isHPAOutputMode = MapperUtil.isHPAOutputMode(jobConf);
		
		// Validation runs after the thread, buffer and metadata settings are read but before the
		// locale and output formats, so the locale may still be unset when it fails.
		MapperUtil.validateInputParameters(jobConf);
		
		language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm());
		country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());
		
		processName = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is split at '@' and the first part parsed as the process id; a name
		// without a numeric prefix throws NumberFormatException.
		processID = Long.parseLong(processName.split("@")[0]);
		
		attemptName = jobConf.get("mapreduce.task.attempt.id");
		// The newer attempt key is tried first, then the older one, then a fixed local-mode name.
		if (attemptName == null) {
			attemptName = jobConf.get("mapred.task.id");
			if (attemptName == null) {
				attemptName = "attempt_0000000000000_0000_m_000000_0"; // Deal with local mode
			}
		}

		String[] tokens = attemptName.split("_");
		// The fixed name splits into six tokens with "m" in the fourth, so it yields task 0 and
		// attempt 0; a name with a different shape leaves both at zero.
		if ((tokens.length == 6) && (tokens[0].equals("attempt")) && (tokens[3].equalsIgnoreCase("m") || tokens[3].equalsIgnoreCase("r"))) {
			taskID = new Integer(tokens[4]);
			attemptID = new Integer(tokens[5]);
		}
						
		//Setup JobID
		jobID = jobConf.get("mapred.job.id");
		// Without a job id a random UUID is used, so the job-and-attempt string passed to
		// createTaskEnv is never built from null.
		if( jobID == null || jobID.length() == 0) {
			UUID uid = UUID.randomUUID();
			jobID = uid.toString();
			if (isDebugEnabled) {
				logger.debug("No JOBID found in JobConf. Generated JobID is : " + jobID);
			}
		}

		// SAS session encoding indicator (CEI)
		sasSessionCEI = jobConf.getInt(InputParms.SAS_SESSION_ENCODING.getConfigParm(), 0);
		// Negative values become 0.
		sasSessionCEI = (sasSessionCEI <= 0) ? 0 : sasSessionCEI;
		
		//Get output record format
		outputRecordFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), "DELIMITED").toLowerCase();
		// The lowercased value is written back, so later readers of this configuration see the
		// same spelling.
		jobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), outputRecordFormat);
	
		// Get output metadata folder
		if (isHPAInputMode) {
			// In HPA input mode the metadata folder is an empty string rather than the configured
			// value.
			outputMetadataFolder = "";
		} else {
			outputMetadataFolder = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
		}
		
		// Get and validate output format values.
		outputDelimiter = MapperUtil.getOutputDelimiter(jobConf);
		
		// Only the first character is used unless it is a backslash followed by more text, in
		// which case the rest is a decimal code: "\44" gives character code 44.
		if ((outputDelimiter != null && outputDelimiter.length() > 0)) {
			outputDelimiterCode = outputDelimiter.charAt(0);
			
			//Check for escaped value
			if ((outputDelimiterCode == '\\') && (outputDelimiter.length() > 1)) {
				outputDelimiter = outputDelimiter.substring(1);
				try {
					outputDelimiterCode = (char)Integer.parseInt(outputDelimiter);
				} catch (NumberFormatException nfe) {
					throw new IOException(MapperUtil.getResourceBundle(country, language).getString("communication.output.escaped.delimiter.error.txt"));
				}
			}
		}

		// The code must fit in the 0 to 127 range; a char is never negative, so in practice only
		// values above 127 are rejected.
		if ((outputDelimiterCode < 0) || (outputDelimiterCode > 127)) {
			throw new IOException(MapperUtil.getResourceBundle(country, language).getString("communication.output.delimiter.error.txt"));
		}
		
		outputTextQualifer = MapperUtil.getOutputTextQualifier(jobConf);
		
		// The qualifier follows the same rules as the delimiter, including the
		// backslash-plus-decimal form.
		if ((outputTextQualifer != null && outputTextQualifer.length() > 0)) {
			outputTextQualifierCode = outputTextQualifer.charAt(0);
			
			//Check for escaped value
			if ((outputTextQualifierCode == '\\') && (outputTextQualifer.length() > 1)) {
				outputTextQualifer = outputTextQualifer.substring(1);
				try {
					outputTextQualifierCode = (char)Integer.parseInt(outputTextQualifer);
				} catch (NumberFormatException nfe) {
					throw new IOException(MapperUtil.getResourceBundle(country, language).getString("communication.output.escaped.text.qualifier.error.txt"));
				}
			}
		}
		
		if ((outputTextQualifierCode < 0) || (outputTextQualifierCode > 127)) {
			throw new IOException(MapperUtil.getResourceBundle(country, language).getString("communication.output.text.qualifier.error.txt"));
		}			
		
		// The same output directory is passed to createTaskEnv and stored in the parsed output
		// metadata.
		outputFilePath = jobConf.get("mapreduce.output.dir");
		
		if (isDebugEnabled) {
			logger.debug("OUTPUT FILE PATH :  " + outputFilePath);
			logger.debug("OUTPUT DELIMITER : [" + outputDelimiter + "] [" + outputDelimiterCode + "]");
		}
	}

	/**
	 * Maps a native return code to an IOException with a localized message.
	 * 
	 * @param returnCode
	 * @throws IOException
	 */
	private static void checkEmbeddedProcessReturnCode(int returnCode) throws IOException {
		// Codes that match none of these constants return without throwing, so success and unknown
		// codes are treated alike.
		if (returnCode == Constants.S_DEPM_DATA_EXECUTE_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.data.execution.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_DATA_INPUT_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.input.data.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_DATA_OUTPUT_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.output.data.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_DS2_PREPARE_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.output.metadata.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_INPUT_META_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.input.metadata.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_DS2_FORMAT_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.ds2.format.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_DS2_KEEPLIST_FAILURE) {
			String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.keeplist.format.error.txt");
			throw new IOException(msgDetail);
		} else if (returnCode == Constants.S_DEPM_DS2_CODE_FAILURE) {
				String msgDetail = MapperUtil.getResourceBundle(country, language).getString("communication.server.ds2.code.error.txt");
				throw new IOException(msgDetail);
		}
	}	
	
	private static MetadataInfo processOutputMetadataFile(byte[] metadataBuffer) throws IOException {
		// Here the mere presence of the key enables writing, even with the value "false".
		boolean writeMetaFile = (jobConf.get(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm()) != null);
		
		synchronized(metaLock) {
			// Like getOutputMetadataFromEP it parses once under metaLock, but it writes the file
			// for any task and does not set the input directory.
			if (outputMetadataInfo == null) {
				FileMetadata fileMeta = new FileMetadata();
			   	try {
					outputMetadataInfo = fileMeta.getMetadata(metadataBuffer, jobConf, true);
				} catch (MetadataException e) {
					throw new IOException(MapperUtil.getResourceBundle(country, language).getString("metadata.parser.cannot.parse.output.metadata.txt"));
				}
			   	
				if (writeMetaFile) {
					writeOutputMetadataFile(metadataBuffer);
				}
			}
		}
		
		return outputMetadataInfo;
	}
	
	private static void writeOutputMetadataFile(byte[] metadataBuffer) throws IOException {
		FSDataOutputStream out = null;
		
		try {
			// Uses the file system named by the job configuration.
			FileSystem fs = FileSystem.get(jobConf);
			
			String outputMetadataName = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
			Path metadataNamePath = new Path(outputMetadataName);
			
			// If the configured name is an existing directory, the file goes inside it under a
			// fixed name.
			if (fs.isDirectory(metadataNamePath)) {
				metadataNamePath = new Path(metadataNamePath + "/outputmetadata.sashdmd");
			}
			
			logger.info("Writing output metadata file: " + metadataNamePath);
			
			try {
				// An existing file is left untouched, and create is told not to overwrite, so
				// concurrent writers lose quietly through the two catches below.
				if (!fs.exists(metadataNamePath)) { 
					// The IOException thrown for a null stream sits inside this inner try, so the
					// general IOException catch below receives it.
					out = fs.create(metadataNamePath, false);
					if (out == null) {
						logger.error("ERROR creating output metadata file " + metadataNamePath);
						String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(country, language).getString("communication.server.output.metadata.file.write.error.fmt.txt"), metadataNamePath);
						logger.error(msgDetail);
						throw new IOException(msgDetail);
					}
					out.write(metadataBuffer);
				}
			} catch (FileAlreadyExistsException e) {
				// Both the already-exists and being-created cases are logged at info level and the
				// task carries on.
				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(country, language).getString("metadata.file.already.exists.warning.txt"), metadataNamePath);
				logger.info(msgDetail);
			} catch (AlreadyBeingCreatedException e) {
				String msgDetail = MessageFormat.format (MapperUtil.getResourceBundle(country, language).getString("metadata.file.is.already.being.created.warning.txt"), metadataNamePath);
				logger.info(msgDetail);
			} catch (IOException e) {
				// Any other I/O failure is printed and not rethrown, so the caller continues
				// without the file.
				e.printStackTrace();
			} 
		} finally {
			try {
				// The stream is closed in all cases, and a failed close is logged, not rethrown.
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(country, language).getString("client.io.close.error.fmt.txt"), "FSDataOutputStream");
				logger.error(msgDetail);
			}
		}
	}
	
	//=======================================================================================================
	//=======================================================================================================
	//    *************************************************************************************************
	//   *				     C++ JNI METHODS - HADOOP EMBEDDED PROCESS    								    *
	//  *							  														                  	*
	// * 																									*	
	//****																								   ****
	//=======================================================================================================
	//=======================================================================================================
	/**
	 * Boot the SAS TK Environment
	 * Set up the SAS core environment
	 * @param tkPath
	 * @param maxMemory
	 * @return the core environment handle; less than 1 if the bootstrap failed
	 */
	private static native long embeddedBootstrap(String tkPath, long maxMemory);

	/**
	 * Prepare hadoop task environment
	 * @param tkCoreEnv
	 * @param inputThreads
	 * @param inputBuffers
	 * @param computeThreads
	 * @param outputBuffers
	 * @param outputThreads
	 * @param hpaMode
	 * @param taskType
	 * @param traceLevel
	 * @param mapTasks
	 * @param encoding_indicator
	 * @param outDelimiterCode
	 * @param outTextQualifierCode
	 * @param outputRecordFormat
	 * @param inputHDMDBuffAdd
	 * @param inputHDMDBufflen
	 * @param gridParmsBuffAdd
	 * @param gridParmsBuffLen
	 * @param jobAndAttempt
	 * @param outputHDMDFileName
	 * @param outputDir
	 * @param isItemStore
	 * @param ds2StoreBufAddr
	 * @param ds2StoreBufLen
	 * @param formatBufferAdd
	 * @param formatBufLen
	 * @param keepListAdd
	 * @param keepListLen
	 * @return
	 */
	private static native boolean createTaskEnv(
		long tkCoreEnv,
		int inputThreads,
		int inputBuffers,
		int computeThreads,
		int outputBuffers,
		int outputThreads,
		short hpaMode,
		short taskType,
		short traceLevel,
		int mapTasks,
		int encoding_indicator,
		char outDelimiterCode,
		char outTextQualifierCode, 
		short outputRecordFormat,
		long inputHDMDBuffAdd,
		long inputHDMDBufflen,
		long gridParmsBuffAdd,
		long gridParmsBuffLen,
		String jobAndAttempt,
		String outputHDMDFileName,
		String outputDir,
		boolean isItemStore,
		long ds2StoreBufAddr,
		long ds2StoreBufLen,
		long formatBufferAdd,
		long formatBufLen,
		long keepListAdd,
		long keepListLen);
	
	/**
	 * Prepare EP for DS2 program processing
	 * @param tkCoreEnv
	 * @return
	 */
	private static native int prepare(long tkCoreEnv);
	
	/**
	 * Run DS2 program
	 * @param tkCoreEnv
	 * @return
	 */
	private static native int run(long tkCoreEnv);
	
	/**
	 * Free memory in core SAS TK environment with EP objects
	 * @param tkCoreEnv
	 * @return
	 */
	private static native boolean destroyCoreEnvironment(long tkCoreEnv);
	
	/**
	 * Free memory in SAS TK environment
	 * @param tkCoreEnv
	 * @return
	 */
	private static native boolean destroyTKEnvironment(long tkCoreEnv);
	
	/**
	 * Gets an empty input buffer from the core, returns the ID of an empty buffer for writing.
	 * @param tkCoreEnv
	 * @return
	 */
	private static native int getInEmptyBuffer(long tkCoreEnv);
	
	/**
	 * Put a filled input buffer in the filled queue for read
	 * @param tkCoreEnv
	 * @param id
	 * @param startAddr
	 * @param totalByteCount
	 * @param capacity
	 * @param rowArraySize
	 * @return
	 */
	private static native boolean putInFilledBuffer(
		long tkCoreEnv,
		int id,
		long startAddr,
		long totalByteCount,
		long capacity,
	    int rowArraySize);
	
	/**
	 * Indicates Java has finished loading all input rows
	 * @param tkCoreEnv
	 * @return
	 */
	private static native int inFilledBufferWriterDone(long tkCoreEnv);

	/**
	 * Indicates Java has finished putting empty output buffers
	 * @param tkCoreEnv
	 * @return
	 */
	private static native int outEmptyBufferWriterDone(long tkCoreEnv);
	
	/**
	 * Gets a filled output buffer from the core for reading
	 * @param tkCoreEnv
	 * @return
	 */
	private static native long[] getOutFilledBuffer(long tkCoreEnv);
	
	/**
	 * Put an empty output buffer in the empty queue for write 
	 * @param tkCoreEnv
	 * @param id
	 * @param startAddr
	 * @param bytesMapped
	 * @param capacity
	 * @return
	 */
	private static native boolean putOutEmptyBuffer(
		long tkCoreEnv,
		int id, 
		long startAddr,
		long bytesMapped,
		long capacity);
	
	/**
	 * Private method to get metadata from core 
	 * @param tkCoreEnv
	 * @return
	 */
	private static native byte[] getOutputMetaData(long tkCoreEnv);
	
	/**
	 * Number of truncations in the core; run copies it into truncationCount after execution.
	 */
	private static native int getTruncations(long tkCoreEnv);

	/**
	 * Number of transcoding errors in the core; run copies it into transcodeErrors after
	 * execution.
	 */
	private static native int getTrancodeErrors(long tkCoreEnv);
	
	/**
	 * Gets the fetch size from the core
	 * @param tkCoreEnv
	 * @return 
	 */	
	private static native int getFetchSize(long tkCoreEnv);
	
	/**
	 * Allocates size bytes through the core handle and returns an address; the public wrapper
	 * supplies tkCoreEnv.
	 */
	private static native long tkmAlloc(long tkCoreEnv, long size);
	
	/**
	 * Releases an address obtained from tkmAlloc or tkmRealloc through the same handle.
	 */
	private static native void tkmRelease(long tkCoreEnv, long address);
	
	/**
	 * Resizes a block allocated by tkmAlloc and returns its address.
	 */
	private static native long tkmRealloc(long tkCoreEnv, long address, long size);
	
	/**
	 * Takes no core handle, so it can be called before boot.
	 */
	private static native boolean setEnv(String name, String value);
}
