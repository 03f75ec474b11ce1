/*
 * Holds the shared constants for the embedded process client: trace levels, buffer and thread
 * defaults, failure signals, numbered command codes, file-type and record-format names, output
 * file names, Hadoop property keys and delimiter bytes. Every member is a public static final
 * field, so other code reads them directly and never creates an instance. Most values are
 * literals. The version number is computed from its parts, and the temp directory and file
 * separator are read from JVM system properties once, when the class is initialized.
 */
package com.ralnoro.access.hadoop.ep.client;

import java.io.File;

public class Constants {
  // Trace
  public static final short TKHDP_TRACE_OFF = 0x0000;
  /**
   * Trace levels rise from OFF at 0 to ALL at 10 in steps of one, so comparing two levels
   * numerically ranks them by detail.
   */
  public static final short TKHDP_TRACE_FATAL = 0x0001;
  public static final short TKHDP_TRACE_ERROR = 0x0002;
  public static final short TKHDP_TRACE_WARN  = 0x0003;
  public static final short TKHDP_TRACE_NOTE  = 0x0004;
  public static final short TKHDP_TRACE_INFO  = 0x0005;
  public static final short TKHDP_TRACE_L1  = 0x0006;
  public static final short TKHDP_TRACE_L2  = 0x0007;
  public static final short TKHDP_TRACE_L3  = 0x0008;
  public static final short TKHDP_TRACE_L4  = 0x0009;
  public static final short TKHDP_TRACE_ALL  = 0x000a;
  /**
   * The default is NOTE, value 4, which sits between WARN at 3 and INFO at 5.
   */
  public static final short DEFAULT_TRACE_LEVEL =  TKHDP_TRACE_NOTE;

  // Embedded Process defaults
  public static final int DEFAULT_NUMBER_INPUT_BUFFERS = 4;   
  public static final int DEFAULT_NUMBER_OUTPUT_BUFFERS = 3;   
  public static final int DEFAULT_SUPERREADER_TASKS_PER_NODE = 6;   
  public static final int DEFAULT_INPUT_THREADS_PER_TASKS = 3;   
  public static final int DEFAULT_OUTPUT_THREADS_PER_TASKS = 2;
  public static final int DEFAULT_COMPUTE_THREADS_PER_TASKS = 1;
  public static final int DEFAULT_EMBEDDED_PROCESS_INPUT_OUTPUT_BLOCK_SIZE = 8192;
  /**
   * Integer.MAX_VALUE widened to long is 2147483647, so this default is held in a long but never
   * exceeds the int range.
   */
  public static final long DEFAULT_MAXIMUM_MEMORY_VALUE = Integer.MAX_VALUE;

  // Failure signal codes
  public static final short SIGNAL_NO_FAILURE                 = 0;
  /**
   * Failure signals are small positive codes, with 0 meaning no failure. The reader-side codes 1
   * and 2 come before the writer-side codes 3 and 4.
   */
  public static final short SIGNAL_SUPERREADER_FAILURE        = 1;
  public static final short SIGNAL_SUPERREADERTHREAD_FAILURE  = 2;
  public static final short SIGNAL_SUPERWRITER_FAILURE        = 3;
  public static final short SIGNAL_SUPERWRITERTHREAD_FAILURE  = 4;
  public static final short SAS_EP_VERSION_MAJOR = 94;
  public static final short SAS_EP_VERSION_MINOR = 3;
  public static final short SAS_EP_VERSION_DELTA = 0;

  /**
   * The parts are packed in decimal: 94 * 100 + 3 * 10 + 0 = 9430, which fits in a short (maximum
   * 32767). Minor fills the tens place and delta the units place, so the packing can be reversed
   * only while each of them is below 10.
   */
  public static final short SAS_EP_VERSION =
  (short) (SAS_EP_VERSION_MAJOR * 100 + SAS_EP_VERSION_MINOR * 10 + SAS_EP_VERSION_DELTA);
  
  // errors and codes
  public static final int S_DEPM_UNKNOWN_COMMAND = -1;
  /**
   * Command codes run from 10001 upward and leave gaps, for example 10016, 10020, 10045 to 10047
   * and 10049. The unknown-command value of -1 lies outside that positive range.
   */
  public static final int S_DEPM_NEW_CLIENT_TASK = 10001;
  public static final int S_DEPM_SHUTDOWN_SERVER = 10002;
  public static final int S_DEPM_HELLO_DS2_EP_SERVER = 10011;
  public static final int S_DEPM_HELLO_HADOOP_MR_CLIENT = 10012;
  public static final int S_DEPM_CONNECTION_REFFUSED_FAILURE = 10013;
  public static final int S_DEPM_AUTH_FAILURE = 10014;
  public static final int S_DEPM_TASK_INFO = 10015;
  public static final int S_DEPM_GRIDPARMS_SOURCE_CODE = 10017;
  public static final int S_DEPM_HPA_INPUT_MODE = 10018;
  public static final int S_DEPM_BYE_HADOOP_MR_CLIENT = 10019;
  public static final int S_DEPM_READY_FOR_COMMAND = 10021;
  public static final int S_DEPM_READY_FOR_METADATA = 10022;
  public static final int S_DEPM_DS2_SOURCE_CODE = 10023;
  public static final int S_DEPM_INPUT_COLUMNS_INFO = 10024;
  public static final int S_DEPM_DS2_PREPARE_STATUS = 10025;
  public static final int S_DEPM_INPUT_COLUMNS_NUM = 10026;
  public static final int S_DEPM_DS2_PREPARE_SUCCESS = 10027;
  public static final int S_DEPM_INPUT_OUTPUT_DATA = 10028;
  public static final int S_DEPM_INPUT_NUMBER_ROWS = 10029;
  public static final int S_DEPM_OUTPUT_NUMBER_ROWS = 10030;
  public static final int S_DEPM_INPUT_DATA_BLOCK = 10031;
  public static final int S_DEPM_OUTPUT_DATA_BLOCK = 10032;
  public static final int S_DEPM_READY_FOR_INPUT_DATA = 10033;
  public static final int S_DEPM_READY_FOR_OUTPUT_DATA = 10034;
  public static final int S_DEPM_INPUT_END_OF_DATA = 10035;
  public static final int S_DEPM_OUTPUT_END_OF_DATA = 10036;
  public static final int S_DEPM_FORMAT_SOURCE_CODE = 10037;
  public static final int S_DEPM_DS2_PREPARE_FAILURE = 10038;
  public static final int S_DEPM_DATA_EXECUTE_FAILURE = 10039;
  public static final int S_DEPM_DATA_INPUT_FAILURE = 10040;
  public static final int S_DEPM_DATA_OUTPUT_FAILURE = 10041;
  public static final int S_DEPM_INPUT_META_FAILURE = 10042;
  public static final int S_DEPM_DS2_FORMAT_FAILURE = 10043;
  public static final int S_DEPM_DS2_CODE_FAILURE = 10044;
  public static final int S_DEPM_NO_METADATA = 10048;
  public static final int S_DEPM_TRACE_LOG = 10050;
  public static final int S_DEPM_KEELIST_SOURCE_CODE = 10051;
  public static final int S_DEPM_DS2_KEEPLIST_FAILURE = 10052;
  public static final int S_DEPM_SKIP_TRACE_LOG = 10053;

  /**
   * This equals the largest code listed above, S_DEPM_SKIP_TRACE_LOG at 10053, so a new command
   * code above 10053 also needs this bound raised.
   */
  public static final int S_DEPM_HIGHEST_COMMUNICATION_COMMAND_NUMBER = 10053;

  // File type allowed values
  public static final String FILETYPE_DELIMITED = "DELIMITED";
  /**
   * Several file-type names, such as DELIMITED, JSON, XML, FIXED, CLF, ELF and WEBLOG, have the
   * same spelling as the record-format names below.
   */
  public static final String FILETYPE_CUSTOM = "CUSTOM";
  public static final String FILETYPE_CUSTOM_SEQ = "CUSTOM_SEQUENCE";
  public static final String FILETYPE_BINARY = "BINARY";
  public static final String FILETYPE_FIXED = "FIXED";
  public static final String FILETYPE_XML = "XML";
  public static final String FILETYPE_JSON = "JSON";
  public static final String FILETYPE_FAKE_INPUT = "FAKE";
  public static final String FILETYPE_SEQUENCE = "SEQUENCE";
  public static final String FILETYPE_SAS_SEQUENCE = "SAS_SEQUENCE";
  public static final String FILETYPE_CLF = "CLF";
  public static final String FILETYPE_ELF = "ELF";
  public static final String FILETYPE_WEBLOG = "WEBLOG";
  public static final String FILETYPE_SPD = "SPD";
  public static final String FILETYPE_HDAT = "HDAT";

  // Record Format
  public static final String RECORD_FORMAT_DELIMITED = "DELIMITED";
  public static final String RECORD_FORMAT_JSON = "JSON";
  /**
   * RECORD_FORMAT_BINARY holds the same string as RECORD_FORMAT_FIXED, so a lookup by string value
   * returns the same result for both.
   */
  public static final String RECORD_FORMAT_BINARY = "FIXED";
  public static final String RECORD_FORMAT_FIXED = "FIXED";
  public static final String RECORD_FORMAT_CLF = "CLF";
  public static final String RECORD_FORMAT_ELF = "ELF";
  public static final String RECORD_FORMAT_XML = "XML";
  public static final String RECORD_FORMAT_WEBLOG = "WEBLOG";
  public static final String RECORD_FORMAT_VARBIN = "VARBIN";
  /**
   * The numeric record-format codes 1 to 8 follow the same order as the string names DELIMITED,
   * FIXED, CLF, ELF, XML, JSON, WEBLOG and VARBIN. No separate numeric code exists for the binary
   * name.
   */
  public static final short RECORD_FORMAT_EPTYPE_DELIMITED = 1;
  public static final short RECORD_FORMAT_EPTYPE_FIXED = 2;
  public static final short RECORD_FORMAT_EPTYPE_CLF = 3;
  public static final short RECORD_FORMAT_EPTYPE_ELF = 4;
  public static final short RECORD_FORMAT_EPTYPE_XML = 5;
  public static final short RECORD_FORMAT_EPTYPE_JSON = 6;
  public static final short RECORD_FORMAT_EPTYPE_WEBLOG = 7;
  public static final short RECORD_FORMAT_EPTYPE_VARBIN = 8;

	// return codes for inputNextBlock
	public static final int TKHDP_OUTPUT_DATA_TO_DRAIN = 0;
	public static final int INPUT_NEXT_BLOCK = 1;
	public static final int TKHDP_INPUT_LAST_BLOCK = 2;
	public static final int TKHDP_INPUT_END_OF_DATA = 3;
	/**
	 * Input and output end-of-data share the value 3, so a return code of 3 cannot tell the two
	 * cases apart by value alone.
	 */
	public static final int TKHDP_OUTPUT_END_OF_DATA = 3;
	/**
	 * This block-size default of 500 is separate from the embedded process input/output block size
	 * of 8192 above.
	 */
	public static final int DEFAULT_BLOCK_SIZE = 500;

	public static final String INPUT_PARAMETERS_VALIDATED="VALIDATED";
	
	//default file prefix for output files
	public static final String MAPREDUCE_OUTPUT_FILENAME_PREFIX = "sasdata";
	public static final String MAPREDUCE_OUTPUT_METADATA_FILENAME_PREFIX = "sasmeta";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_DELIMITED = ".dlv";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_BINARY = ".bin";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_JSON = ".jsn";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_XML = ".xml";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_SEQUENCE =".seq";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_SAS_SEQUENCE =".sasseq";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_HDAT =".sashdat";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_SPD = ".spde";
	public static final String MAPREDUCE_OUTPUT_FILENAME_EXT_DEFAULT =".out";
	/**
	 * Metadata files use one extension for every file type, unlike data files, whose extension
	 * varies with the type.
	 */
	public static final String MAPREDUCE_META_FILENAME_EXT =".sashdmd";
	public static final String MAPREDUCE_CONTEXT_FILENAME = "epcontext";

	public static final String MAPREDUCE_JOB_NAME = "SASEP";
	public static final String UTF8 = "UTF-8";
	//properties names for Hadoop used by various workers
	public static final String MAPRED_INPUT_DIRECTORY = "mapreduce.input.dir";
	/**
	 * Each Hadoop setting has two keys: a current "mapreduce." key and a deprecated "mapred." key.
	 * Keeping both lets either spelling be read or written.
	 */
	public static final String MAPRED_INPUT_DIRECTORY_DEPRECATED = "mapred.input.dir";
	public static final String MAPRED_OUTPUT_DIRECTORY = "mapreduce.output.dir";
	public static final String MAPRED_OUTPUT_DIRECTORY_DEPRECATED = "mapred.output.dir";
	public static final String MAPRED_OUTPUT_COMMITTER_CLASS = "mapreduce.output.committer.class";
	public static final String MAPRED_OUTPUT_COMMITTER_CLASS_DEPRECATED = "mapred.output.committer.class";
	public static final String MAPRED_JOB_MAP_MEMORY_MB_DEPRECATED = "mapred.job.map.memory.mb";
	public static final String MAPRED_JOB_MAP_MEMORY_MB = "mapreduce.map.memory.mb";
	public static final String MAPRED_JOB_REDUCE_MEMORY_MB_DEPRECATED = "mapred.job.reduce.memory.mb";
	public static final String MAPRED_JOB_REDUCE_MEMORY_MB = "mapreduce.reduce.memory.mb";

	public static final String MAPREDUCE_FRAMEWORK_NAME_LOCAL = "LOCAL";
	public static final String MAPREDUCE_FRAMEWORK_NAME_CLASSIC = "CLASSIC";
	public static final String MAPREDUCE_FRAMEWORK_NAME_YARN = "YARN";

	public static final short MAPREDUCE_TASK_TYPE_MAPPER = 1;
	public static final short MAPREDUCE_TASK_TYPE_REDUCER = 2;
	
  //constants
  public static final byte[] CR = {0x0D};
  /**
   * These are mutable arrays despite being final. LF is the same array object as NEWLINE, and
   * SEPARATOR is the same object as CTRL_A, so a write to one element changes both names.
   */
  public static final byte[] CTRL_A = {0x01};
  public static final byte[] NEWLINE = {0x0A};
  public static final byte[] LF = NEWLINE;
  public static final byte[] SEPARATOR = CTRL_A;
  public static final byte[] COMMA={0x2C};
  
	public static final String HPA_MODE_INPUT = "input";
	public static final String HPA_MODE_OUTPUT = "output";
  
	/**
	 * Grid modes 0, 1 and 2 say whether input, output or neither runs under the grid.
	 */
	public static final short HPA_GRID_MODE_NONE =		0;	// neither input nor output run under Grid
	public static final short HPA_GRID_MODE_INPUT =		1;   
	public static final short HPA_GRID_MODE_OUTPUT =	2;   
 
	
	public static final int DEFAULT_DEBUG_RECORDS = 10;
	public static final int DEFAULT_DEBUG_OUTPUT_BYTES = 100000;
	public static final int DEFAULT_WRITE_BACK_TASKS = 100;
  
	public static final String SAS_EP_HDFS_TMP = "/tmp/sasepjobclient";
	public static final String SAS_KEEP_LIST_FILE_SUFFIX="_keeplist.xml";
  
	/**
	 * This is an absolute path, starting with a slash, and is not resolved against any working
	 * directory.
	 */
	public static final String SAS_EP_DEFAULT_CONFIG_FILE_NAME="/sas/ep/config/ep-config.xml";
  
	/**
	 * Indexing with a 4-bit value gives the uppercase hex digit. For example, a byte 0xAB gives
	 * HEX_CHAR[0xA] = 'A' for its high nibble and HEX_CHAR[0xB] = 'B' for its low nibble.
	 */
	public static final byte[] HEX_CHAR = {'0', '1', '2', '3',
	         '4', '5', '6', '7',
	         '8', '9', 'A', 'B',
	         'C', 'D', 'E', 'F'};
	/**
	 * This is read once, when the class is initialized, so later changes to the system property
	 * are not seen here.
	 */
	public static final String JVM_TEMP_DIR = System.getProperty("java.io.tmpdir");
	public static final String JVM_FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * The path separator comes from File.pathSeparator, while the file separator above comes from
	 * the system property.
	 */
	public static final String JVM_PATH_SEPARATOR = File.pathSeparator;

	public static final String SASEP_SITE_XML = "sasep-site.xml";
	public static final String SASEP_HOME_ENV_VARIABLE = "SAS_EP_HOME";  
}
