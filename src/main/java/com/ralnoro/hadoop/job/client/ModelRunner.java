/*
 * Parses command-line options into fields, turns them into a configured embedded-process job
 * client, runs the job and logs a summary. main calls runModel, which runs parseArgs before
 * handing off to ToolRunner. ToolRunner calls back into run, which builds the client through
 * createJobClient. The job then runs locally, is submitted with an immediate return, or is
 * submitted and followed through its phases by monitorJobExecution before counters are logged. The
 * option fields are the state these steps share, so parseArgs must run before run, and
 * createJobClient throws IOException on missing or conflicting values.
 */
package com.ralnoro.hadoop.job.client;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * Run a SAS Embedded Process Ds2 Program with a given hdmd to read data from and associated output hdmd as the destination of the program.
 * When all done results  tally is printed out to the console.
 */
public class ModelRunner extends Configured implements Tool {

	/**
	 * logging facility.
	 */
	private static Logger logger = Logger.getLogger(ModelRunner.class);
	/**
	 * Filled by parseArgs; createJobClient replaces a null or empty value with the
	 * operating-system user from the user.name system property.
	 */
	private String _USERNAME;
	private String _INPUTHDMD;
	private String _OUTPUTHDMD;
	private String _OUTPUTFOLDER;
	/**
	 * Item store path; createJobClient requires exactly one of this and _DS2FILE to be non-empty.
	 */
	private String _STOREFILE;
	private String _DS2FILE;
	private String _UFORMAT;
	private String _KEEP;
	private String _OUTRECFORMAT;
	private String _OUTFORMATCLASS;
	private boolean _ISFORCE;

	private String _CUSTJAR;
	/**
	 * Kept as text until createJobClient parses it and checks it against the trace bounds defined
	 * in Constants.
	 */
	private String _TRACELEVEL;
	private boolean isDebug;
	/**
	 * When set, run executes the job locally and isAsynch has no effect.
	 */
	private boolean isLocal;
	private boolean isAsynch;


	/*
	 * notify the user with a progression of execution of the model
	 */
	private void monitorJobExecution(EPJobClient epJobClient) throws IOException, EPJobNotRunningException {

		// Timestamps are in milliseconds and exectime holds their difference in seconds; for
		// example, start 10000 and end 12500 give 2.5.
		double start = 0;
		double end = 0;
		double exectime = 0;

		// One flag per phase, walked in the order setup, map, reduce, cleanup; isFirst marks the
		// first poll of the current phase so its start time and banner are taken once.
		boolean isSetup = true;
		boolean isMap = false;
		boolean isReduce   = false;
		boolean isCleanup  = false;
		boolean isFirst = true;

		// Stops the cleanup summary from being logged again on later polls, since the loop keeps
		// going until the job leaves PREP or RUNNING.
		boolean isDoneAllPhases=false;

		int state = epJobClient.getJobState();

		// Polls while the job is preparing or running; any other state ends monitoring, whether or
		// not every phase was seen to finish.
		while( state == EPJobClient.PREP  || state == EPJobClient.RUNNING  ) {

			if( isSetup ) {
				float prog = epJobClient.getSetupProgress();

				if( isFirst ){
					start = System.currentTimeMillis();
					logger.info("Map Reduce framework is setting up the job for execution.");
					isFirst = false;
				}
				// A phase counts as done only when its progress equals exactly 1.0f. Finishing
				// here also lets the map block below run in the same pass, so several phases can
				// advance in one poll.
				if( prog == 1.0f ){
					end = System.currentTimeMillis();
					isSetup=false;
					isMap=true;
					isFirst=true;
					exectime = (end - start) / 1000;
					logger.info("Setup phase ran roughly in "+exectime+" seconds.");
				}
			}
			if( isMap ) {
				float prog = epJobClient.getMapProgress();

				if( isFirst ) {
					start = System.currentTimeMillis();
					logger.info("SAS Embedded Process is now running the score program.");
					isFirst = false;
				}
				if( prog == 1.0f ) {
					end = System.currentTimeMillis();
					isMap = false;
					isReduce = true;
					isFirst = true;
					exectime = (end - start) / 1000;
					// Map times under one second are not logged.
					if( exectime >= 1 )
						logger.info("SAS Embedded Process score program ran roughly in "+exectime+" seconds.");
				}
			}
			// The reduce phase is tracked only to move on to cleanup; no timing is logged for it.
			if( isReduce ) {
				float prog = epJobClient.getReduceProgress();

				if( isFirst ){ 
					isFirst = false;  
				}
				if( prog == 1.0f ) {
					isReduce = false; 
					isCleanup = true; 
					isFirst = true;
				}
			}
			if( isCleanup ) {
				float prog = epJobClient.getCleanupProgress();

				if( isFirst ) {  
					start = System.currentTimeMillis();  
					logger.info("Map Reduce framework is in cleanup phase."); 
					isFirst = false;  
				}
				if( prog == 1.0f && !isDoneAllPhases ) {
					end = System.currentTimeMillis();  
					isMap = false; 
					isReduce = false; 
					isFirst = false; 
					isDoneAllPhases = true;
					exectime = (end - start) / 1000;
					// Cleanup time is logged only when it exceeded 0.1 seconds.
					if( exectime > 0.1 )
						logger.info("Clean up phase ran roughly in "+exectime+" seconds.");
				}
			}
			// Half-second polling interval; an interrupt is printed and polling continues.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			state = epJobClient.getJobState();
		}
	}


	/*
	 * Create and set up a job client instance.
	 */
	private  EPJobClient createJobClient() throws IOException {

		// The factory reads the Tool configuration that ToolRunner set, so this works only after
		// setConf has been called.
		EPJobClient epJobClient = EPJobClientFactory.createEPJobClient( getConf() );

		// Identify the user that will connect to the Hadoop Cluster.
		if( _USERNAME == null || _USERNAME.length() == 0 ) {
			_USERNAME = System.getProperty("user.name");
		}
		epJobClient.setUserName(_USERNAME);

		// Input metadata, output metadata and output folder are each required; a null or empty
		// value stops setup with an IOException before any later option is applied.
		if( _INPUTHDMD != null && _INPUTHDMD.length() > 0 ) {
			epJobClient.setInputMetadata(_INPUTHDMD);
		} else 	
			throw new IOException("ERROR: Input metadata file must be specified.");

		if( _OUTPUTHDMD != null && _OUTPUTHDMD.length() > 0 ) {
			epJobClient.setOutputMetadata(_OUTPUTHDMD);
		} else 	
			throw new IOException("ERROR: Output metadata file must be specified.");

		if( _OUTPUTFOLDER != null && _OUTPUTFOLDER.length() > 0 ) {
			epJobClient.setOutputFolder(_OUTPUTFOLDER);
		} else 	
			throw new IOException("ERROR: Output data folder be specified.");

		// Setting both store and DS2 is rejected, and setting neither is rejected, so exactly one
		// of them reaches the client below.
		if( _STOREFILE != null && _STOREFILE.length() > 0 && 
				_DS2FILE != null && _DS2FILE.length() > 0 ) {
			throw new IOException("ERROR: Item store and DS2 options are mutually exclusive.");
		}
		if( ( _STOREFILE == null || _STOREFILE.length() == 0 ) && 
				( _DS2FILE == null || _DS2FILE.length() == 0 ) ) {
			throw new IOException("ERROR: Item store or DS2 program must be specified.");
		}
		if( _STOREFILE != null && _STOREFILE.length() > 0 ) {
			epJobClient.setStoreFile(_STOREFILE);
		} else { 
			epJobClient.setProgramFile(_DS2FILE);
		}
		// The remaining string options are optional and are applied only when non-empty.
		if( _UFORMAT != null && _UFORMAT.length() > 0 ) {
			epJobClient.setFormatFile(_UFORMAT );
		}
		if( _KEEP != null && _KEEP.length() > 0 ) {
			epJobClient.setKeepListFile(_KEEP);
		}
		if( _OUTRECFORMAT != null && _OUTRECFORMAT.length() > 0 ) {
			epJobClient.setJobProperty(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), _OUTRECFORMAT);
		}
		if( _OUTFORMATCLASS != null && _OUTFORMATCLASS.length() > 0 ) {
			epJobClient.setJobProperty(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm(), _OUTFORMATCLASS);
		}

		// Force deletion of existing output folder.
		epJobClient.setOverwrite( _ISFORCE );

		// Set up custom reader jar file that will be shipped off to the embedded process.
		if( _CUSTJAR != null && _CUSTJAR.length() > 0){
			// Sets the custom reader jar as the job jar on the client's JobConf.
			epJobClient.getJobConf().setJar(_CUSTJAR);
		}

		if( _TRACELEVEL != null && _TRACELEVEL.length() > 0 ) {

			try {
				// A non-numeric value becomes an IOException in the catch below. An out-of-range
				// number throws its own IOException, which that catch does not intercept. The text
				// as given is stored, not the parsed int.
				int trace = Integer.parseInt( _TRACELEVEL );
				if( trace < Constants.TKHDP_TRACE_OFF || trace > Constants.TKHDP_TRACE_ALL )
					throw new IOException("ERROR: Trace level must be an integer between 0 and 10.");

				epJobClient.setJobProperty(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), _TRACELEVEL);	
			}
			catch( NumberFormatException nfe ) {
				throw new IOException("ERROR: Trace level must be an integer value.");
			}
		}
		// Example of custom name for job.
		epJobClient.setJobName(Constants.MAPREDUCE_JOB_NAME);

		// Local mode marks the job as local and limits reader tasks to one per node.
		if(isLocal){
			// The following job properties can be used to debug embedded process score program.
			epJobClient.setJobProperty("sas.ep.local", isLocal);
			// One and only one task per node.
			epJobClient.setJobProperty(InputParms.SUPER_READER_TASKS_PER_NODE.getConfigParm(),1);	
		}

		if( isDebug )
			// Set up debug level for embedded process.
			epJobClient.setJobProperty(InputParms.SAS_EP_DEBUG.getConfigParm(), true);

		return epJobClient;
	}


	private void printHelp() {

		logger.info("\n ModelRunner syntax:\n\n   -u   <UserName>\n        Specifies the user that will be used to connect to the Hadoop cluster. If not specified, "
				+ "the current OS user will be used.\n\n   -im  <InputMetadataFile>\n        Specifies the name of input metadata file on HDFS.\n\n   -om  <OutputMetadataDir>\n        Specifies the name of the directory where the "
				+ "output metadata file will be stored.\n\n   -od  <OutputDataDir>\n        Specifies the name of the directory where the output files will be stored.\n\n   -is  <ItemStore>\n        Specifies"
				+" the item store where the score program is stored.\n\n   -ds  <DS2Program>\n        Specifies the DS2 program that will be executed by the Embedded Process Server.\n\n   -uf  <ScoreFormatFile>"
				+"\n        Specify the user defined input format file that will be supplied to the DS2 program.\n\n   -kl  <KeepListFileName>\n        Specifies the file name that contains the keep columns. The list of"
				+" keep columns that will supplied to the DS2 program.\n\n   -rf  <OutputRecordFormat>\n        Specify the format of the output record produced by the Embedded Process Server. Valid formats are: DELIMITED or FIXED.\n\n   -of"
				+"  <OutputFormatClass>\n        The MR Output Format class name that will be invoke to write records.\n\n   -f\n        Forces deletion of output data directory before running the model.\n\n   -j   <CustomReaderJAR>\n"
				+"        Specifies the JAR file that contains the user provided custom reader.\n\n   -t   <TraceLevel 0-10>\n        Specifies the trace level upon which the Embedded Process Server will run.\n\n   -l\n        Embedded Process will be executed locally as a standalone application.\n\n   -a\n        Run the model asynchronously.\n\n");

	}


	private boolean parseArgs( String []  args ) throws IOException {

		String currentArg = null;

		// Each value-taking option advances argIndex past its value, so a value is never read as
		// an option; a repeated option overwrites the earlier value.
		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			currentArg = args[argIndex];

			if ((currentArg != null) && (currentArg.equals("-u"))) {
				_USERNAME = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-im"))) {
				_INPUTHDMD = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-om"))) {
				_OUTPUTHDMD = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-od"))) {
				_OUTPUTFOLDER = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-ds"))) {
				_DS2FILE = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-is"))) {
				_STOREFILE = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-uf"))) {
				_UFORMAT = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-kl"))) {
				_KEEP = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-of"))) {
				_OUTFORMATCLASS = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-rf"))) {
				_OUTRECFORMAT = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-j"))) {
				_CUSTJAR = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-f"))) {
				_ISFORCE = true;
			}
			else if ((currentArg != null) && (currentArg.equals("-l"))) {
				isLocal = true;
			}
			else if ((currentArg != null) && (currentArg.equals("-d"))) {
				isDebug = true;
			}
			else if ((currentArg != null) && (currentArg.equals("-t"))) {
				_TRACELEVEL = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-a"))) {
				isAsynch = true;
			}	
			else if ((currentArg != null) && (currentArg.equalsIgnoreCase("-h") || currentArg.equals("-?"))) {
				printHelp();
				return false;
			}
			else {
				// Any unrecognised argument, including a null entry, aborts parsing with an
				// IOException.
				throw new IOException("ERROR: An invalid option was specified: " + currentArg + ". Please use -h for help.");
			}
		}
		return true;
	}


	@Override
	public int run(String[] args) throws Exception {

		// run ignores its args and relies on the fields that parseArgs already filled.
		EPJobClient epJobClient = createJobClient();

		// The following method must be invoked to make sure configuration is correct.
		EpConfiguration.augment( epJobClient.getJobConf() );

		// Local execution takes priority over asynchronous submission.
		if( isLocal ) {

			epJobClient.runLocalJob();

		} 	else {

			if( isAsynch ) {

				// Asynchronous mode returns 0 right after submission, without monitoring or a
				// summary.
				epJobClient.submit();

				return 0;
			}

			epJobClient.submit();

			monitorJobExecution( epJobClient );

			// Counters are read after monitoring ends, so they reflect the job in its final state.
			Counters counters = epJobClient.getJobCounters();

			logger.info("Job Summary:");
			// Any final state other than SUCCEEDED is reported as FAILED.
			logger.info("  Final Status ........: "+( ( epJobClient.getJobState() == EPJobClient.SUCCEEDED ) ? "SUCCEEDED" : "FAILED" ) );
			// The job identifier and ID are joined by an underscore.
			logger.info("  Job ID ..............: "+epJobClient.getJobIdentifier()+"_"+epJobClient.getID());
			logger.info("  Job Name ............: "+epJobClient.getJobName());
			logger.info("  Tracking URL ........: "+epJobClient.getTrackingURL());
			logger.info("  Number of splits ....: "+counters.getCounter(GlobalCounter.SPLITS));
			logger.info("  Input records .......: "+counters.getCounter(GlobalCounter.INPUT_RECORDS));
			logger.info("  Input bytes .........: "+counters.getCounter(GlobalCounter.INPUT_BYTES));
			logger.info("  Transcode errors ....: "+counters.getCounter(GlobalCounter.TRANSCODE_ERRORS));
			logger.info("  Truncation errors ...: "+counters.getCounter(GlobalCounter.TRUNCATIONS));
			logger.info("  Output records ......: "+counters.getCounter(GlobalCounter.OUTPUT_RECORDS));
			logger.info("  Output bytes ........: "+counters.getCounter(GlobalCounter.OUTPUT_BYTES));
			logger.info("  Failure Info ........: "+epJobClient.getFailureInfo());

		} 

		// Returns 0 whatever the final job state; failures show only in the logged summary or as
		// thrown exceptions.
		return 0;

	}

	/**
	 * Run model with given parameters.
	 * @param args Configured parameters.
	 * @return 0 for success, -1 when the arguments were not accepted
	 * @throws Exception
	 */
	private int runModel(String[] args) throws Exception {

		// parseArgs returns false only after printing help, while an invalid option throws
		// IOException instead. The same args are passed on to ToolRunner, which calls back into
		// run on this instance.
		if( parseArgs ( args ) ){ 

			Configuration config = new Configuration();
			return ToolRunner.run( config, this, args );			

		}

		return -1;

	}
	/**
	 * Example of using the Embedded Process using EPJobClient.
	 * @param args Supplied parameters.
	 * @throws Exception when something went wrong.
	 */
	public static void main(String[] args) throws Exception {

		ModelRunner modelRunner = new ModelRunner();

		// The value returned by runModel is not used as the process exit status.
		modelRunner.runModel( args );

	}

}
