/*
 * Reads flag and value pairs from the command line into a Hadoop JobConf, validates them and sets
 * up the input and output paths, deleting an existing output folder when the force setting asks
 * for it. It then chooses an InputFormat from the file-type setting and submits a map-only job
 * that it waits on. main builds the Configuration and passes the arguments to ToolRunner, which
 * calls run. run returns 0 on success and otherwise the job state. After an unsuccessful state or
 * an exception, the static cleanup method removes the temporary data and metadata files that two
 * path filters pick out of the output folder.
 */
package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.binary.FixedRecLenBinaryInputFormat;
import com.ralnoro.access.hadoop.ep.custom.CustomFileInputFormat;
import com.ralnoro.access.hadoop.ep.custom.CustomSequenceFileInputFormat;
import com.ralnoro.access.hadoop.ep.delimited.DelimitedInputFormat;
import com.ralnoro.access.hadoop.ep.fake.FakeFileInputFormat;
import com.ralnoro.access.hadoop.ep.json.JsonInputFormat;
import com.ralnoro.access.hadoop.ep.sequence.EpSequenceFileInputFormat;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.xml.XmlInputFormat;
import com.ralnoro.hadoop.ep.spd.EPSPDInputFormat;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * Extends Configured so that ToolRunner can install the parsed configuration with setConf before
 * calling run, where getConf hands it back.
 */
public class SASEPMapper extends Configured implements Tool {

  /**
   * Shared by the instance method and the static cleanup helpers; debug and info calls are guarded
   * by isXEnabled so that message strings are only built when that level is on.
   */
  private static Logger logger = Logger.getLogger(com.ralnoro.access.hadoop.ep.client.SASEPMapper.class);
    
  public static void main(String[] args) throws Exception {

    // Create a new Configuration object, which reads in the cluster config files, if they're available,
    // ie. core-site.xml, hdfs-site.xml...
    Configuration config = new Configuration();
    
    // With no arguments at all, the process prints the localized message and exits with -1 without
    // ever reaching ToolRunner.
    if (args.length == 0) {
      // Error, we need at least one arg - no command line options
      System.out.println(MapperUtil.getResourceBundle(config).getString("client.no.command.line.options.error.txt"));
      System.exit(-1);
    }
    
    // ToolRunner applies Hadoop's generic options, such as -D key=value, to config and passes the
    // rest to run; run's return value becomes the process exit status.
    int res = ToolRunner.run(config, new SASEPMapper(), args);
    
    System.exit(res);
  }
  
  @SuppressWarnings("deprecation")
  public int run(String[] args) throws Exception {
    Configuration config = getConf();
    // The class argument tells Hadoop which jar to ship with the job, namely the one that contains
    // MapReduceJob.
    JobConf jobConf = new JobConf(config, MapReduceJob.class);
    
    // Flags are matched case-insensitively; a flag that takes a value consumes the next argument
    // through ++i, so the loop skips past that value. Arguments that match no flag are ignored
    // without any message. A value flag must be followed by its value in args.
    for (int i = 0; i < args.length; i++) {
    	if (InputParms.SAS_EP_INPUT.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_INPUT.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_INPUT_FILE_TYPE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_INPUT_FILE_TYPE.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_OUTPUT.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_OUTPUT.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_INPUT_METADATA.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_OUTPUT_METADATA.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_FORMAT_FILE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_DS2_FILE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_DS2_FILE.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_CONFIG_FILE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_GRIDPARMS_FILE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm(), args[++i]);
    	} else if (DevParms.HOST.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(DevParms.HOST.getConfigParm(), args[++i]);
        } else if (InputParms.SAS_EP_OUTPUT_DELIMITER.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_OUTPUT_TEXT_QUALIFIER.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_OUTPUT_TEXT_QUALIFIER.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_FORCE_OVERWRITE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_WRITE_METADATA_FILE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), args[++i]);
    	} else if (DevParms.DEBUG.getInputParm().equalsIgnoreCase(args[i].toUpperCase())) {
          jobConf.setStrings(DevParms.DEBUG.getConfigParm(), args[i]);  // don't increment, just tag it as present
    	} else if (DevParms.RETRIES.getInputParm().equalsIgnoreCase(args[i])) {
          // The value is parsed as an int, so "3" allows at most 3 attempts per map task; a
          // non-numeric value only logs a warning and keeps the configured attempt count.
          String retriesStr = args[++i];
          try {
        	int retries = Integer.parseInt(retriesStr);
        	if (logger.isDebugEnabled())
        		logger.debug("Setting Map retries to " + retries);
        	jobConf.setMaxMapAttempts(retries);
          } catch (NumberFormatException x) {
        	logger.warn("Unable to set the number of retries to " + retriesStr);
          }
    	} else if (DevParms.WAIT.getInputParm().equalsIgnoreCase(args[i].toUpperCase())) {
          jobConf.setStrings(DevParms.WAIT.getConfigParm(),args[++i]);
    	} else if (DevParms.NOSERVER.getInputParm().equalsIgnoreCase(args[i])) {
          // These flags take no value; the config key is stored as its own value so that a simple
          // non-null check downstream detects them.
          jobConf.setStrings(DevParms.NOSERVER.getConfigParm(), DevParms.NOSERVER.getConfigParm());
    	} else if (DevParms.NOWRITE.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(DevParms.NOWRITE.getConfigParm(), DevParms.NOWRITE.getConfigParm());
    	} else if (DevParms.JUNIT.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(DevParms.JUNIT.getConfigParm(), DevParms.JUNIT.getConfigParm());
    	} else if (InputParms.SAS_EP_HPA_MODE.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_HPA_MODE.getConfigParm(), args[++i]);
        } else if (InputParms.SAS_EP_DEBUG_RECORDS.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_DEBUG_RECORDS.getConfigParm(), args[++i]);  
        } else if (InputParms.SAS_EP_DEBUG_OUTPUT_BYTES.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_DEBUG_OUTPUT_BYTES.getConfigParm(), args[++i]);
        } else if (InputParms.SAS_EP_NUM_WRITE_BACK_TASKS.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_NUM_WRITE_BACK_TASKS.getConfigParm(), args[++i]);
        } else if (InputParms.SAS_EP_TRACE_LOG.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_TRACE_LOG.getConfigParm(), args[++i]);
    	} else if (InputParms.SAS_EP_USER_LOCALE_COUNTRY.getInputParm().equalsIgnoreCase(args[i])) {
          jobConf.setStrings(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), args[++i]);  	
        } else if (InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), args[++i]);
        } else if (InputParms.SAS_EP_DS2_KEEP_LIST.getInputParm().equalsIgnoreCase(args[i])) {
            jobConf.setStrings(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), args[++i]);
        }
      }	         
	   // Perform any necessary parameter validations
	   MapperUtil.validateInputParameters(jobConf);
	   // Marked only after validateInputParameters returns normally, so later readers of the
	   // config can tell that the checks ran.
	   jobConf.setBoolean("VALIDATED", true);
	   // <input path>
       String input = jobConf.get("mapreduce.input.dir");
       // The newer property name is tried first and the older mapred name is the fallback when the
       // newer one is absent or empty; if both are missing, Path rejects the null string.
       if (input == null || input.length() == 0)
           input = jobConf.get("mapred.input.dir");
       FileInputFormat.setInputPaths(jobConf, new Path(input));

      // <output path>
      String output = jobConf.get("mapreduce.output.dir");   // new name
      // Same fallback order as for the input path; output may still be null here, which makes the
      // Path constructors below fail.
      if (output == null || output.length() == 0)
          output = jobConf.get("mapred.output.dir");   // old name
      
      String forceDeleteInputParm = jobConf.get(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm());
      
      // Any non-empty value but "false" enables deletion, so "-FORCE false" keeps the output folder.
      boolean forceDelete = forceDeleteInputParm != null && forceDeleteInputParm.length() > 0 && !"false".equalsIgnoreCase(forceDeleteInputParm);
      
      if (logger.isDebugEnabled())
    	  logger.debug("Delete output folder with -FORCE? " + forceDelete);
      
      // Deleting before setOutputPath and submission matters because Hadoop's file output check
      // rejects a job whose output folder already exists.
      if (forceDelete) {
	      if (logger.isInfoEnabled())
	    	  logger.info(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.job.delete.output.folder.fmt.txt"), output));
	      // Clean up, if necessary
	      cleanupTempOutputArea(new Path(output), jobConf);
      }
      
      FileOutputFormat.setOutputPath(jobConf, new Path(output));
		
      // <job name>
      jobConf.setJobName("SASEP");
      // The job name is fixed and does not come from any argument.
      if (logger.isInfoEnabled()) {
    	  logger.info(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.job.name.fmt.txt"), "SASEP"));
      }
		
      // mapper, "map" class
      jobConf.setMapperClass(MapReduceJob.class);

      // map-only job, no reducers
      jobConf.setNumReduceTasks(0);

      // input format
      String inputFileType = jobConf.get(InputParms.SAS_EP_INPUT_FILE_TYPE.getConfigParm());
      // inputFileType is null when no file type was given; equalsIgnoreCase on the literals then
      // returns false, so control falls through to the delimited default.
      if (logger.isInfoEnabled()) {
    	  logger.info(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.file.type.fmt.txt"), inputFileType));
      }
      // Matching is case-insensitive, so "json" and "JSON" both select JsonInputFormat, and any
      // value not listed here, for example "CSV", also ends in the default branch.
      if ("CUSTOM".equalsIgnoreCase(inputFileType)) {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting input format to CustomFileInputFormat...");	  
        }
    	jobConf.setInputFormat(CustomFileInputFormat.class);		
      } else if ("CUSTOM_SEQUENCE".equalsIgnoreCase(inputFileType)) {
    	if (logger.isDebugEnabled()) {
     	   logger.debug("Setting input format to CustomSequenceFileInputFormat...");
        }
		jobConf.setInputFormat(CustomSequenceFileInputFormat.class);
      } else if ("BINARY".equalsIgnoreCase(inputFileType)) {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Setting input format to BinaryInputFormat...");
    	}
    	jobConf.setInputFormat(FixedRecLenBinaryInputFormat.class);
      } else if ("XML".equalsIgnoreCase(inputFileType)) {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Setting input format to XmlInputFormat...");
    	}
    	jobConf.setInputFormat(XmlInputFormat.class);
      } else if ("JSON".equalsIgnoreCase(inputFileType)) {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Setting input format to JsonInputFormat...");
    	}
    	jobConf.setInputFormat(JsonInputFormat.class);
      } else if ("FAKE".equalsIgnoreCase(inputFileType)) {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Setting input format to FakeFileInputFormat...");
     	}
    	jobConf.setInputFormat(FakeFileInputFormat.class);      
      } else if ("SEQUENCE".equalsIgnoreCase(inputFileType)) {
      	if (logger.isDebugEnabled()) {
      		logger.debug("Setting input format to EpSequenceFileInputFormat...");
      	}
      	jobConf.setInputFormat(EpSequenceFileInputFormat.class); 
      } else if ("SPD".equalsIgnoreCase(inputFileType)) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Setting input format to SPDInputFormat...");
        	}
        	jobConf.setInputFormat(EPSPDInputFormat.class);       		
      } else {
    	// InputFormat defaults to DelimitedInputFormat when no other file type has been specified.
    	if (logger.isDebugEnabled()) {
    		logger.debug("Setting input format to DelimitedInputFormat...");
    	}
        // Delimited data
        jobConf.setInputFormat(DelimitedInputFormat.class);
      }
		
      // output
      jobConf.setOutputKeyClass(LongWritable.class);
      // The key and value classes must match what MapReduceJob emits, otherwise the tasks fail
      // when they write records.
      jobConf.setOutputValueClass(Text.class);
      
      // output committer
      jobConf.setOutputCommitter(EpFileOutputCommitter.class);
      
      // Read back from the JobConf so that the logged folder and the cleanup target are the same
      // path the job writes to.
      Path outputPath = FileOutputFormat.getOutputPath(jobConf);
      
      if (logger.isInfoEnabled()) {
    	  logger.info(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.job.output.folder.fmt.txt"), outputPath));
      }

      // Default only; it is replaced by the real job state once runJob returns.
      int state = JobStatus.SUCCEEDED;
      // run the job; wait for the results.
      try {
    	  // runJob submits the job and monitors it; waitForCompletion then blocks until the job
    	  // has ended, so getJobState reports a final state.
    	  RunningJob job = JobClient.runJob(jobConf);
    	  job.waitForCompletion();
    	  state = job.getJobState();
    	  if (state == JobStatus.SUCCEEDED) {
     		 if (logger.isInfoEnabled()) {
     			 logger.info(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.success.txt"));
     		 }
     	  } else {
    		  // A state other than SUCCEEDED is logged as an error, and only the temporary files
    		  // are removed; the output folder itself stays.
    		  logger.error(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.failed.txt"));
    		  // Remove temporary files left in the output folder
    		  cleanupTempFiles(outputPath, config);
    	  }
    	  // main passes this to System.exit: success exits 0, any other state with its JobStatus value.
    	  return (state == JobStatus.SUCCEEDED) ? 0 : state;
      } catch (Exception e) {
    	  // The same cleanup as for an unsuccessful state, after which the exception is rethrown
    	  // so that ToolRunner and main report it instead of returning an exit code.
    	  cleanupTempFiles(outputPath, config);
    	  throw e;
      }
 }
	
	// Deletes the temporary data and metadata files located in the output folder.
	private static void cleanupTempFiles(Path outputPath, Configuration config) throws IOException {
        // Resolves the default file system named in config, and outputPath is checked and listed
        // on that file system. If the folder is absent there, nothing is deleted.
        FileSystem fs = FileSystem.get(config);		
		if (fs.exists(outputPath)) {
			if (logger.isDebugEnabled())
				logger.debug("cleanupTempFiles() : Deleting temporary files in " + outputPath);
			// listStatus returns only the direct children of outputPath that the filter accepts;
			// what the filter accepts is decided by OutputDataPathFilter.
			PathFilter filter = new OutputDataPathFilter(fs);
			FileStatus[] inputFiles = fs.listStatus(outputPath, filter);
			
			if (logger.isDebugEnabled())
				logger.debug("cleanupTempFiles(): Deleting " + inputFiles.length + " temporary data files...");
			
			Path path = null;
			FileStatus status = null;
			for (int i = 0; i < inputFiles.length; i++) {
			  status = inputFiles[i];
			  path = status.getPath();
			  // Each delete is recursive, so a matched directory goes with all its contents; the
			  // boolean result is not checked, so an entry that fails to delete is passed over.
			  fs.delete(path, true);
			}
			
			// A second pass with the metadata filter; entries accepted by neither filter are left
			// in the folder.
			filter = new OutputMetaDataPathFilter(fs);
			inputFiles = fs.listStatus(outputPath, filter);
			
			if (logger.isDebugEnabled())
				logger.debug("cleanupTempFiles(): Deleting " + inputFiles.length + " temporary metadata files...");
			
			path = null;
			status = null;
			for (int i = 0; i < inputFiles.length; i++) {
			  status = inputFiles[i];
			  path = status.getPath();
			  fs.delete(path, true);
			}
		}
	} 
	
	/**
	 * Deletes the output folder, if it exists, before the job is started.
	 * 
	 * @throws IOException
	 */
	private static void cleanupTempOutputArea(Path outputPath, Configuration config) throws IOException {
        // Uses the default file system of config, the JobConf passed from run, to look up the
        // output path.
        FileSystem fs = FileSystem.get(config);		
		if (fs.exists(outputPath)) {
			if (logger.isDebugEnabled())
				logger.debug("cleanupTempOutputArea() : Deleting output path " + outputPath);
			// A recursive delete removes the whole folder and everything in it, not just the
			// temporary files that cleanupTempFiles targets.
			fs.delete(outputPath, true);
		} // if exists
	} 
	
}
