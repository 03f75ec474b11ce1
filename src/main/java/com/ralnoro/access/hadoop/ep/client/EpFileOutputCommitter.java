/*
 * Extends the old-API file output committer so that every hook first checks whether the super
 * reader is enabled with no output format set. In that case setupJob only creates the _temporary
 * folder under the output path, needsTaskCommit reports no commit, cleanupJob does nothing and
 * commitJob deletes that folder; otherwise each hook defers to the parent. commitJob, in either
 * HPA mode, first writes an epcontext file into the configured temp folder, whose counters are
 * summed from the names of per-task .epcontext. files that are deleted once read.
 */
package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SuperReader;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.log4j.Logger;

/* Output committer for SAS Embedded Process jobs. Removes empty output files,
   writes the HPA context file with the global EP counters and skips the
   framework commit when the super reader runs without an output format. */
public class EpFileOutputCommitter extends FileOutputCommitter
{
  private static Logger logger = Logger.getLogger(EpFileOutputCommitter.class);
  /**
   * Read once at class load, so a later change of the logger level does not switch the debug
   * statements in commitTask on or off.
   */
  private static boolean isDebug = logger.isDebugEnabled();
  private static String PART_FILE_PREFIX = "part-";
  /**
   * Must equal the number of '-'-separated values encoded in each per-task file name, and it fixes
   * how many values the context file gets.
   */
  private static final int NUMBER_OF_GLOBAL_COUNTERS = 7;

  	/**
  	 * Returns true when either the EP output format parameter or mapred.output.format.class holds
  	 * a non-empty value; null and "" both count as unset.
  	 */
  	private boolean isOutputFormatSet(JobConf jobConf) {
  		String userOutputFormatClass = jobConf.get(InputParms.SAS_EP_OUTPUT_FORMAT_CLASS.getConfigParm());
  		String mrOutputFormatClass = jobConf.get("mapred.output.format.class");
  		if ((userOutputFormatClass != null && userOutputFormatClass.length() > 0) ||
  	            (mrOutputFormatClass != null && mrOutputFormatClass.length() > 0)	)
  			return true;
  		else
  			return false;
  	}
	
  @Override
  public boolean needsTaskCommit(TaskAttemptContext context)
    throws IOException
  {
    JobConf jobConf = context.getJobConf();

    // Returning false here means the framework does not call commitTask for this attempt, so no
    // framework commit is attempted for the super reader without an output format.
    if (SuperReader.isEnabled(jobConf) && !isOutputFormatSet(jobConf)) {
    	logger.info("EpFileOutputCommitter: Needs task commit is false. (SR)");
    	return false;
    }
    logger.info("EpFileOutputCommitter: Will call into framework task commit.");
    return super.needsTaskCommit(context);

  }

  @Override
  public void cleanupJob(JobContext context)
    throws IOException
  {
    JobConf jobConf = context.getJobConf();

	// The _temporary folder made in setupJob is removed by commitJob on this path, so the parent
	// cleanup is skipped.
	if (SuperReader.isEnabled(jobConf) && !isOutputFormatSet(jobConf))
      return;

    super.cleanupJob(context);
  }
  

  @Override
  public void setupJob(JobContext context)
    throws IOException
  {
    JobConf jobConf = context.getJobConf();

    if ( SuperReader.isEnabled(jobConf) && !isOutputFormatSet(jobConf)){
      // If superReader is enabled, and an OutputFormatClass is not specified,
      // do the minimum required
      Path outputPath = FileOutputFormat.getOutputPath(jobConf);
      if ( outputPath != null ) {
        // Same folder that commitJob deletes after a successful super reader run; a false return
        // from mkdirs fails the job setup.
        outputPath = new Path(outputPath, "_temporary");
        FileSystem fs = outputPath.getFileSystem(jobConf);
        if (!fs.mkdirs(outputPath)) {
          throw new IOException("Mkdirs failed to create " + outputPath.toString());
        }
      }
      else {
        logger.warn("Output Path is null in setupJob()");
      }
      return;
    }

      super.setupJob(context);
  }

  @Override
  public void commitTask(TaskAttemptContext context)
    throws IOException
  {
    long start = System.currentTimeMillis(); 
    JobConf jobConf = context.getJobConf();

    if (isDebug) logger.debug("Deleting empty output part and data files.....");
    Path outputPath = FileOutputFormat.getOutputPath(jobConf);

    if (isDebug) logger.debug("Output path " + outputPath);

    // Output folder of this task attempt
    Path taskOutputPath = getTaskAttemptPath(context);

    if (isDebug) logger.debug("Task output path " + taskOutputPath);

    FileSystem fs = taskOutputPath.getFileSystem(jobConf);

    // The attempt folder may not exist when the task wrote nothing, in which case nothing is
    // deleted.
    if (fs.exists(taskOutputPath)) {
    	FileStatus taskOutputPathFileStatus = fs.getFileStatus(taskOutputPath);
    	if (taskOutputPathFileStatus.isDir()) {
    		FileStatus[] filestats = fs.listStatus(taskOutputPath);
    		for (FileStatus filestat : filestats)
    		{
    			String fileName = filestat.getPath().getName();
    			// Only zero-length files whose names start with "part-" or "sasdata" go; a 0-byte
    			// part-00000 is deleted while a 0-byte file of any other name is kept. The prefix
    			// is already lowercase, so both prefix checks match the same names.
    			if ((0 == filestat.getLen())
    					&&
    					(fileName.startsWith(PART_FILE_PREFIX.toLowerCase()) || 
    							fileName.startsWith(PART_FILE_PREFIX)  || 
    							fileName.startsWith("sasdata")
    					)
    					)
    			{
    				if (isDebug) logger.debug("Deleting empty output file " + filestat.getPath());
    				fs.delete(filestat.getPath(),true);
    			}
    		}
    	}
    }
    logger.info("Time to commit task (EP) = " + (System.currentTimeMillis() - start));

    // The empty-file deletion above has already run, so it happens whether or not the framework
    // commit follows.
    if (SuperReader.isEnabled(jobConf) && !isOutputFormatSet(jobConf)) {
    	// No framework commit for the super reader without an output format.
        return;
    }
    else {
      start = System.currentTimeMillis();

      // An IOException from the framework commit is printed and rethrown, so the task commit
      // fails with it.
      try {
    	  super.commitTask( context );
      }
      catch (IOException e) {
    	  e.printStackTrace();
    	  throw e;
      }
      logger.info("Time to commit task (MR) = " + (System.currentTimeMillis() - start));
    }
  }

  @Override
  public void commitJob(JobContext context)
    throws IOException {
    long start = System.currentTimeMillis();

    JobConf jobConf = context.getJobConf();
    boolean isHPAInputMode = MapperUtil.isHPAInputMode(jobConf);
    boolean isHPAOutputMode = MapperUtil.isHPAOutputMode(jobConf);
    // Either HPA mode is enough; when both are set, createHPAContextFile picks the input suffix.
    if(isHPAInputMode || isHPAOutputMode) {
      createHPAContextFile(context);
    }
    
    logger.info("Time to commit job (EP) = " + (System.currentTimeMillis() - start));

  	if (SuperReader.isEnabled(jobConf) && !isOutputFormatSet(jobConf)) {
        start = System.currentTimeMillis();

        // If we got here, we're dealing with success execution.
  		Path outputPath = FileOutputFormat.getOutputPath(jobConf);

  		if ( outputPath != null ) {
  			// Removes the folder created in setupJob, with everything left in it.
  			Path tempPath = new Path(outputPath, "_temporary");
  			FileSystem fs = tempPath.getFileSystem(jobConf);
  			if (fs.exists(tempPath)) {
  				fs.delete(tempPath, true);
  			}
  		}
    	logger.info("Time to commit job (SR) = " + (System.currentTimeMillis() - start));
  	} else {
        start = System.currentTimeMillis();
        super.commitJob(context);
    	logger.info("Time to commit job (MR) = " + (System.currentTimeMillis() - start));
    }
  }

  @Override
  public void abortJob(JobContext context, int state)
    throws IOException
  {
    JobConf jobConf = context.getJobConf();
    Path outputPath = FileOutputFormat.getOutputPath(jobConf);
    // The metadata path below is also checked and deleted through this file system, the one
    // resolved from the output path.
    FileSystem fs = outputPath.getFileSystem(jobConf);

    String outputMetadataName = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
    Path metadataNamePath = new Path(outputMetadataName);

    // JobStatus.getJobRunState turns the numeric run state into its name for the log line.
    logger.info("Aborting SAS Embedded Process with runstate: " + JobStatus.getJobRunState(state));

    logger.info("Deleting output folder  : " + outputPath);
    if (fs.exists(outputPath)) {
      fs.delete(outputPath, true);
    }
    logger.info("Deleting output metadata: " + metadataNamePath);
    if (fs.exists(metadataNamePath)) {
      fs.delete(metadataNamePath, true);
    }
  }

  private void createHPAContextFile(JobContext context)
    throws IOException
  {
    FSDataOutputStream out = null;
    String buffer = null;
    JobConf jobConf = context.getJobConf();
    // A missing setting reads as -1, which is then compared with Constants.SAS_EP_VERSION.
    int readerFrameworkVersion = jobConf.getInt(InputParms.SAS_EP_READER_FRAMEWORK_VERSION.getConfigParm(), -1);
    try {
      boolean isHPAInputMode = MapperUtil.isHPAInputMode(jobConf);
      String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm());
      // We need to know if we're on an input or output path
      String fileExt = isHPAInputMode ? "_in" : "_out";
      Path outputPath = new Path(tempDir);
      FileSystem fs = outputPath.getFileSystem(jobConf);

      // If the temp path is not a folder, no context file is written and the stream stays null.
      FileStatus outputPathFileStatus = fs.getFileStatus(outputPath);
      if ( outputPathFileStatus.isDir()) {
        // For example a temp dir of /tmp/ep in output mode gives /tmp/ep/epcontext_out.
        Path contextFilePath = new Path(outputPath + "/" + "epcontext" +
          fileExt);
        out = fs.create(contextFilePath,true); // Overwrites an existing context file

        // Without the super reader and with an older reader framework version, the map task count
        // is written twice, so 8 tasks give "8 8" and a missing mapred.map.tasks gives "-1 -1".
        if (!SuperReader.isEnabled(jobConf) && readerFrameworkVersion < Constants.SAS_EP_VERSION) {
        	int numberOfTasks = jobConf.getInt("mapred.map.tasks", -1);
        	buffer = numberOfTasks + " " + numberOfTasks;
        }
        else {
        	// The global EP counters, separated by single spaces.
        	buffer = retrieveCountersFromFileName(jobConf);
        }
        // The buffer holds only digits, minus signs and spaces, so the platform default encoding
        // yields the same bytes as ASCII.
        out.write(buffer.getBytes());
        out.flush();
      }
    }
    finally {
      // A close failure is logged but not rethrown, so commitJob still goes on to its commit step.
      if (out != null)
      {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
          String msgDetail =
            MessageFormat.format(MapperUtil.getResourceBundle(jobConf).
              getString("client.io.close.error.fmt.txt"),
              "FSDataOutputStream");
          logger.error(msgDetail);
        }
      }
    }
  }

  private String retrieveCountersFromFileName(JobConf jobConf) throws IOException {
	  // Zero-initialised, so a folder with no matching files yields seven zeros.
	  long[] globalCounters       = new long[NUMBER_OF_GLOBAL_COUNTERS];
	  String tempDir = jobConf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm());
	  Path outputPath = new Path(tempDir);
	  FileSystem fs = outputPath.getFileSystem(jobConf);
	  FileStatus outputPathFileStatus = fs.getFileStatus(outputPath);
	  if (fs.exists(outputPath) && outputPathFileStatus.isDir()) {
		  FileStatus[] filestats = fs.listStatus(outputPath);
		  for (FileStatus filestat : filestats) {
	    	  String fileName = filestat.getPath().getName();
			  // Parse out counter(s) from the file name
			  int indx = fileName.lastIndexOf(".epcontext.");
			  // Files without the ".epcontext." marker are left in place; matching files are
			  // summed and then deleted.
			  if (indx > -1) {
		    	  
		    	  // Gets an array of all job counters for the specified file
			      long[] theCounters = getCountersArray(fileName, indx);

				  for (int i = 0; i <  NUMBER_OF_GLOBAL_COUNTERS; i++){
		    		  // A value that failed to parse adds -1 to its total.
		    		  globalCounters[i] += theCounters[i];
		    	  }

				  // cleanup, delete the file as we no longer need it
				  fs.delete(filestat.getPath(), true);
		      }
		  }
	  }
	  
	  StringBuffer buffer = new StringBuffer();
	  for (int i = 0; i < NUMBER_OF_GLOBAL_COUNTERS; i++) {
		  // Each value is followed by one space, so totals 1 to 7 give "1 2 3 4 5 6 7 " with a
		  // trailing space.
		  buffer.append(globalCounters[i]).append(" ");
	  }
	  return buffer.toString();
  }
  
  /** Retrieves the global counters from the epcontext file name
   * @param fileName name of the epcontext file
   * @param indx position of ".epcontext." in the file name
   * @return the counters, -1 for a counter that is not a number
   */
  private long[] getCountersArray(String fileName, int indx) {
	  long[] counterArray = new long[NUMBER_OF_GLOBAL_COUNTERS];
	  // The counters sit between the first two '~' after the marker; for a name ending in
	  // ".epcontext.~10-0-3-0-0-5-2~" the substring is "10-0-3-0-0-5-2".
	  int sindx = fileName.indexOf('~', indx);
	  int eindx = fileName.indexOf('~', sindx + 1);
      
      // Deliniate between the file name and counters
      String theCounters = fileName.substring(sindx + 1, eindx);
      
      // Because '-' is the delimiter, a value cannot carry a minus sign of its own; it would be
      // split into a separate token.
      StringTokenizer tokens = new StringTokenizer(theCounters, "-");
      
      // With the wrong token count the error is only logged and all seven values stay 0, so that
      // file adds nothing to the totals.
      if (tokens.countTokens() != NUMBER_OF_GLOBAL_COUNTERS ) {
    	  logger.error("Inconsistent number of EP global job counters. From file is " + 
        	          tokens.countTokens() + ". Defined EP global counter is " + 
        	          NUMBER_OF_GLOBAL_COUNTERS);
      }
      else {
    	  for (int i = 0; i < NUMBER_OF_GLOBAL_COUNTERS; i++) {
    		  try {
    			  counterArray[i] = Long.valueOf(tokens.nextToken());
    		  }
    		  catch (NumberFormatException nfe) {
    			  // Only the unparsable position becomes -1; the other positions keep their parsed
    			  // values.
    			  counterArray[i] = -1;
    			  nfe.printStackTrace();
    		  }
    	  }
      }
      return counterArray;
  }
}
