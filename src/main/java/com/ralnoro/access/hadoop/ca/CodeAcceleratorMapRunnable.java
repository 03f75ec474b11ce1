package com.ralnoro.access.hadoop.ca;

import com.ralnoro.hadoop.ep.spd.SPDMapOutputCollector;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapRunnable;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SkipBadRecords;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Logger;

/**
 * CodeAcceleratorMapRunnable loads the job's CodeAcceleratorMapper and dispatches each record read
 * from the input to it, stopping early once the mapper's proxy has stopped.
 * For map-only jobs writing through SPDOutputFormat, the output is collected by an SPDMapOutputCollector.
 */
public class CodeAcceleratorMapRunnable implements MapRunnable<WritableComparable<?>, Writable, WritableComparable<?>, Writable> {
  private static final Logger logger = Logger.getLogger(CodeAcceleratorMapRunnable.class);

  // cache the debug flag
  private final boolean debugEnabled = logger.isDebugEnabled();

  /**
   * True only when skip mode is on (max skip records above 0) and processed records are counted
   * automatically.
   */
  private boolean incrProcCount;

  // mapper instance created from the job's mapper class
  private CodeAcceleratorMapper mapper;

  // job conf
  private JobConf conf;

  @Override
  public void configure(JobConf job) {
    // load the mapper class
    conf = job;
    // The job's mapper class must be a CodeAcceleratorMapper, or this cast fails.
    mapper = (CodeAcceleratorMapper) ReflectionUtils.newInstance(job.getMapperClass(), job);

    incrProcCount = SkipBadRecords.getMapperMaxSkipRecords(job)>0 && SkipBadRecords.getAutoIncrMapperProcCount(job);
  }

  @Override
  public void run(RecordReader<WritableComparable<?>, Writable> input, OutputCollector<WritableComparable<?>, Writable> output,
          Reporter reporter) throws IOException {
    if (debugEnabled) {
      logger.debug("CodeAcceleratorMapRunnable.run isProxyStopped = " + mapper.isProxyStopped());
    }

    //If the output collector is an SPDOutputFormat, create the SPD OutputCollector from the mapper runnable
    boolean spdCollector = conf.getNumReduceTasks() == 0 && conf.getOutputFormat() instanceof SPDOutputFormat;

    // Only for map-only jobs, the framework's collector is replaced so that records go straight
    // through SPD, using the mapper's output metadata.
    if(spdCollector) {
      if(debugEnabled) {
        logger.debug("SPDOutputFormat used directly from the mapper.  Creating SPDMapOutputCollector");
      }
      output = new SPDMapOutputCollector(reporter, conf, mapper.getOutputMetadataInfo(conf));
    }
    
    try {
      // One key and one value are reused, and next overwrites them in place for every record.
      WritableComparable<?> key = input.createKey();
      Writable value = input.createValue();
  
      // skip this split if the proxy is already stopped
      if (mapper.isProxyStopped()) {
        logger.info("Proxy was stopped during initialization. Terminating reader.");
        // Returning inside try still runs the finally block, so the mapper and any SPD collector
        // are closed on every exit path.
        return;
      }
  
      // while we get values from the reader, call mapper.map(key, value, output, reporter);
      while (input.next(key, value)) {
        // This is checked per record, so a stop between records ends the read before the next map
        // call.
        if (mapper.isProxyStopped()) {
          logger.info("Proxy was stopped during map. Terminating reader.");
          return;
        }
        mapper.map(key, value, output, reporter);

        // count processed records for skip mode
        if(incrProcCount) {
          reporter.incrCounter(SkipBadRecords.COUNTER_GROUP,
              SkipBadRecords.COUNTER_MAP_PROCESSED_RECORDS, 1);
        }
      }
    } finally {
      // The mapper is closed before the SPD collector, which stays open until the mapper is done.
      mapper.close();
      
      if(spdCollector) {
        ((SPDMapOutputCollector)output).close();
      }
    }
    
  }

}
