package com.ralnoro.hadoop.job.client;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.proxy.XUDF;
import com.ralnoro.hadoop.ep.superreader.in.SuperDelimitedInputFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Runs an EP program locally, either as a local job or through the XUDF proxy, from command line options.
 */
public class RunEP extends Configured implements Tool   {

    
    // Required input
    private String _INPUTHDMD;  // HDMD input metadata file adddess inside hdfs
    private String _USERNAME;
    
    // Required input/output
    private String _DS2FILE;
    private String _STOREFILE;
    private String _OUTPUTFOLDER;            
    private String _OUTPUTHDMD; 
    private String _INPUTFOLDER;   
    
    // Optional
    private String _CONFIG;
    private String _TRACELEVEL;
    private String _FORMAT;
    private String _KEEP;
    private String _OUTRECFORMAT;

    // Internals
    private boolean isDebug;
    private boolean isProxy;


 
    /**
     * Sets up the EP job client environment.
     */
    private EPJobClient createJobClient()   {

       // If creating the client throws, the catch below prints the trace and rethrows, so callers
       // never receive null.
       EPJobClient epJobClient = null;

      try
      {

         // create the job client from the configuration folder or the tool configuration
         if (_CONFIG != null && _CONFIG.length() > 0) { 
             epJobClient = EPJobClientFactory.createEPJobClient(_CONFIG);
         }
         else {
             epJobClient = EPJobClientFactory.createEPJobClient(getConf());
         }
         epJobClient.setUserName(_USERNAME);
         //
         // EP JOB SETTINGS
         //
        if (_INPUTFOLDER != null && _INPUTFOLDER.length() > 0) {
            epJobClient.setInputFolder(_INPUTFOLDER);
        }
         // Set unconditionally, since parseArgs has already rejected a missing -inhdmd.
         epJobClient.setInputMetadata(_INPUTHDMD); // input binary meta-data file
          // A non-empty store file takes precedence, so the DS2 program is not set when both are
          // given.
          if(_STOREFILE!=null && _STOREFILE.length() > 0)
            epJobClient.setStoreFile(_STOREFILE);
         else
            epJobClient.setProgramFile(_DS2FILE);
         if (_FORMAT != null && _FORMAT.length() > 0) {
             epJobClient.setFormatFile(_FORMAT);
         }

         //
         // MR JOB SETTINGS
         //
         if (_OUTPUTFOLDER != null && _OUTPUTFOLDER.length() > 0) {
             epJobClient.setOutputFolder(_OUTPUTFOLDER);
         }
         if (_OUTPUTHDMD != null && _OUTPUTHDMD.length() > 0) {
             epJobClient.setOutputMetadata(_OUTPUTHDMD);
         }
         if (_KEEP != null && _KEEP.length() > 0) {
             epJobClient.setKeepListFile(_KEEP);
         }

         //
         // HADOOP JOB CONFIGURATION VARIABLES
         // 
         // Misc MR related job settings
         epJobClient.setOverwrite(true); // output table overwrite 
         epJobClient.setJobName("SAS_LOCAL_EP");
         
         // Misc MR properties
         //  Below code is for developing without connecting to the MR Cluster.
         //  It will run all of the mapper tasks in the local process.
         epJobClient.setJobProperty("sas.ep.local", true); // local job!
         // Pins the reader to one task per node for the local run.
         epJobClient.setJobProperty("sas.ep.superreader.tasks.per.node", 1);

         // EP parameters 
         if (_OUTRECFORMAT != null && _OUTRECFORMAT.length() > 0) {
             epJobClient.setJobProperty(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), _OUTRECFORMAT);
         }
         // Debug mode also forces a single compute thread.
         if (isDebug) {
             epJobClient.setJobProperty(InputParms.SAS_EP_DEBUG.getConfigParm(), true);
             // Use a single compute thread
             epJobClient.setJobProperty(InputParms.SAS_EP_COMPUTE_THREADS.getConfigParm(), 1);
         }
         // Only null is checked here, so an empty -t value is still passed on.
         if (_TRACELEVEL != null) {
             epJobClient.setJobProperty(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), _TRACELEVEL);
         }
            
      } catch(Exception e) { e.printStackTrace(); throw new RuntimeException(e); }

     return epJobClient;
    }

    
    /**
     * Set up and run the program as the XUDF.
     */
    private void runAsUserDefinedFunction() {
        EPJobClient epJobClient = createJobClient();
        XUDF udf = new XUDF();
        JobConf jobConf = epJobClient.getJobConf();
        try {
            SuperDelimitedInputFormat inputFormat = new SuperDelimitedInputFormat();
            // The second argument is the split count hint, and 0 leaves the number of splits to
            // the input format.
            FileSplit[] splits = (FileSplit[]) inputFormat.getSplits(jobConf, 0);
            // The keep list (-keep or the configuration's list) is resolved to a keep list file, as
            // for a local job, and read from the job configuration.
            epJobClient.resolveKeepList();
            String keep =  jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm());
            // The output metadata file is written, as for a local job.
            jobConf.setBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), true);
            // The program file is null when a store file was given, so the store is used.
            udf.initialize(jobConf, _INPUTHDMD, _OUTPUTHDMD, epJobClient.getProgramFile(), _FORMAT, keep, null);
            System.out.println("Processing " +  jobConf.get(InputParms.SAS_EP_INPUT.getConfigParm()) 
                                + "   Total splits = " + splits.length);
            int loops =  splits.length;
            int i = 0;
            while (i < loops) {
                RecordReader<LongWritable, Text> reader;
                LongWritable key;
                Text value;
            try
            {
                        System.out.println("Processing split " + (i+1) + " of " + loops);
                     reader = inputFormat.getRecordReader(splits[i], jobConf, new DummyReporter());
                     key = reader.createKey();
                   value = reader.createValue();
                     while (reader.next(key, value)) {
                        // The UDF receives every record terminated by a newline. copyBytes passes
                        // only the valid length of the Text, not its whole backing array.
                        value.append(Constants.NEWLINE, 0, Constants.NEWLINE.length);
                        udf.process(value.copyBytes());
                    }
                    reader.close();
                    // The index advances only after a split has been read completely. Any failure
                    // throws instead, so a split is never retried.
                    i++;
            } catch (Exception e) {
                    e.printStackTrace();
                    // A failing split aborts the whole run, so the remaining splits are skipped
                    // and udf.close is not reached.
                    throw new RuntimeException(e);
                }
           }
            System.out.println("Done with splits.");
            udf.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        System.out.println("** END OF MAPPER TASK **");
    }

    /**
     * Runs the job locally.
     */
    private void submitTestJob() {
        try {
            EPJobClient epJobClient = createJobClient();
            epJobClient.runLocalJob();

        }catch(Exception e) {
              e.printStackTrace();
              // A failed local run ends the program with the failure.
              throw new RuntimeException(e);
          }

    }

    /**
     * Argument checking and initialization function.
     * @param args Command line arguments.
     * @return True if arguments provided are valid, false otherwise.
     */
    private boolean parseArgs(String[] args) {

        String currentArg = null;
        
        // Options that take a value advance argIndex to consume it. Such an option given as the
        // last argument throws ArrayIndexOutOfBoundsException.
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
                _STOREFILE = args[argIndex];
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
            else if (currentArg != null && currentArg.equals("-outrf")) {
                argIndex++;
                _OUTRECFORMAT = args[argIndex];
            } 
            else if (currentArg != null && currentArg.equals("-p")) {
                isProxy = true;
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
        
        // Required options are -u, -inhdmd, and either -ds2 or -store.
        if (_USERNAME == null) {
            System.out.println("ERROR: " + "Option -u must be specified.");
            return false;
        }
        
        if (_INPUTHDMD == null) {
            System.out.println("ERROR: " + "Input HDMD file location must be specified.");
            return false;
        }
        
        if (_DS2FILE == null && _STOREFILE == null) {
            System.out.println("ERROR: " + "DS2 program or analytic store must be provided.");
            return false;
        }
        
        return true;
        
    }

    /**
     * Runs the program either through the XUDF proxy or as a local job.
     */
    public int run(String[] args) throws Exception {
        
        if (parseArgs(args)) {
            if (isProxy)
                runAsUserDefinedFunction();
            else
                submitTestJob();
        }
        
       // Returns 10 whether or not the arguments parse; a failed run throws instead.
       return 10;
    }

    /**
     * Kicks it off
     */
    private int kickit (String args[]) throws Exception {

        if (parseArgs(args)) {
            // Without -cfg, ToolRunner parses generic Hadoop options, sets the configuration and
            // calls run with the remaining arguments. With -cfg, run is called directly. Either
            // way the arguments are parsed a second time.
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
        
        RunEP runEP = new RunEP();
        // The result of kickit is dropped, so the process exit status does not reflect it.
        runEP.kickit(args);
    }
}
