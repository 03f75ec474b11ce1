package com.ralnoro.hadoop.job.client;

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
 * Test driver that loads the EP configuration and prints the EP config file.
 */
public class TestSplits extends Configured implements Tool   {

	// Required input
	private String _INPUTHDMD;  // HDMD input metadata file adddess inside hdfs
	private String _USERNAME;

	// Required input/output
	private String _DS2FILE;
	private String _OUTPUTFOLDER;            
	private String _OUTPUTHDMD; 
	private String _INPUTFOLDER;   

	// Optional
	private String _CONFIG;
	private String _TRACELEVEL;
	private String _FORMAT;
	private String _KEEP;

	// Internals
	private boolean isDebug;
	private boolean isStore;

    /**
     * Writes the job configuration as XML to job.xml in the working directory, replacing any
     * existing file.
     */
    private void dumpJobConf(JobConf jobConf) throws IOException {
        String jobXMLNew = "./job.xml";
        PrintWriter writer = new PrintWriter(new File(jobXMLNew));
        jobConf.writeXml(writer);
        writer.flush();
        writer.close();
    }
	
	/**
	 * Sets up the EP job client environment.
	 */
	private EPJobClient createJobClient()   {

		EPJobClient epJobClient = null;

		try
		{
			if(_CONFIG != null && _CONFIG.length() > 0) 
			{
			}

			if (isDebug) {
				epJobClient.setJobProperty(InputParms.SAS_EP_DEBUG.getConfigParm(), true);
			}
			if (_TRACELEVEL != null) {
				epJobClient.setJobProperty(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), _TRACELEVEL);
			}

		} catch(Exception e) { e.printStackTrace(); }

		return epJobClient;
	}

	
	/**
	 * Loads the EP configuration and prints the EP config file from the file system.
	 */
	private void runUDF() {
		EPJobClient epJobClient = createJobClient();
		JobConf jobConf = epJobClient.getJobConf();
		try {
			FileSystem fs = FileSystem.get(jobConf);
			// The returned EP configuration is not kept.
			EpConfiguration.getEPConfiguration(jobConf);
			// Opens a fixed path on the default file system of the job configuration.
			InputStream inputXML = fs.open(new Path("/sas/ep/config/ep-config.xml"));
			// Reads in 4096-byte chunks and prints each chunk with println, so line breaks fall at
			// chunk boundaries. The platform default charset is used, so a multibyte character
			// split across two chunks may print garbled.
			byte b[] = new byte[4096];
			int c = 0;
			while((c = inputXML.read(b)) != -1){
			    System.out.println(new String(b, 0, c));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    

		System.out.println("** END OF MAPPER TASK **");
	}


	/**
	 * Argument checking and initialization function.
	 * @param args Command line arguments.
	 * @return True if arguments provided are valid, false otherwise.
	 */
	private boolean parseArgs(String[] args) {

		String currentArg = null;

		// Options that take a value consume the next argument. Such an option given last throws
		// ArrayIndexOutOfBoundsException.
		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			currentArg = args[argIndex];
			if (currentArg != null && currentArg.equals("-inputdir")) {
				argIndex++;
				_INPUTFOLDER = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-inhdmd")) { 
				argIndex++;
				_INPUTHDMD = args[argIndex];
			}
			else if (currentArg != null && currentArg.equals("-outdir")) {
				argIndex++;
				_OUTPUTFOLDER = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-outhdmd")) {
				argIndex++;
				_OUTPUTHDMD = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-ds2")) {
				argIndex++;
				_DS2FILE = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-store")) {
				argIndex++;
				// -store fills the same field as -ds2 and sets isStore, so the later of the two
				// options wins.
				_DS2FILE = args[argIndex];
				isStore =  true;
			} 
			else if (currentArg != null && currentArg.equals("-fmt")) {
				argIndex++;
				_FORMAT = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-keep")) {
				argIndex++;
				_KEEP = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-cfg")) {
				argIndex++;
				_CONFIG = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-u")) {
				argIndex++;
				_USERNAME = args[argIndex];
			} 
			else if (currentArg != null && currentArg.equals("-d")) {
				isDebug = true;
			} 
			else if (currentArg != null && currentArg.equals("-t")) {
				argIndex++;
				_TRACELEVEL  = args[argIndex];
			}
			else {
				System.out.println("ERROR: An invalid option was specified: " + currentArg);
				return false;
			}
		}

		if (_USERNAME == null) {
			System.out.println("ERROR: " + "Option -u must be specified.");
			return false;
		}

		if (_INPUTHDMD == null) {
			System.out.println("ERROR: " + "Input HDMD file location must be specified.");
			return false;
		}

		// Satisfied by either -ds2 or -store, since both fill _DS2FILE.
		if (_DS2FILE == null) {
			System.out.println("ERROR: " + "DS2 program must be provided.");
			return false;
		}

		return true;

	}

	/**
	 * Runs the configuration test.
	 */
	public int run(String[] args) throws Exception {

		if (parseArgs(args)) {
			runUDF();
		}

		// Returns 10 whether or not the arguments parse.
		return 10;
	}

	
	/**
	 * Kicks it off
	 */
	  private int kickit (String args[]) throws Exception {

		  if (parseArgs(args)) {
			  // With -cfg set, run is called directly and generic Hadoop options are not parsed.
			  if (_CONFIG == null)
				  return ToolRunner.run(new Configuration(), this, args);
			  else
				  return run(args);
		  }
    
		  return 10;
	  }

    
    /**
     * Main - driver entry for MR jobs
     * @param args Command line arguments.
     */
    public static void main(String[] args) throws Exception {
        
        TestSplits runEP = new TestSplits();        
		// Replaces any command line arguments with this fixed set, so the supplied arguments are
		// ignored.
		args = new String[] { "-u", "jdoe",
							  "-cfg", "/u/jdoe/sasuser/clusters/cdh47p1cfg.xml" ,
			                  "-inhdmd", "/user/jdoe/meta/almush01.sashdmd",
			                  "-ds2", "/user/jdoe/ds2/inout.ds2",
			                  "-outdir", "/user/jdoe/data/simdataout",
			                  "-outhdmd", "/user/jdoe/meta/simdataout.sashdmd" };
        runEP.kickit(args);
    }
}
