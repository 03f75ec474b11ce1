/*
 * Runs one map task's input as a pool of worker threads instead of as a record stream. The
 * constructor decodes a split distribution map from the configuration, queues the range of file
 * splits that this task's split selects, and sizes a fixed thread pool. next() then starts one
 * SuperReaderThread per pool slot, and each thread pulls splits from the shared queue and reads
 * them with the user's reader; next() blocks until all threads end. isEnabled must run in this JVM
 * before construction, because it stores the map text that initialize reads.
 */
package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapReduceJob;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.custom.CustomFileUtils;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.EmbeddedProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class SuperReader<K, V> implements RecordReader<K, V> {

    static Logger logger = Logger.getLogger(SuperReader.class);

    /**
     * Resolved by isEnabled from the JobConf it is given, so each job in this JVM gets its own
     * answer.
     */
    private static boolean isSuperReaderEnabled;

    /**
     * Raw split distribution map text. It is written only by isEnabled and read by
     * enqueueSplitsForExecution, so the latest isEnabled call decides what every later reader in
     * this JVM decodes.
     */
    private static String _SPLIT_DISTRIBUTION_CONFIG_BUFFER;
    // This queue is here to separate the splits among executing Readers.
    protected LinkedBlockingQueue<EPFileSplit> _SPLITS_QUEUE;

    private FileInputFormat<K, V> implicitInputFormat;
    /**
     * Makes close run its checks and summary once; it is set only while holding this object's
     * monitor.
     */
    private volatile boolean isClosed = false;

    private Reporter reporter;

    private ThreadPoolExecutor readerExecutor;

    private JobConf jobConf;
    private int readerThreads;
    /**
     * One slot per reader thread, sized in initialize. Entries stay null until next() fills them,
     * and getProgress skips null entries.
     */
    private SuperReaderThread[] _READER_THREADS;
    /**
     * Threads started minus threads reported done or drained. It changes only while holding this
     * object's monitor.
     */
    private int activeThreadCount;

    /**
     * Sum of the lengths of the queued splits, used as the denominator in getProgress.
     */
    private long totalSplitsBytes;
    private String mapperClassName;

    /**
     * The order matters: jobConf and the implicit input format must be set before initialize,
     * which queues splits and builds the executor. cfg must actually be a JobConf or the cast
     * throws.
     */
    public SuperReader(Configuration cfg, FileSplit split, Reporter reporter, String implicitClassName)
            throws IOException {

        jobConf = (JobConf) cfg;
        implicitInputFormat = getImplicitInputFormat(implicitClassName);
        mapperClassName = jobConf.getMapperClass().getName();
        initialize(jobConf, split);
    }

    /**
     * Synchronized so two callers cannot race the resolution.
     */
    public static synchronized boolean isEnabled(JobConf jobConf) {

        // SuperReader is enabled exactly when the distribution map key is present; the value is
        // kept for enqueueSplitsForExecution.
        _SPLIT_DISTRIBUTION_CONFIG_BUFFER = jobConf
                .get(InputParms.SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP.getConfigParm());

        isSuperReaderEnabled = (_SPLIT_DISTRIBUTION_CONFIG_BUFFER != null);

        return isSuperReaderEnabled;
    }

    public static boolean isEPJob(JobConf jobConf) {

        // Compares class names, so this is true only when the configured mapper is MapReduceJob.
        if (jobConf.getMapperClass().getName().equals(MapReduceJob.class.getName())) {
            return true;
        }

        return false;
    }

    public String getMapperClassName() {
        return mapperClassName;
    }

    public boolean next(K key, V value) throws IOException {

        long start = System.currentTimeMillis();

        // The reporter comes from EmbeddedProcess at this point, not from the constructor
        // argument. Readers that getImplicitReader creates later receive this one.
        this.reporter = EmbeddedProcess.getReporter();

        String taskTypePartition = UtilityFunctions.getTaskTypePartition(jobConf);

        synchronized (this) {

            // activeThreadCount is incremented before it is used as the id, so on a first call ids
            // run from 1 to readerThreads. Names use the 0-based index instead, for example
            // SR-<partition>-T0.
            for (int i = 0; i < readerThreads; i++) {

                activeThreadCount++;

                ThreadInfo threadInfo = new ThreadInfo();
                threadInfo.setId(activeThreadCount);
                threadInfo.setName("SR-" + taskTypePartition + "-T" + i);

                _READER_THREADS[i] = new SuperReaderThread((SuperReader<Writable, Writable>) this, jobConf, threadInfo);
                readerExecutor.execute(_READER_THREADS[i]);
            }
        }

        // Hold here until all readers have completed.
        waitForCompletion();

        // Fail if any reader failed; otherwise inform caller that there are no more splits to be processed.
        if (EmbeddedProcess.isFailed) {
            // A failure flagged by any reader, including one set through notifyThreadCompletion,
            // turns the whole call into an IOException.
            throw new IOException(MapperUtil.getResourceBundle(jobConf).getString("superreader.threads.failed.txt"));
        }

        reporter.setStatus("Run: 100%");
        logger.info("Readers executed in " + (System.currentTimeMillis() - start) + " ms");
        // Always returns false, because records never pass through key and value. The threads hand
        // data to EmbeddedProcess buffers, so one call consumes the task's whole input.
        return false;
    }

    public void close() throws IOException {

        synchronized (this) {
            // Later calls do nothing. The first call logs an error if splits are still queued,
            // then prints the per-thread summary.
            if (!isClosed) {
                // an extra step to sanitize...
                // make sure the queue has been drained
                if (this._SPLITS_QUEUE.size() != 0) {
                    logger.error(MapperUtil.getResourceBundle(jobConf)
                            .getString("superreader.shutdown.with.splits.in.queue.txt"));
                }

                if (_READER_THREADS != null) {
                    EmbeddedProcess.printReaderTaskSummary(_READER_THREADS);
                } else {
                    logger.error(MapperUtil.getResourceBundle(jobConf).getString("superreader.premature.close.txt"));
                }

                isClosed = true;
            }
        }
    }

    /**
     * Key, value and position are placeholders, because next() never fills them.
     */
    public K createKey() {
        return null;
    }

    public V createValue() {
        return null;
    }

    public long getPos() throws IOException {
        return 0;
    }

    public float getProgress() throws IOException {

        float totalProgress = 0;
        float progress = 0;

        // Sums the bytes read by every started thread and divides by totalSplitsBytes. For
        // example, threads that have read 300 and 200 bytes of 1,000 queued bytes give 0.5. Before
        // any bytes are read it returns 0 without dividing.
        for (int i = 0; i < _READER_THREADS.length; i++) {

            if (_READER_THREADS[i] != null) {
                totalProgress += _READER_THREADS[i].threadInfo.inputBytesCount;
            }
        }

        if (totalProgress != 0) {
            progress = (totalProgress / totalSplitsBytes);
        }

        return progress;
    }

    public void setProgressStatus() {
        int progressAsInt = 0;
        try {
            // The cast truncates, so 0.537 shows as 53%. An IOException from getProgress is
            // printed and the status is left unchanged.
            progressAsInt = (int) (getProgress() * 100);
            reporter.setStatus("Run: " + progressAsInt + "%");
            reporter.progress();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public int getReaderThreads() {
        return readerThreads;
    }

    protected SuperReaderSuperClass<K, V> getImplicitReader(Configuration cfg, FileSplit split) throws IOException {

        // The user's reader must extend SuperReaderSuperClass or the cast throws
        // ClassCastException. It is built with the reporter that next() set.
        return (SuperReaderSuperClass<K, V>) implicitInputFormat.getRecordReader(split, (JobConf) cfg, reporter);
    }

    protected void notifyThreadCompletion(ThreadInfo threadInfo) {

        synchronized (this) {

            // Each SuperReaderThread calls this as its last step.
            activeThreadCount--;

            // status 3: the reader thread failed
            if (threadInfo.getStatus() == ThreadInfo.FAILED) {

                EmbeddedProcess.signalFailureType(Constants.SIGNAL_SUPERREADERTHREAD_FAILURE);

                // attempt to drain the remaining queued thread parameters from the readerExecutor
                if (readerExecutor.getQueue().size() > 0) {
                    ArrayList<Runnable> remainingThreads = new ArrayList<Runnable>();
                    int number = readerExecutor.getQueue().drainTo(remainingThreads);
                    activeThreadCount -= number;

                    logger.error("Drained [" + number + "] SuperReader thread(s) from the executor's queue."
                            + " Remaining active threads is " + activeThreadCount);
                }

                logger.error("A SuperReader thread reported failure."
                        + " There are still " + activeThreadCount + " active reader threads.");
            }
        }
    }

    private void waitForCompletion() throws IOException {

        // Status keeps updating while this thread blocks below.
        ReportProgress reportProgress = new ReportProgress(this);
        reportProgress.start();

        // shutdown lets already submitted readers finish but accepts no new ones. awaitTermination
        // then blocks until they have all ended.
        readerExecutor.shutdown();

        try {
            // Wait a very long time for all readers to complete.
            readerExecutor.awaitTermination(Integer.MAX_VALUE, TimeUnit.HOURS);
            readerExecutor = null;
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            Thread.currentThread().interrupt();
            throw new IOException(e1);
        } finally {
            // Interrupting the progress thread makes it publish one final status before exiting,
            // on both the normal and the interrupted path.
            reportProgress.shutdown();
        }
    }

    private void cleanUpPreviousTaskExecutionOutputFiles(JobConf conf, String ouputKey) throws IOException {

        // Deletes, recursively, every entry in the job output directory whose name starts with
        // this prefix. It throws if the output path exists but is not a directory, and does
        // nothing if the path is absent.
        String filePrefix = "sasdata-" + ouputKey + "-";

        // delete old files... if they exist
        Path outputPath = FileOutputFormat.getOutputPath(conf);

        FileSystem fs = FileSystem.get(conf);

        if (fs.exists(outputPath)) {
            FileStatus outFileStatus = fs.getFileStatus(outputPath);

            if (!outFileStatus.isDir()) {
                throw new IOException("Output folder " + outputPath.toString() + " is not a directory."); //$NON-NLS-1$
            }

            FileStatus[] filestats = fs.listStatus(outputPath);

            for (FileStatus filestat : filestats) {
                String fileName = filestat.getPath().getName();
                if (fileName.startsWith(filePrefix)) {
                    fs.delete(filestat.getPath(), true);
                }
            }
        }
    }

    private void initialize(JobConf config, FileSplit split) throws IOException {

        if (config == null) {
            throw new RuntimeException(
                    MapperUtil.getResourceBundle(config).getString("reader.configuration.required.error.txt"));
        }

        try {
            MapperUtil.validateInputParameters(config);
        } catch (IOException e) {
            // Invalid input parameters are rethrown as MapperException, with the original
            // IOException kept as the cause.
            throw new MapperException(
                    MapperUtil.getResourceBundle(config).getString("mapper.input.parameters.invalid.error.txt"), e);
        }

        // PRELIMINARY THREAD PROCESSING
        enqueueSplitsForExecution(config, split);

        // From here we will use this to minimize
        // concurrent processing of splits to number of cores.
        int maxSystemCoresAvailable = Runtime.getRuntime().availableProcessors();

        // The thread count starts from the configured value, defaulting to 3, and non-positive
        // values become 3. It is then capped by processor count and by queued splits, and the
        // result is written back to the configuration. For example, 8 configured on 4 cores with 2
        // queued splits gives 2.
        readerThreads = config.getInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), 3);

        if (readerThreads <= 0) {
            readerThreads = 3; // system defined default
        }

        // Never allow number of threads to exceed number of system cores available.
        if (readerThreads > maxSystemCoresAvailable) {
            readerThreads = maxSystemCoresAvailable;
        }

        // Never allow number of threads to exceed number of splits available
        if (readerThreads > this._SPLITS_QUEUE.size()) {
            readerThreads = this._SPLITS_QUEUE.size();
        }

        // inform the client process of the number of parallel threads used, so it can be printed
        config.setInt(InputParms.SAS_EP_INPUT_THREADS.getConfigParm(), readerThreads);

        _READER_THREADS = new SuperReaderThread[readerThreads];

        LinkedBlockingQueue<Runnable> _THREAD_POOL = new LinkedBlockingQueue<Runnable>();

        // Core and maximum size are equal, so the pool keeps exactly readerThreads workers. The
        // queue is unbounded, so extra submissions wait instead of being rejected.
        readerExecutor = new ThreadPoolExecutor(readerThreads, // saved as a class member
                readerThreads, Integer.MAX_VALUE, TimeUnit.SECONDS, _THREAD_POOL);

        logger.info("SuperReader will run this task with " + readerThreads + " thread" + (readerThreads > 1 ? "s" : "")
                + ". There are " + maxSystemCoresAvailable + " system cores available.");
    }

    private void enqueueSplitsForExecution(JobConf config, FileSplit split) throws IOException {

        // unwrap the split's filepath and optional split parms.
        /* 
         * NOTE: The default split in this context is the collection of services' splits with a
         * read block associated with its input collection file.
         * i.e. many input hdfs files are associated with one read block over the input collection
         * of files. This is key to how EP works since without it threading is done at the hdfs file
         * level and not on service's split and read block.
         */
        String distMapKey = split.getPath().toString();

        // The split's start and length are used as indices into this key's split list, not as byte
        // offsets, and the range is inclusive. Start 2 with length 4 queues entries 2, 3 and 4.
        int startSplit = (int) split.getStart();
        int endSplit = (int) split.getLength();

        // 3rd argument is actually the end of the split range.
        // i.e. it is not a length
        String mapperOutputPrefix = distMapKey + "-" + startSplit + "-" + endSplit;

        // The prefix is stored for later output naming and is also used right away to remove
        // earlier output files.
        config.set(InputParms.SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX.getConfigParm(), mapperOutputPrefix);

        // if any old files, clean up from previous task execution
        cleanUpPreviousTaskExecutionOutputFiles(config, mapperOutputPrefix);

        // This is reached when isEnabled has not found the map in this JVM.
        if (_SPLIT_DISTRIBUTION_CONFIG_BUFFER == null) {

            throw new IOException(
                    MapperUtil.getResourceBundle(config).getString("superreader.distribution.map.not.found.in.config"
                            + ".txt"));
        }

        StringBuffer in = new StringBuffer(_SPLIT_DISTRIBUTION_CONFIG_BUFFER);

        SplitDistributionMap _SPLIT_DISTRIBUTION_MAP = new SplitDistributionMap();

        // Parses the text into a map keyed by split path; this task's entry is looked up below.
        _SPLIT_DISTRIBUTION_MAP.readFields(in);

        printSplitArray(_SPLIT_DISTRIBUTION_MAP);

        ThreadParms tParms = _SPLIT_DISTRIBUTION_MAP.get(distMapKey);

        if (tParms == null) {
            throw new IOException("A thread parameter was not found for distribution key " + distMapKey);
        }

        ArrayList<EPFileSplit> epFileSplits = tParms.getEPFileSplits();

        // Capacity equals the list size, so put never blocks for an index range inside the list.
        _SPLITS_QUEUE = new LinkedBlockingQueue<EPFileSplit>(epFileSplits.size());

        logger
                .info("Processing splits in range "
                        + startSplit
                        + " to "
                        + endSplit
                        + " from distribution map key " + distMapKey);

        try {
            // The do-while queues entry start even if start exceeds end. An index at or past the
            // list size makes get throw IndexOutOfBoundsException.
            do {
                EPFileSplit epSplit = epFileSplits.get(startSplit++);
                totalSplitsBytes += epSplit.getLength();
                _SPLITS_QUEUE.put(epSplit);
            } while (startSplit <= endSplit);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        logger.info("Number of splits queued in this task is " + _SPLITS_QUEUE.size());
    }

    private FileInputFormat<K, V> getImplicitInputFormat(String implicitClassName) throws IOException {

        // Instantiates the named class, checked against InputFormat; the cast assumes the class is
        // a FileInputFormat.
        return (FileInputFormat<K, V>) CustomFileUtils.createUserInputFormat(jobConf, implicitClassName,
                InputFormat.class.getName());

    }

    /**
     * Logs each map key with its split count at info level, and each split's file, start and
     * length at debug level.
     */
    private void printSplitArray(SplitDistributionMap outEPSplitArray) {

        logger.info("Split distribution is as follows:");
        Set<Map.Entry<String, ThreadParms>> entrySet = outEPSplitArray.entrySet();

        Iterator<Map.Entry<String, ThreadParms>> it = entrySet.iterator();

        while (it.hasNext()) {
            Map.Entry<String, ThreadParms> entry = it.next();
            String hostName = entry.getKey();
            ThreadParms tParms = entry.getValue();

            ArrayList<EPFileSplit> _EP_FILE_SPLITS = tParms.getEPFileSplits();

            logger.info("    Host=["
                    + hostName
                    + "] Splits=["
                    + _EP_FILE_SPLITS.size()
                    + "]");

            Iterator<EPFileSplit> itx = _EP_FILE_SPLITS.iterator();
            while (itx.hasNext()) {
                EPFileSplit epSplit = itx.next();
                logger.debug("      - File Name : "
                        + epSplit.getFilePath().toString()
                        + " [start="
                        + epSplit.getStart()
                        + "] [length="
                        + epSplit.getLength()
                        + "]");
            }
        }
    }

    /**
     * Publishes progress roughly every two seconds until interrupted. The wait on its own monitor
     * acts only as a timed sleep that an interrupt ends early.
     */
    private static class ReportProgress extends Thread {

        private SuperReader superReader;

        public ReportProgress(SuperReader sr) {
            this.superReader = sr;
        }

        @Override
        public void run() {

            try {
                // use interrupt of wait to shutdown loop
                // so we can execute once more after interrupt
                // and get final progress status.
                while (true) {

                    superReader.setProgressStatus();

                    synchronized (this) {
                        this.wait(2000);
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt from shutdown lands here and gives one last status update.
                superReader.setProgressStatus();
            } catch (Exception e) {
                // Any other exception ends the loop after logging, and no further updates are
                // published.
                logger.error("SuperRead report progress thread failed.");
                e.printStackTrace();
            }
        }

        public void shutdown() {
            interrupt();
        }
    }
}
