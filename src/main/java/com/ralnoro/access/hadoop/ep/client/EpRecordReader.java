package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.fake.FakeFileRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.writers.SuperWriter;
import com.ralnoro.hadoop.ep.Alvaro;
import com.ralnoro.hadoop.ep.EmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Abstract implementation of the EpRecordReader. The class provides common functionality for
 * derivative concrete subclasses: it validates the job configuration, boots the SAS Embedded Process
 * and, in processNext, feeds the data blocks read through a DataBlockReaderInterface to it.
 */
public abstract class EpRecordReader implements DataBlockReaderInterface
{
  private static Logger logger = Logger.getLogger(EpRecordReader.class);

  public static final int BUFFER_SIZE = 65536;  // 64 KiB

  private JobConf jobConf;
  private Reporter reporter;

  public String reporterReadStatus;
  public String reporterDataBlockStatus;
  private Alvaro epThread;
  private SuperWriter superWriter = null;
  private long start;

  public JobConf getJobConf()
  {
    return jobConf;
  }

  public Reporter getReporter()
  {
    return reporter;
  }

  /**
   * Returns the output metadata of the SAS Embedded Process.
   */
  public MetadataInfo getOutputMetadataInfo()
  {
    return EmbeddedProcess.getOutputMetadata();
  }

  /**
   * The input parameters are validated before the Embedded Process is booted, so invalid jobs
   * never boot it. Outside HPA input mode, a SuperWriter is created here and closed in processNext
   * after the join.
   */
  public EpRecordReader(Configuration conf, Reporter reporter)
    throws IOException
  {
    start = System.currentTimeMillis();

    if (conf == null) {
      throw new RuntimeException(MapperUtil.getResourceBundle(jobConf).
          getString("reader.configuration.required.error.txt"));
    }
    if (!(conf instanceof JobConf)) {
      throw new IOException(MapperUtil.getResourceBundle(jobConf).
          getString("communication.server.invalid.configuration.error.txt"));
    }
    this.reporter = reporter;
    jobConf = (JobConf) conf;

    if (logger.isDebugEnabled()) {
      logger.debug("mapred.map.tasks                     = " + conf.getInt("mapred.map.tasks", 0));
      logger.debug("mapred.map.max.attempts              = " + conf.get("mapred.map.max.attempts"));
      logger.debug("mapred.reduce.max.attempts           = " + conf.get("mapred.reduce.max.attempts"));
      logger.debug("mapred.max.map.failures.percent      = " + conf.get("mapred.max.map.failures.percent"));
      logger.debug("mapred.max.reduce.failures.percent   = " + conf.get("mapred.max.reduce.failures.percent"));

      logger.debug("mapreduce.map.maxattempts            = " + conf.get("mapreduce.map.maxattempts"));
      logger.debug("mapreduce.reduce.maxattempts         = " + conf.get("mapreduce.reduce.maxattempts"));
      logger.debug("mapreduce.map.failures.maxpercent    = " + conf.get("mapreduce.map.failures.maxpercent"));
      logger.debug("mapreduce.reduce.failures.maxpercent = " + conf.get("mapreduce.reduce.failures.maxpercent"));
    }

    reporterReadStatus = MapperUtil.getResourceBundle(jobConf).
      getString("reporter.status.reading.input.txt");
    reporterDataBlockStatus = MapperUtil.getResourceBundle(jobConf).
      getString("reporter.status.reading.data.block.txt");

    try {
      MapperUtil.validateInputParameters(jobConf);
    } catch (IOException e) {
      throw new MapperException(MapperUtil.getResourceBundle(jobConf).
          getString("mapper.input.parameters.invalid.error.txt"), e);
    }


    if (MapperUtil.isHPAInputMode(jobConf)) {
      epThread = EmbeddedProcess.boot(jobConf, reporter);
    }
    else {
      superWriter = new SuperWriter();
      epThread = EmbeddedProcess.boot(jobConf, reporter,superWriter);
    }
  }

  public EpRecordReader(InputStream in, long offset, long endOffset, int maxLineLength)
  {
    // This constructor will NOT be used.
    throw new RuntimeException(MapperUtil.getResourceBundle(jobConf).
        getString("reader.invalid.constructor.error.txt"));
  }

  public EpRecordReader(InputStream in, long offset, long endOffset, Configuration job)
    throws IOException
  {
    // This constructor will NOT be used nor allowed to be used.
    throw new RuntimeException(MapperUtil.getResourceBundle(jobConf).
        getString("reader.invalid.constructor.error.txt"));
  }

  public void close()
       throws IOException
  {
    // Nothing to close.
  }
  /**
   * Nothing is logged for null data or a count of zero or less. A count over the array length is
   * clamped, e.g. 100 with a 64-byte array logs 64 bytes.
   */
  public static void logData(int noOfBytes, byte[] data)
  {
    if (noOfBytes == 0 || data == null) {
      return;
    }

    if (noOfBytes > 0) {
      if (noOfBytes > data.length) {
        noOfBytes = data.length;
      }
      byte[] partialBlock = new byte[noOfBytes];
      System.arraycopy(data,0,partialBlock,0,noOfBytes);
      logger.debug("Full/partial data block read:" );
      logger.debug(new String(partialBlock));
      logger.debug(MapperUtil.getHexBytes(partialBlock));
    }
  }

  /**
   * Reads all input data blocks and passes them to the SAS Embedded Process, then waits for it to end.
   *
   * @param reader - instance of the class that implements the DataBlockReaderInterface. In the block
   *               read loop all input data blocks are read.
   * @return always returns false after encountering the end of the input.
   * @throws IOException in case file reading problems occur or the SAS Embedded Process fails
   */
  public boolean processNext(DataBlockReaderInterface reader)
    throws IOException
  {
    boolean isKeepReading = true;
    NativeBuffer nativeBuffer = null;
    InputData inputData = new InputData();
    int fetchSize = 0;

    // A FakeFileRecordReader always gets a fetch size of 0.
    if ( !(reader instanceof FakeFileRecordReader) ) {
      // Only pass through for non-FakeFileInputFormats
      fetchSize = EmbeddedProcess.getFetchSize();
    }

    // A block that carries control 3 is still passed on if it holds data, so the last block is not
    // dropped. Empty blocks are never queued. A failed Embedded Process stops reading early.
    try {
      do {
        inputData = reader.getDataBlock(fetchSize);
        // Control value 3 ends the read loop
        if (inputData.getControl() == Constants.TKHDP_INPUT_END_OF_DATA) {
          isKeepReading = false;
        }

        if (inputData.getDataLength() > 0) {
          nativeBuffer = EmbeddedProcess.getInEmptyBuffer();
          nativeBuffer.set(inputData.getData(), 0, inputData.getDataLength());
          nativeBuffer.setRowArraySize(inputData.getNumberOfRecords());

          EmbeddedProcess.putInFilledBuffer(nativeBuffer);
        }

      } while (isKeepReading && !EmbeddedProcess.isFailed);
    } finally {
      // The end of input is signalled on every path, a read error included, so the process ends.
      EmbeddedProcess.inFilledBufferWriterDone();
    }

    try {
      /* wait for embedded process to end */
      try {
        // An interrupt keeps the thread's interrupt status and fails the read, since the process
        // may still be running.
        epThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw e;
      }
      if (superWriter!=null) {
        superWriter.close();
      }
      // This is checked after the SuperWriter is closed. On failure, EmbeddedProcess.close is
      // skipped and the exception is wrapped again by the catch below.
      if (EmbeddedProcess.isFailed) {
        throw new IOException("Abormal termination of SAS Embedded Process.");
      }
      EmbeddedProcess.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new IOException(e);
    }finally{
      long elapsed = System.currentTimeMillis() - start;
      logger.info("SAS Embedded Process EP Record Reader executed in " + elapsed + " ms");
    }
    return false;
  }
}
