package com.ralnoro.access.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.model.InputData;

import java.io.IOException;

/**
 * The DataBlockReaderInterface describes a source of input data blocks for the
 * SAS Embedded Process, together with the output metadata the process produces.
 */
public interface DataBlockReaderInterface
{
  /**
   * The getDataBlock method call returns an InputData object which contains information
   * about the data block that is read.
   *
   * @param dataBlockSize the requested fetch size
   * @return the return type holding information about the data block in question
   * @throws java.io.IOException in case file reading errors occur
   */
  public InputData getDataBlock(int dataBlockSize) throws IOException;

  /**
   * Returns the output metadata information of the SAS Embedded Process.
   * @return the output metadata information
   */
  public MetadataInfo getOutputMetadataInfo();
}
