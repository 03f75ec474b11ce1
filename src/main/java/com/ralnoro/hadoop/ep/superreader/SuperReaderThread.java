package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.access.hadoop.ep.client.GlobalCounter;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.hadoop.ep.EmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;

/**
 * Worker thread for the SuperReader framework.
 * 
 */
public class SuperReaderThread extends Thread {

    /**
     * Static, so one lock covers every worker in the JVM. This makes the isEmpty/take pair atomic,
     * and take never blocks on a queue just seen non-empty.
     */
    private static final byte[] splitsLock = new byte[0];

    private SuperReaderSuperClass<Writable, Writable> implicitReader;

    private ByteArrayOutputStream byteStream;
    private SuperReader<Writable, Writable> superReader;
    private JobConf jobConf;

    private FileSplit previousSplit;
    private FileSplit currentSplit;

    protected ThreadInfo threadInfo;

    /**
     * Constructor
     * 
     * @param superReader
     * @param conf
     * @param threadInfo
     * @throws IOException
     */
    public SuperReaderThread(SuperReader<Writable, Writable> superReader, JobConf conf, ThreadInfo threadInfo)
            throws IOException {
        this.superReader = superReader;
        this.jobConf = conf;
        this.threadInfo = threadInfo;
        // status 4: ready
        this.threadInfo.setStatus(ThreadInfo.PREP);
    }

    /**
     * Returns this worker's thread info for general reporting purposes.
     * 
     * @return ThreadInfo
     */
    public ThreadInfo getThreadInfo() {

        return threadInfo;
    }

    /**
     * This is the thread's Run method.
     */
    @Override
    public void run() {

        // retrieve this instance
        Thread currentThread = Thread.currentThread();
        // This object runs as a Runnable on a pool thread, so it is the pool's thread that gets
        // renamed.
        currentThread.setName(threadInfo.getName());

        try {
            // status 1: running
            threadInfo.setStatus(ThreadInfo.RUNNING);

            // get our first implicit input reader
            if (switchImplicitReader()) {

                // Native readers fill the buffer directly. Other readers return serialized records
                // that are copied into a buffer.
                if (implicitReader instanceof SuperReaderNativeSuperClass) {
                    processNativeInputData();
                } else {
                    processInputData();
                }
            }

            // If not indicated as failed (status 3) above, then we drained all splits
            // assigned to the thread and therefore we finished successfully (status 2).
            if (threadInfo.getStatus() != ThreadInfo.FAILED) {
                threadInfo.setStatus(ThreadInfo.SUCCEEDED);
            }

        } catch (Exception ioe) {
            ioe.printStackTrace();
            threadInfo.setException(ioe);
            threadInfo.setStatus(ThreadInfo.FAILED);
        } finally {
            try {
                close();
            } catch (Exception ioe) {
                ioe.printStackTrace();
                threadInfo.setException(ioe);
                threadInfo.setStatus(ThreadInfo.FAILED);
            }
        }

        // Close the InFilledBufferWriter stream
        EmbeddedProcess.inFilledBufferWriterDone();

        // Reached on success and on failure, so SuperReader always counts this thread down.
        superReader.notifyThreadCompletion(threadInfo);
    }

    /*
     * Reads input blocks from underlying RecordReader. The byte[] records returned by
     * the reader are collected into blocks and handed over as filled native input buffers.
     */
    private void processInputData() throws IOException {

        boolean isKeepReading = true;

        InputData inputData = new InputData();
        NativeBuffer nativeBuffer = null;

        byteStream = new ByteArrayOutputStream();

        int fetchSize = EmbeddedProcess.getFetchSize();

        // Each pass sends one block of up to fetchSize records. The loop stops when data runs out
        // or the shared failure flag is set, even if this thread still has splits.
        do {

            isKeepReading = getInputData(inputData, fetchSize);

            // transfer stream bytes to input buffer
            if (inputData.getDataLength() > 0) {

                // get an empty buffer as soon as we have a full, valid
                // input stream. Otherwise, if get here as part of failure
                // processing let's get out.

                nativeBuffer = EmbeddedProcess.getInEmptyBuffer();
                // A buffer is taken only for a non-empty block, so failure paths and an empty
                // final read hand nothing over.
                nativeBuffer.set(inputData.getData(), 0, inputData.getDataLength());
                nativeBuffer.setRowArraySize(inputData.getNumberOfRecords());

                EmbeddedProcess.putInFilledBuffer(nativeBuffer);

            }

            // while have data and have not failed for some reason...

        } while (isKeepReading && !EmbeddedProcess.isFailed);

    }

    /**
     * Returns false once no split is left or on failure. A null record with another split queued
     * does not count as a record, so one block can span consecutive splits. For example, with
     * fetchSize 500 and only 120 records left, the last block holds 120 records.
     */
    private boolean getInputData(InputData inputData, int fetchSize) {

        boolean isKeepReading = true;

        int recordCount = 0;
        byte[] recordBytes = null;

        inputData.clear();

        try {

            // Cleared per block so each block holds only its own records.
            byteStream.reset();

            do {

                try {

                    recordBytes = implicitReader.next();

                    if (recordBytes == null) {

                        // while running on behalf of an execution, double
                        // check whether the current reader has just completed a
                        // split and that we have more splits to process. If so,
                        // switchImplicitReader will retrieve the next
                        // split and create an implicit reader on top of it,
                        // if we haven't already...

                        if (!switchImplicitReader()) {

                            // Nope...no more data...

                            inputData.setControl(3);

                            isKeepReading = false;

                            break;
                        }

                        // of course better check if there is more data...
                        // if we need an empty record reader to hit a certain
                        // line or something, the reset() method can be
                        // overridden.
                        continue;
                    }
                } catch (Exception ioe) {
                    // any error in the IF FORMAT reader thread
                    // detected by this thread falls through here. The block that setFailure
                    // emptied is returned as it is, without the records read before the error.
                    setFailure(inputData, ioe);

                    isKeepReading = false;

                    return isKeepReading;
                }

                // accumulate the current newly read block
                byteStream.write(recordBytes, 0, recordBytes.length);

                recordCount++;
                // Counted per record so getProgress advances while a block is still filling.
                threadInfo.inputBytesCount += recordBytes.length;

            } while (recordCount < fetchSize);

            threadInfo.inputRecords += recordCount;
            threadInfo.blocksCount++;

            inputData.setNumberOfRecords(recordCount);
            inputData.setData(byteStream.toByteArray());
            inputData.setDataLength(inputData.getData().length);

            return isKeepReading;

        } catch (Exception e) {

            // any errors in processing the IF buffers and
            // getting them main memory buffers fall through here...
            setFailure(inputData, e);

            isKeepReading = false;

        }

        return isKeepReading;

    }

    /*
     * Reads and processes the native input buffers...
     */
    private void processNativeInputData() throws IOException {

        boolean isKeepReading = true;

        NativeBuffer nativeBuffer = null;

        int fetchSize = EmbeddedProcess.getFetchSize();

        do {

            // A fresh buffer is taken for every pass and is handed back only if the reader put
            // data in it.
            nativeBuffer = EmbeddedProcess.getInEmptyBuffer();
            isKeepReading = getNativeInputData(fetchSize, nativeBuffer);

            // transfer stream bytes to input buffer
            if (nativeBuffer.getLength() > 0) {
                EmbeddedProcess.putInFilledBuffer(nativeBuffer);
            }

            // while have data and have not failed for some reason...

        } while (isKeepReading && !EmbeddedProcess.isFailed);
    }

    // Lets the native reader fill the given buffer directly, switching to the
    // next split whenever the current one is exhausted.
    private boolean getNativeInputData(int fetchSize, NativeBuffer nativeBuffer) {

        boolean isKeepReading = true;

        boolean isInSplit = false;

        try {
            do {

                try {

                    // let the native reader reuse the buffer
                    // and fill it.
                    isInSplit = ((SuperReaderNativeSuperClass) implicitReader).next(nativeBuffer);

                    // A false result means the current split is exhausted. Filling then continues
                    // into the same buffer from the next split.
                    if (!isInSplit) {

                        // while running on behalf of an execution, double
                        // check whether the current reader has just completed a
                        // split and that we have more splits to process. If so,
                        // switchImplicitReader will retrieve the next
                        // split and create an implicit reader on top of it if
                        // we haven't already done so.

                        if (!switchImplicitReader()) {

                            // Nope...no more data...
                            isKeepReading = false;
                            break;
                        }

                        // of course we better check if there is more data...
                        // if we need an empty record reader
                        // we can optionally override the reset() method of the
                        // reader and let us hit a certain line or something.
                        continue;
                    }
                } catch (Exception ioe) {
                    setFailure(ioe);
                    isKeepReading = false;
                    break;
                }

            } while (nativeBuffer.rowArraySize < fetchSize);

            // Counted once per buffer after filling, so progress moves in whole-buffer steps here.
            threadInfo.inputRecords += nativeBuffer.rowArraySize;
            threadInfo.inputBytesCount += nativeBuffer.getLength();
            threadInfo.blocksCount++;

            return isKeepReading;

        } catch (Exception e) {
            setFailure(e);
            isKeepReading = false;
        }

        return isKeepReading;
    }

    /*
     * This depends of the condition of having to process the splits previously
     * determined to be ours.
     */
    private boolean switchImplicitReader() throws IOException {

        try {

            synchronized (splitsLock) {
                if (!superReader._SPLITS_QUEUE.isEmpty()) {

                    EPFileSplit epSplit = superReader._SPLITS_QUEUE.take();

                    if (epSplit != null) {

                        currentSplit = epSplit.getFileSplit();

                        // The first split always gets a new reader; later splits may reuse the
                        // existing one.
                        if (implicitReader == null) {

                            implicitReader = superReader.getImplicitReader(jobConf, currentSplit);

                        } else {

                            boolean isReset = false;

                            // The whole paths are compared, so same-named files in two folders
                            // get their own readers.
                            if (previousSplit.getPath().equals(currentSplit.getPath())) {

                                isReset = implicitReader.reset(jobConf, currentSplit);
                            }

                            // ask current reader to reset, otherwise create a
                            // new reader.
                            if (!isReset) {
                                implicitReader.close();
                                implicitReader = superReader.getImplicitReader(jobConf, currentSplit);
                            }
                        }

                        // Updated after the switch so the next comparison is made against this
                        // split.
                        previousSplit = currentSplit;

                        threadInfo.incrementSplitCount();
                        EmbeddedProcess.getReporter().incrCounter(GlobalCounter.SPLITS, 1);
                        return true;
                    }
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        // no splits left to process in current thread
        return false;
    }

    /**
     * Runs at the end of run(), also after a failure.
     */
    private void close() throws IOException {
        if (implicitReader != null) {
            implicitReader.close();
        }

        if (byteStream != null) {
            byteStream.close();
        }
    }

    /**
     * Empties the block and marks it with control 3, so callers see zero bytes and stop reading.
     */
    private void setFailure(InputData inputData, Exception ioe) {

        inputData.setControl(3);
        inputData.setNumberOfRecords(0);
        inputData.setData(new byte[0]);
        inputData.setDataLength(0);

        setFailure(ioe);
    }

    private void setFailure(Exception ioe) {
        threadInfo.setException(ioe);
        threadInfo.setStatus(ThreadInfo.FAILED);
        ioe.printStackTrace();
    }
}
