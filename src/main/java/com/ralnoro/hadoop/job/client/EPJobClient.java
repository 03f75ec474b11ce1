package com.ralnoro.hadoop.job.client;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpFileOutputCommitter;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapReduceJob;
import com.ralnoro.access.hadoop.ep.client.OutputDataPathFilter;
import com.ralnoro.access.hadoop.ep.client.OutputMetaDataPathFilter;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The <code>EPJobClient</code> configures, submits and tracks a SAS EP MapReduce job
 * on behalf of a given user.
 */
public class EPJobClient extends Configured {
    /**
     * These values mirror the integer job states of Hadoop's JobStatus, which getJobState and
     * runJob pass through unchanged.
     */
    public static final int RUNNING = 1;
    public static final int SUCCEEDED = 2;
    public static final int FAILED = 3;
    public static final int PREP = 4;
    public static final int KILLED = 5;
    private String jobName = Constants.MAPREDUCE_JOB_NAME;
    private String userName;
    private String inputFolder;
    private String inputMetadata = null;
    private String programFile = null;
    private String formatFile = null;
    private String outputFolder;
    private String outputMetadata = null;
    boolean isOverwrite;
    private String storeFile = null;
    private String keepListFile = null;
    /**
     * All setters write straight into this configuration. After the no-arg constructor it is null,
     * so those setters throw NullPointerException until it is assigned.
     */
    JobConf jobConf;
    // Runtime properties used to track the running job
    private RunningJob runningJob;
    /**
     * Cached identity used for every HDFS and submit action performed through doAs.
     */
    private UserGroupInformation userGroupInformation;

    protected EPJobClient() {
    }

    protected EPJobClient(JobConf jobConf) {
        this.jobConf = jobConf;
    }

    /**
     * Returns a <code>JobConf</code> instance used to run map-reduce jobs.
     *
     * @return <code>JobConf</code>
     */
    public JobConf getJobConf() {
        return jobConf;
    }

    /**
     * Returns <code>Counters</code> for an existing Job.
     *
     * @return
     * @throws IOException
     */
    public Counters getJobCounters() throws IOException {
        // Unlike the other running-job methods there is no null check here, so calling this before
        // submit throws NullPointerException instead of EPJobNotRunningException.
        return runningJob.getCounters();
    }

    /**
     * Starts a Hadoop Job but does not wait till the job completes.
     *
     * @return -1, since the job state is not awaited
     * @throws IOException
     */
    public int submit() throws IOException {
        return submit(false);
    }

    /**
     * Starts and waits until the Hadoop Job completes.
     *
     * @return the final job state
     * @throws IOException
     */
    public int runJob() throws IOException {
        return submit(true);
    }

    /**
     * Returns a <code>UserGroupInformation</code> instance as determined from the JobConf object
     * and the user name.
     *
     * @return <code>UserGroupInformation</code>
     * @throws IOException
     */
    public synchronized UserGroupInformation getUserGroupInformation() throws IOException {
        // Created on first use and then reused. The method is synchronized so concurrent first
        // callers share one instance.
        if (userGroupInformation == null) {
            userGroupInformation = SecurityUtil.getUserGroupInformation(jobConf, userName);
        }
        return userGroupInformation;
    }

    /**
     * Gets the diagnostic messages for a failed job.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public String getFailureInfo() throws IOException, EPJobNotRunningException {
        String method = "getFailureInfo";
        String failure = null;

        if (runningJob != null) {
            failure = runningJob.getFailureInfo();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return failure;
    }

    /**
     * Returns the job ID number.
     *
     * @return
     * @throws EPJobNotRunningException
     */
    public int getID() throws EPJobNotRunningException {
        String method = "getID";
        int id = 0;

        if (runningJob != null) {
            JobID jobID = runningJob.getID();
            if (jobID != null) {
                // 0 is returned when the running job has no ID yet.
                id = jobID.getId();
            }
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return id;
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName The userName to set.
     * @throws IOException
     */
    public void setUserName(String userName) throws IOException {
        this.userName = userName;
        // Unlike the lazy getter, this rebuilds the identity immediately, so jobConf must already
        // be set and a cached identity for the previous user is replaced.
        this.userGroupInformation = SecurityUtil.getUserGroupInformation(jobConf, userName);
    }

    /**
     * @return Returns the inputFolder.
     */
    public String getInputFolder() {
        return inputFolder;
    }

    /**
     * @param inputFolder The inputFolder to set.
     */
    public void setInputFolder(String inputFolder) {
        this.inputFolder = inputFolder;
        // Setting SAS_EP_INPUT also stops augmentJobConfiguration from replacing the input with
        // the metadata's directory.
        this.jobConf.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputFolder);
        FileInputFormat.setInputPaths(jobConf, new Path(inputFolder));
        // The input dir is written under both the new and the old property names so either
        // MapReduce API finds it.
        jobConf.set("mapreduce.input.dir", inputFolder);
        jobConf.set("mapred.input.dir", inputFolder);
    }

    /**
     * @return Returns the inputMetadata.
     */
    public String getInputMetadata() {
        return inputMetadata;
    }

    /**
     * @param inputMetadata The inputMetadata to set.
     */
    public void setInputMetadata(String inputMetadata) {
        this.inputMetadata = inputMetadata;
        jobConf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetadata);
    }

    /**
     * @return Returns the programFile.
     */
    public String getProgramFile() {
        return programFile;
    }

    /**
     * @param programFile The programFile to set.
     */
    public void setProgramFile(String programFile) {
        this.programFile = programFile;
        jobConf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), programFile);
    }

    /**
     * @return Returns the formatFile.
     */
    public String getFormatFile() {
        return formatFile;
    }

    /**
     * @param formatFile The formatFile to set.
     */
    public void setFormatFile(String formatFile) {
        this.formatFile = formatFile;
        jobConf.set(InputParms.SAS_EP_FORMAT_FILE.getConfigParm(), formatFile);
    }

    /**
     * @return Returns the outputFolder.
     */
    public String getOutputFolder() {
        return outputFolder;
    }

    /**
     * @param outputFolder The outputFolder to set.
     */
    public void setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
        this.jobConf.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), outputFolder);
        // SAS_EP_OUTPUT is also the folder whose temp files submit removes after a failure.
        FileOutputFormat.setOutputPath(jobConf, new Path(outputFolder));
    }

    /**
     * @return Returns the outputMetadata.
     */
    public String getOutputMetadata() {
        return outputMetadata;
    }

    /**
     * @param outputMetadata The outputMetadata to set.
     */
    public void setOutputMetadata(String outputMetadata) {
        this.outputMetadata = outputMetadata;
        jobConf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputMetadata);
    }

    /**
     * @return Returns the isOverwrite.
     */
    public boolean isOverwrite() {
        return isOverwrite;
    }

    /**
     * @param isOverwrite The isOverwrite to set.
     */
    public void setOverwrite(boolean isOverwrite) {
        this.isOverwrite = isOverwrite;
        // cleanupOutputArea reads the isOverwrite field, not this property, so only the field
        // decides whether existing output is deleted.
        jobConf.set(InputParms.SAS_EP_FORCE_OVERWRITE.getConfigParm(), String.valueOf(isOverwrite));
    }

    /**
     * @return Returns the storeFile.
     */
    public String getStoreFile() {
        return storeFile;
    }

    /**
     * @param storeFile The storeFile to set.
     */
    public void setStoreFile(String storeFile) {
        this.storeFile = storeFile;
        jobConf.set(InputParms.SAS_EP_ITEM_STORE_FILE.getConfigParm(), storeFile);
    }

    /**
     * @return Returns the keepListFile.
     */
    public String getKeepListFile() {
        return keepListFile;
    }

    /**
     * @param keepListFile The keepListFile to set.
     */
    public void setKeepListFile(String keepListFile) {
        this.keepListFile = keepListFile;
        jobConf.set(InputParms.SAS_EP_DS2_KEEP_LIST_FILE.getConfigParm(), keepListFile);
    }

    /**
     * Returns the Job Identifier String.
     *
     * @return
     * @throws EPJobNotRunningException
     */
    public String getJobIdentifier() throws EPJobNotRunningException {
        String method = "getJobIdentifier";
        String value = null;

        if (runningJob != null) {
            // The job ID is used without the null check that getID applies.
            value = runningJob.getID().getJtIdentifier();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the file path of XML description of the job.
     *
     * @return
     * @throws EPJobNotRunningException
     */
    public String getJobFile() throws EPJobNotRunningException {
        String method = "getJobFile";
        String value = null;

        if (runningJob != null) {
            value = runningJob.getJobFile();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the user defined job name.
     *
     * @return
     * @throws EPJobNotRunningException
     */
    public String getJobName() throws EPJobNotRunningException {
        String method = "getJobName";
        String value = null;

        if (runningJob != null) {
            value = runningJob.getJobName();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns a job state of RUNNING, SUCCEEDED, FAILED, PREP, KILLED if the
     * job is running.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public int getJobState() throws IOException, EPJobNotRunningException {
        String method = "getJobState";
        int value = -1;

        if (runningJob != null) {
            value = runningJob.getJobState();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the URL at which the job can be tracked.
     *
     * @return
     * @throws EPJobNotRunningException
     */
    public String getTrackingURL() throws EPJobNotRunningException {
        String method = "getTrackingURL";
        String value = null;

        if (runningJob != null) {
            value = runningJob.getTrackingURL();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the completion percentage of the cleanup task, between 0.0 and 1.0, inclusive.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public float getCleanupProgress() throws IOException, EPJobNotRunningException {
        String method = "getCleanupProgress";
        float value = 0.0f;

        if (runningJob != null) {
            value = runningJob.cleanupProgress();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the completion percentage of the map tasks, between 0.0 and 1.0, inclusive.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public float getMapProgress() throws IOException, EPJobNotRunningException {
        String method = "getMapProgress";
        float value = 0.0f;

        if (runningJob != null) {
            value = runningJob.mapProgress();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the completion percentage of the reduce tasks, between 0.0 and 1.0, inclusive.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public float getReduceProgress() throws IOException, EPJobNotRunningException {
        String method = "getReduceProgress";
        float value = 0.0f;

        if (runningJob != null) {
            value = runningJob.reduceProgress();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Returns the completion percentage of the setup task, between 0.0 and 1.0, inclusive.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public float getSetupProgress() throws IOException, EPJobNotRunningException {
        String method = "getSetupProgress";
        float value = 0.0f;

        if (runningJob != null) {
            value = runningJob.setupProgress();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Checks if the job has completed or not and returns the corresponding flag.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public boolean isComplete() throws IOException, EPJobNotRunningException {
        String method = "isComplete";
        boolean value = false;

        if (runningJob != null) {
            value = runningJob.isComplete();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Checks if the job completed successfully or not and returns the corresponding flag.
     *
     * @return
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public boolean isSuccessful() throws IOException, EPJobNotRunningException {
        String method = "isSuccessful";
        boolean value = false;

        if (runningJob != null) {
            value = runningJob.isSuccessful();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }

        return value;
    }

    /**
     * Kills the running job.
     *
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public void killJob() throws IOException, EPJobNotRunningException {
        String method = "killJob";

        if (runningJob != null) {
            runningJob.killJob();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }
    }

    /**
     * Sets the name of the Hadoop Job.
     *
     * @param name
     */
    public void setJobName(String name) {
        // Stored only; it is copied into jobConf when the job is submitted.
        jobName = name;
    }

    /**
     * Sets the uri to be invoked in-order to send a notification after the job has been completed,
     * with the result of the job.
     *
     * @param uri
     */
    public void setJobEndNotificationURI(String uri) {
        jobConf.setJobEndNotificationURI(uri);
    }

    /**
     * Changes the current priority of a job.
     *
     * @param priority
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public void setJobPriority(String priority) throws IOException, EPJobNotRunningException {
        String method = "setJobPriority";

        if (runningJob != null) {
            runningJob.setJobPriority(priority);
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }
    }

    /**
     * Blocks until the running job completes.
     *
     * @throws IOException
     * @throws EPJobNotRunningException
     */
    public void waitForCompletion() throws IOException, EPJobNotRunningException {
        String method = "waitForCompletion";

        if (runningJob != null) {
            runningJob.waitForCompletion();
        } else {
            String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString(
                            "epjobclient.running.method.cannot.be.invoked.txt"), method);
            throw new EPJobNotRunningException(msg);
        }
    }

    /**
     * Removes output data and metadata files from the given directory and the
     * keep list file on HDFS.
     *
     * @param dirName
     * @throws IOException
     */
    public void cleanupTempFiles(final String dirName) throws IOException {
        try {
            // HDFS access runs as the configured user, so that user's permissions apply.
            getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    Path path = null;
                    FileStatus status = null;

                    FileSystem hdfs = FileSystem.get(jobConf);
                    // A null or empty dirName skips the directory part, but the keep list file is
                    // still removed.
                    if (dirName != null && dirName.length() > 0) {
                        Path outputPath = new Path(dirName);
                        if (hdfs.exists(outputPath)) {

                            // Only entries matched by the output data and metadata filters are
                            // deleted, recursively. The directory and any other content stay.
                            PathFilter filter = new OutputDataPathFilter(hdfs);
                            FileStatus[] inputFiles = hdfs.listStatus(outputPath, filter);
                            for (int i = 0; i < inputFiles.length; i++) {
                                status = inputFiles[i];
                                path = status.getPath();
                                hdfs.delete(path, true);
                            }
                            filter = new OutputMetaDataPathFilter(hdfs);
                            inputFiles = hdfs.listStatus(outputPath, filter);
                            for (int i = 0; i < inputFiles.length; i++) {
                                status = inputFiles[i];
                                path = status.getPath();
                                hdfs.delete(path, true);
                            }
                        }
                    }
                    // We might need to cleanup our keeplist XML file on HDFS
                    String hdfsKeepListFile = jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm());
                    if (hdfsKeepListFile != null && hdfsKeepListFile.length() > 0) {
                        Path keepListPath = new Path(hdfsKeepListFile);
                        if (hdfs.exists(keepListPath)) {
                            hdfs.delete(keepListPath, true);
                        }
                    }
                    return null;
                }
            });
        } catch (InterruptedException e) {
            // Interrupts are wrapped so callers deal with IOException alone.
            throw new IOException(e);
        }
    }

    /**
     * Cleanup existing output before trying to do a run job or a submit.
     *
     * @param output
     * @param config
     * @throws IOException
     */
    public void cleanupOutputArea(final String output, final Configuration config) throws IOException {
        try {
            getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    Path outputPath = new Path(output);
                    // Uses the file system of the configuration passed in, which submit and
                    // runLocalJob set to jobConf.
                    FileSystem fileSystem = FileSystem.get(config);
                    if (fileSystem.exists(outputPath)) {
                        // With overwrite, the whole output tree is deleted recursively. Without
                        // it, existing output aborts the run before anything is submitted.
                        if (isOverwrite) {
                            fileSystem.delete(outputPath, true);
                        } else {
                            throw new IOException("Output " + output + " exists and cannot be overwritten.");
                        }
                    }
                    return null;
                }
            });
        } catch (InterruptedException e) {
            // Interrupts are wrapped so callers deal with IOException alone.
            throw new IOException(e);
        }
    }

    /**
     * To set a Job property to a new value.
     *
     * @param name
     * @param value
     */
    public void setJobProperty(String name, String value) {
        this.jobConf.set(name, value);
    }

    /**
     * To set a Job property to a new value.
     *
     * @param name
     * @param value
     */
    public void setJobProperty(String name, boolean value) {
        this.jobConf.setBoolean(name, value);
    }

    /**
     * To set a Job property to a new value.
     *
     * @param name
     * @param value
     */
    public void setJobProperty(String name, int value) {
        this.jobConf.setInt(name, value);
    }

    /**
     * To set a Job property to a new value.
     *
     * @param name
     * @param value
     */
    public void setJobProperty(String name, float value) {
        this.jobConf.setFloat(name, value);
    }

    /////////////////////////////////////////////////////////
    // Hide implementation details from our clients ...
    /////////////////////////////////////////////////////////
    private int submit(final boolean isBlock) throws IOException {
        // -1 is returned whenever isBlock is false.
        int state = -1;

        // Fill in the job settings from the input metadata
        augmentJobConfiguration(jobConf);

        // Clear existing HDFS output
        if (outputFolder != null && outputFolder.length() > 0) {
            // Only folders given through setOutputFolder and setOutputMetadata are cleared here.
            // Directories that augmentJobConfiguration takes from the metadata file go into
            // jobConf only and are not removed by these checks.
            cleanupOutputArea(outputFolder, jobConf);
        }
        if (outputMetadata != null && outputMetadata.length() > 0) {
            cleanupOutputArea(outputMetadata, jobConf);
        }

        try {
            // The job name is applied only here, so setJobName called after submit does not affect
            // the submitted job.
            jobConf.setJobName(jobName);
            // Submission runs as the configured user. If doAs throws, runningJob keeps its earlier
            // value.
            runningJob = getUserGroupInformation().doAs(new PrivilegedExceptionAction<RunningJob>() {
                public RunningJob run() throws IOException {
                    JobClient jobClient = new JobClient(jobConf);
                    return jobClient.submitJob(jobConf);
                }
            });
            if (isBlock) {
                runningJob.waitForCompletion();
                state = runningJob.getJobState();
                // Compared with Hadoop's JobStatus code. On any other final state, the data and
                // metadata files in the output folder are removed, but the folder itself stays.
                if (state != JobStatus.SUCCEEDED) {
                    String dirName = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
                    cleanupTempFiles(dirName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            String dirName = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
            cleanupTempFiles(dirName);
            throw e;
        } catch (InterruptedException e) {
            // An interrupt is printed, the thread's interrupt flag is restored and the interrupt is
            // rethrown wrapped, as in resolveKeepList.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }

        return state;
    }

    /*
     * We allow two possibilities to define the keeplist:
     * 1) Use the keeplist property directly
     * 2) Use keeplist file path, read it, and convert it to an internal property
     * Make sure you only support one of these
     *
     * If keep list is defined then
     *   write it to an XML file on HDFS
     * else
     *   copy the local keep list file to HDFS
     * In both cases set SAS_EP_DS2_KEEP_LIST to the HDFS file path
     * and reset the SAS_EP_DS2_KEEP_LIST_FILE property to empty
     */
    void resolveKeepList() throws IOException {
        try {
            getUserGroupInformation().doAs(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    String hdfsKeepListFile = null;
                    String keepList = jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm());
                    String localKeepListFile = jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST_FILE.getConfigParm());

                    // Setting both the keep list value and the keep list file is rejected with a
                    // localized message. Exactly one or neither is accepted.
                    if ((keepList != null && keepList.length() > 0)
                            && (localKeepListFile != null && localKeepListFile.length() > 0)) {
                        throw new IOException(MapperUtil.getResourceBundle(jobConf).getString(
                                "epjobclient.configure.keeplist.exclusive.txt"));
                    }

                    // With neither form set there is nothing to stage, and both properties are
                    // left untouched.
                    if ((keepList == null || keepList.length() == 0)
                            && (localKeepListFile == null || localKeepListFile.length() == 0))
                        return null;

                    // A random UUID gives each run its own file, for example
                    // /tmp/sasepjobclient/<uuid>_keeplist.xml, so concurrent submits do not
                    // overwrite each other's keep list.
                    String uuid = UUID.randomUUID().toString();
                    hdfsKeepListFile = Constants.SAS_EP_HDFS_TMP + "/" + uuid + Constants.SAS_KEEP_LIST_FILE_SUFFIX;

                    if (keepList != null && keepList.length() > 0) {
                        createKeepListHDFSFile(keepList, hdfsKeepListFile);
                    } else if (localKeepListFile != null && localKeepListFile.length() > 0) {
                        // The existence check uses java.io.File on the client's local disk, which
                        // matches copyFromLocalFile reading from the local file system.
                        File keepFile = new File(localKeepListFile);
                        if (!keepFile.exists()) {
                            throw new FileNotFoundException(localKeepListFile);
                        }
                        Path localPath = new Path(localKeepListFile);
                        Path hdfsPath = new Path(hdfsKeepListFile);
                        FileSystem.get(jobConf).copyFromLocalFile(localPath, hdfsPath);
                    }

                    // From here on, the keep list property holds the HDFS file path instead of the
                    // list itself, and cleanupTempFiles reads it as a path to delete. Emptying the
                    // file property keeps the two settings exclusive.
                    jobConf.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), hdfsKeepListFile);
                    jobConf.set(InputParms.SAS_EP_DS2_KEEP_LIST_FILE.getConfigParm(), "");

                    return null;
                }
            });
        } catch (InterruptedException e) {
            // Interrupts are wrapped so callers deal with IOException alone.
            throw new IOException(e);
        }
    }

    void createKeepListHDFSFile(String keepList, String fileName) throws IOException {
        StringBuffer buffer = new StringBuffer();
        // Create HDFS keep list file
        Path filePath = new Path(fileName);
        FileSystem hdfs = FileSystem.get(jobConf);
        // Passing true overwrites any existing file at this path.
        FSDataOutputStream writer = hdfs.create(filePath, true);
        // Escape XML markup characters in the keep list value
        String escapedKeepList = keepList.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The layout follows the Hadoop Configuration XML resource format and carries the single
        // property sas.ep.ds2.keep.list.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buffer.append("<configuration>\n");
        buffer.append("  <property>\n");
        buffer.append("    <name>sas.ep.ds2.keep.list</name>\n");
        buffer.append("    <value>" + escapedKeepList + "</value>\n");
        buffer.append("  </property>\n");
        buffer.append("</configuration>\n");
        try {
            writer.write(buffer.toString().getBytes("utf-8"));
            writer.flush();
        } finally {
            writer.close();
        }
    }

    private void augmentJobConfiguration(JobConf config) throws IOException {
        // Default to DELIMITED as the input file format
        FileType fileType = FileType.DELIMITED;
        config.setMapperClass(MapReduceJob.class);

        config.setOutputKeyClass(LongWritable.class);
        config.setOutputValueClass(Text.class);

        config.setOutputCommitter(EpFileOutputCommitter.class);

        config.set(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), "true");
        // The committer is set through the API and under both the new and the old property names,
        // so either MapReduce API picks up EpFileOutputCommitter.
        config.set("mapreduce.output.committer.class", "com.ralnoro.access.hadoop.ep.client.EpFileOutputCommitter");
        config.set("mapred.output.committer.class", "com.ralnoro.access.hadoop.ep.client.EpFileOutputCommitter");
        // With zero reducers this is a map-only job, and map output goes straight through the
        // output committer.
        config.setNumReduceTasks(0);

        // 1) Get metadata defined by the user, if any
        String metadataFileName = config.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
        MetadataInfo metadataInfo = UtilityFunctions.getMetadataFromFile(config, metadataFileName);

        // 0) Determine the type of file the user wants us to process
        String fileTypeString = metadataInfo.getFileType();
        if (fileTypeString != null && fileTypeString.length() > 0) {
            // The metadata type is matched with the FileType display names (CLF, FAKE, ...),
            // ignoring case. A type that no FileType shows, or a missing or empty one, keeps
            // DELIMITED.
            for (FileType type : FileType.values()) {
                if (type.getDisplayName().equalsIgnoreCase(fileTypeString)) {
                    fileType = type;
                    break;
                }
            }
        }
        config.setInputFormat(fileType.getClassObject());

        // Where to find input files to process ...
        if (config.get(InputParms.SAS_EP_INPUT.getConfigParm(), null) == null) {
            // Metadata supplies the input only when none was set explicitly, so setInputFolder
            // takes precedence. Unlike the output folder, this value is applied without an empty
            // check.
            String inputDir = metadataInfo.getInputDir();
            config.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputDir);
            FileInputFormat.setInputPaths(config, new Path(inputDir));
            config.set("mapreduce.input.dir", inputDir);
            config.set("mapred.input.dir", inputDir);
        }

        // Where to store output files
        if (config.get(InputParms.SAS_EP_OUTPUT.getConfigParm(), null) == null) {
            // An empty or missing output directory in the metadata leaves the output unset.
            String outputDir = metadataInfo.getOutputDir();
            if (outputDir != null && outputDir.length() > 0) {
                config.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), outputDir);
                FileOutputFormat.setOutputPath(config, new Path(outputDir));
            }
        }

        // Where to store output HD metadata files
        if (config.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), null) == null) {
            String outputHDMD = metadataInfo.getOutputMetaDir();
            // A value set through setOutputMetadata takes precedence over the metadata file.
            if (outputHDMD != null && outputHDMD.length() > 0) {
                config.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), outputHDMD);
            }
        }

        // Runs last so it sees the final keep list settings. It may upload a file to HDFS and
        // rewrite both keep list properties.
        resolveKeepList();
    }

    /**
     * Runs the configured map runner in this JVM over every input split in turn, with no cluster
     * submission and a null output collector. The split reading is not wrapped in doAs, unlike
     * cleanup.
     */
    public void runLocalJob() throws IOException {
        // Fill in the job settings from the input metadata
        augmentJobConfiguration(jobConf);

        // Clear existing HDFS output
        if (outputFolder != null && outputFolder.length() > 0) {
            cleanupOutputArea(outputFolder, jobConf);
        }
        if (outputMetadata != null && outputMetadata.length() > 0) {
            cleanupOutputArea(outputMetadata, jobConf);
        }

        InputFormat inputFormat = jobConf.getInputFormat();
        // 0 is passed as the split count hint. The cast holds only when the input format returns a
        // FileSplit[] array.
        FileSplit[] outSplits = (FileSplit[]) inputFormat.getSplits(jobConf, 0);
        System.out.println("Processing " + jobConf.get(InputParms.SAS_EP_INPUT.getConfigParm()) + "   Total splits = " + outSplits.length);
        Reporter reporter = new DummyReporter();
        for (FileSplit split : outSplits) {
            RecordReader reader = inputFormat.getRecordReader(split, jobConf, reporter);

            System.out.println("****************************************************************");
            System.out.println("**** Invoking: " + jobConf.getMapRunnerClass().getName() + " ****");
            System.out.println("****************************************************************");
            MapRunnable runner = ReflectionUtils.newInstance(jobConf.getMapRunnerClass(), jobConf);
            // The output collector is null, so the runner must not collect output through it.
            runner.run(reader, null, reporter);
        }
    }
}
