/*
 * Reads the embedded-process default configuration file through the Hadoop file system and prints
 * it to standard output. kickit runs parseArgs and then reaches run in one of two ways: through
 * ToolRunner with a fresh Configuration, or directly when a configuration file was given. run
 * parses the arguments again and calls runUDF. runUDF gets its JobConf from createJobClient, which
 * builds the client from the -cfg file or the Tool configuration and applies the debug and trace
 * options.
 */
package com.ralnoro.hadoop.job.client;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Test driver that reads the SAS Embedded Process configuration file from HDFS and prints it to the console.
 */
public class TestSplits extends Configured implements Tool {


	private String _INPUTFOLDER;
	private String _INPUTHDMD;
	private String _DS2FILE;
	private String _FORMAT;
	private String _KEEP;
	private String _OUTPUTFOLDER;
	private String _OUTPUTHDMD;
	/**
	 * Path of a client configuration file; when it is set, the client is built from it and
	 * ToolRunner is skipped.
	 */
	private String _CONFIG;
	private String _USERNAME;
	private String _TRACELEVEL;
	private boolean isDebug;
	/**
	 * Set by -store, which also stores its path in _DS2FILE.
	 */
	private boolean isStore;

	// Writes the job configuration to job.xml in the working directory.
	private void dumpJobConf(JobConf jobConf) throws IOException {

		// The file is written relative to the process working directory, and PrintWriter truncates
		// any existing job.xml.
		String jobXMLNew = "."+Path.SEPARATOR+"job.xml";

		PrintWriter writer = new PrintWriter( new File(jobXMLNew) );
		jobConf.writeXml( writer );	
		writer.flush();
		writer.close();

	}

	/*
	 * Create and set up a job client instance.
	 */
	private EPJobClient createJobClient() {

		// Any exception during creation is printed and swallowed, so null can be returned.
		EPJobClient epJobClient = null;
		try {
			if( _CONFIG != null && _CONFIG.length() > 0 ) {
				epJobClient = EPJobClientFactory.createEPJobClient(_CONFIG);
			} else {
				epJobClient = EPJobClientFactory.createEPJobClient(getConf());
			}

			if( isDebug )
				epJobClient.setJobProperty( InputParms.SAS_EP_DEBUG.getConfigParm(), true);

			// Only null is skipped; the value is passed on without a range check.
			if( _TRACELEVEL != null ) {
				epJobClient.setJobProperty( InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), _TRACELEVEL);
			}


		} catch(Exception e ) {
			e.printStackTrace();
		}
		return epJobClient;
	}


	private void runUDF( ){

		EPJobClient epJobClient = createJobClient();

		JobConf jobConf = epJobClient.getJobConf();

		try {

			FileSystem fs = FileSystem.get(jobConf);

			EpConfiguration.augment(jobConf);
			
			// The file name from Constants is opened on the job configuration's file system; a
			// relative name resolves against that file system's working directory.
			InputStream inputXML = fs.open( new Path(Constants.SAS_EP_DEFAULT_CONFIG_FILE_NAME) );
			byte[]b = new byte[4096];
			int c=0;
			// Reads up to 4096 bytes per call and decodes each chunk with the default charset.
			// Each chunk is printed with println, so every chunk boundary adds a line break.
			while( (c=inputXML.read(b)) != -1 ){
				System.out.println( new String(b,0,c) );
			}
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures are printed and then rethrown unchecked.
			throw new RuntimeException(e);
		}

		System.out.println("** END OF MAPPER TASK **");
	} 

	private boolean parseArgs( String []  args ) {

		String currentArg = null;

		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			currentArg = args[argIndex];

			if ((currentArg != null) && (currentArg.equals("-inputdir"))) {
				_INPUTFOLDER = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-inhdmd"))) {
				_INPUTHDMD = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-outdir"))) {
				_OUTPUTFOLDER = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-outhdmd"))) {
				_OUTPUTHDMD = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-ds2"))) {
				_DS2FILE = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-store"))) {
				_DS2FILE = args[(++argIndex)];
				isStore=true;
			}
			else if ((currentArg != null) && (currentArg.equals("-fmt"))) {
				_FORMAT = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-keep"))) {
				_KEEP = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-cfg"))) {
				_CONFIG = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-u"))) {
				_USERNAME = args[(++argIndex)];
			}
			else if ((currentArg != null) && (currentArg.equals("-d"))) {
				isDebug = true;
			}
			else if ((currentArg != null) && (currentArg.equals("-t"))) {
				_TRACELEVEL = args[(++argIndex)];
			}
			else {
				// An unknown option prints an error and returns false instead of throwing.
				System.out.println("ERROR: An invalid option was specified: " + currentArg);
				return false;
			}
		}

		// Checked after the loop: -u, -inhdmd, and one of -ds2 or -store are required; a missing
		// one prints a message and returns false.
		if( _USERNAME == null ) {
			System.out.println("ERROR: Option -u must be specified.");
			return false;
		}
		if( _INPUTHDMD == null ) {
			System.out.println("ERROR: Input HDMD file location must be specified.");
			return false;
		}
		if( _DS2FILE == null ) {
			System.out.println("ERROR: DS2 program must be provided.");
			return false;
		}
		return true;
	}


	@Override
	public int run(String[] args) throws Exception {

		// Parses again even when kickit already did; parsing only assigns fields, so repeating it
		// yields the same state.
		if( parseArgs ( args ) ){

			runUDF( );

		}

		// Returns 10 whether or not parsing succeeded.
		return 10;

	}

	private int kickit(String[] args) throws Exception {

		if( parseArgs ( args ) ){

			// Without a configuration file, ToolRunner supplies the Configuration that
			// createJobClient reads through getConf. With one, run is called directly and getConf
			// is not needed.
			if( _CONFIG == null ) {

				Configuration config = new Configuration();
				return ToolRunner.run( config, this, args );			

			} else {
				return run( args );
			} 
		}
		return 10;
	}

	/**
	 * Example of using the Embedded Process using EPJobClient.
	 * @param args Supplied parameters.
	 * @throws Exception when something went wrong.
	 */
	public static void main(String[] args) throws Exception {

		TestSplits runEP = new TestSplits();
		// Ignores the command-line arguments and substitutes a fixed set naming a user, a client
		// configuration file, input metadata, a DS2 program and output locations.
		args = new String[] { "-u", "epuser", "-cfg", "/u/epuser/sasuser/clusters/cdh47p1cfg.xml", 
				"-inhdmd", "/user/epuser/meta/sample01.sashdmd", "-ds2", "/user/epuser/ds2/inout.ds2", "-outdir",  "/user/epuser/data/simdataout", "-outhdmd", 
		"/user/epuser/meta/simdataout.sashdmd" };
		runEP.kickit( args );

	}

}
