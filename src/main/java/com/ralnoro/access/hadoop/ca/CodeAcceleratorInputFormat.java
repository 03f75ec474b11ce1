package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InvalidInputException;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * Wrapper class for CA file InputFormat.  If the split is found to be empty, the split is set to not read in
 * any input, so the placeholder file used for empty input is never read.
 * @param <K> - InputFormat KeyClass
 * @param <V> - InputFormat ValueClass
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CodeAcceleratorInputFormat<K, V> extends FileInputFormat<K, V> implements JobConfigurable {
  
  private static final Logger logger = Logger.getLogger(CodeAcceleratorInputFormat.class);

  private final boolean debugEnabled = logger.isDebugEnabled();
  
  private final boolean infoEnabled = logger.isInfoEnabled();

  private CompressionCodecFactory compressionCodecs = null;

  private FileInputFormat<K, V> inputFormat;

  @Override
  public void configure(JobConf conf) {
    // The VALIDATED flag is stored on the configuration itself, so later configure calls on the
    // same JobConf skip validation. A failure is rethrown unchecked because configure cannot throw
    // IOException.
    if (!conf.getBoolean(Constants.INPUT_PARAMETERS_VALIDATED, false)) {
      // MapperUtil.validateInputParameters only needs to be called once per configuration.
      try {
        MapperUtil.validateInputParameters(conf);
        conf.setBoolean(Constants.INPUT_PARAMETERS_VALIDATED, true);
      } catch (IOException e) {
        throw new CodeAcceleratorException(e);
      }
    }

    MetadataInfo metadataInfo = MapperUtil.getMetadataFromFile(conf);
    if (debugEnabled) {
      String language = conf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm(), null);
      // With no client language set, the JVM default locale applies. The country is optional and
      // is appended as _COUNTRY only when present.
      if (language == null) {
        logger.debug("Using server locale: " + Locale.getDefault());
      } else {
        String country = conf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm(), null);
        logger.debug("Using client locale: " + language.trim() + (country != null ? "_" + country.trim() : ""));
      }
    }

    if (metadataInfo == null) {
      throw new CodeAcceleratorException(MapperUtil.getResourceBundle(conf).getString(
              "reader.binary.input.metadata.required.error.txt"));
    }

    compressionCodecs = new CompressionCodecFactory(conf);

    String inputFileType = conf.get(MetadataConfigParms.INPUT_META_FILETYPE.getConfigParm());
    if (debugEnabled) {
      logger.debug("configure(): Input file type from HDMD: " + inputFileType);
    }
    // The file type from the metadata wins. The command-line parameter is only a fallback when the
    // metadata type is missing or empty.
    if (null == inputFileType || inputFileType.isEmpty()) {
      inputFileType = conf.get(InputParms.SAS_EP_INPUT_FILE_TYPE.getConfigParm());
      if (debugEnabled) {
        logger.debug("configure(): Using input from command line: " + inputFileType);
      }
    }

    if (infoEnabled) {
      logger.info(MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("mapper.configure.file.type.fmt.txt"),
          inputFileType));
    }
    // The name is matched with the FileType display names (CLF, FAKE, ...), ignoring case. A name
    // that matches none gets the unsupported-type message below.
    Class<?> inputFormatClass = null;
    for (FileType fileType : FileType.values()) {
      if (fileType.getDisplayName().equalsIgnoreCase(inputFileType)) {
        inputFormatClass = fileType.getInputFormatClass();
        break;
      }
    }
    if (inputFormatClass != null) {
      try {
        // The delegate format needs a public no-argument constructor. It is configured with the
        // same JobConf when it is JobConfigurable.
        final Constructor<?> constr = inputFormatClass.getConstructor();
        inputFormat = (FileInputFormat<K, V>) constr.newInstance();
        if (inputFormat instanceof JobConfigurable) {
          ((JobConfigurable) inputFormat).configure(conf);
        }
      } catch (RuntimeException e) {
        // Unchecked exceptions, including CodeAcceleratorException, pass through as they are so
        // they are not wrapped twice.
        throw e;
      } catch (Exception e) {
        throw new CodeAcceleratorException(e);
      }
    } else {
      throw new CodeAcceleratorException(MessageFormat.format(
              MapperUtil.getResourceBundle(conf).getString(
                      "ca.input.format.invalid.type.error.fmt.txt"), inputFileType));
    }
  }

  @Override
  public InputSplit[] getSplits(JobConf jobConf, int numsplits) throws IOException {
    InputSplit[] splits = null;
    // many FileInputFormat subclasses can throw this exception.  At this point, we want to keep going
    // there may be no data to process, but we do want to follow the standard execution path
    try {
      splits = inputFormat.getSplits(jobConf, numsplits);
    } catch (InvalidInputException e) {
      // The error is only logged. splits stays null, so the empty-input branch below takes over.
      logger.error(e);
    }

    // this code handles the situation when there is no data to read, but we still want to follow the standard execution path
    // It will create a valid file path (ep-config.xml), and use the target file as the single split
    // the split will be empty, meaning the reader will not attempt to open the file
    if (splits == null || splits.length == 0) {
      if (debugEnabled) {
        logger.debug("No data found in path(s): " + Arrays.toString(FileInputFormat.getInputPaths(jobConf)));
        logger.debug("Generating single empty split using fake input.");
      }
      Path p = new Path(jobConf.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(),
              Constants.SAS_EP_DEFAULT_CONFIG_FILE_NAME));
      FileSystem fs = FileSystem.get(jobConf);
      // The hosts of the first byte of the config file give the placeholder split its locality
      // hints. The path is resolved on the default file system.
      BlockLocation[] locations = fs.getFileBlockLocations(p, 0, 1);
      ArrayList<String> strings = new ArrayList<String>();
      for (BlockLocation location : locations) {
        String[] hosts = location.getHosts();
        for (String host : hosts) {
          strings.add(host);
        }
      }
      splits = new InputSplit[1];
      // Start 0 and length 0 make this split empty, so CodeAcceleratorRecordReader.next returns
      // false without calling the inner reader.
      splits[0] = new FileSplit(p, 0, 0, strings.toArray(new String[0]));
    }
    return splits;
  }

  @Override
  protected boolean isSplitable(FileSystem fs, Path filename) {
    // Files matched by a compression codec are read whole. Before configure creates the codec
    // factory, every file counts as splittable.
    return compressionCodecs != null ? (compressionCodecs.getCodec(filename) == null) : true;
  }

  @Override
  public RecordReader<K, V> getRecordReader(InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
    reporter.setStatus(split.toString());
    if (debugEnabled) {
      logger.debug("getRecordReader(): Split: " + split.toString());
    }
    return new CodeAcceleratorRecordReader<K, V>(inputFormat, split, jobConf, reporter);
  }

  static class CodeAcceleratorRecordReader<K, V> implements RecordReader<K, V> {
    // the record reader to delegate to by this reader
    private final RecordReader<K, V> innerReader;

    private final boolean isEmptySplit;

    public CodeAcceleratorRecordReader(FileInputFormat<K, V> inputFormat, InputSplit split, JobConf jobConf, Reporter reporter) throws IOException {
      this.innerReader = inputFormat.getRecordReader(split, jobConf, reporter);
      // This is set from the split length, so the zero-length placeholder split yields no records.
      isEmptySplit = split.getLength() == 0;
    }

    @Override
    public void close() throws IOException {
      innerReader.close();
    }

    @Override
    public K createKey() {
      return innerReader.createKey();
    }

    @Override
    public V createValue() {
      return innerReader.createValue();
    }

    @Override
    public long getPos() throws IOException {
      return innerReader.getPos();
    }

    @Override
    public float getProgress() throws IOException {
      return innerReader.getProgress();
    }

    @Override
    public boolean next(K key, V value) throws IOException {
      return !isEmptySplit && innerReader.next(key, value);
    }
  }
}
