/*
 * Supplies splits and record readers for sequence-file input. getSplits can add a file-name filter
 * to the job before the parent class lists input files, then passes the resulting file splits to
 * SplitDistributor and returns its array. getRecordReader returns a SuperReader when the job
 * configuration enables it, and otherwise an EpSequenceFileRecordReader given metadata loaded
 * through MapperUtil.
 */
package com.ralnoro.access.hadoop.ep.sequence;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperSequenceInputFormat;

import java.io.IOException;

import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

@SuppressWarnings ("rawtypes")
public class EpSequenceFileInputFormat<V, K> extends SequenceFileInputFormat<K, V> {

   /**
    * @see org.apache.hadoop.mapred.SequenceFileInputFormat#getSplits(org.apache.hadoop.mapred.JobConf, int)
    */
   @Override
   public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws java.io.IOException {
	   // The flag defaults to false, so the filter is added only when the job sets the parameter.
	   boolean filterflag = jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(),false);	
	   if (filterflag){
		   // Must come before super.getSplits, which uses the input path filter when listing
		   // files.
		   setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
	   }
	   InputSplit[] splits = super.getSplits(jobConf, numSplits);
	   return SplitDistributor.getDistibution(jobConf, (FileSplit[])splits);
   }
   
   
   @SuppressWarnings ("unchecked")
   @Override
   public RecordReader<K, V> getRecordReader(InputSplit genericSplit, JobConf jobConf, Reporter reporter) throws IOException {

      // This branch never loads the metadata file; SuperReader gets the inner format's class name
      // instead.
      if (SuperReader.isEnabled(jobConf)) {
         SuperReader<K, V> reader = new SuperReader<K, V>(jobConf, (FileSplit) genericSplit, reporter, 
               SuperSequenceInputFormat.class.getName());
         return reader;
      }
      
      // Metadata supplies the column list that the reader uses to turn non-Writable values into
      // delimited fields.
      MetadataInfo meta = MapperUtil.getMetadataFromFile(jobConf);
      EpSequenceFileRecordReader<K, V> sequenceFileRecordReader = new EpSequenceFileRecordReader<K, V>(jobConf, (FileSplit) genericSplit,
            meta, reporter);
      return sequenceFileRecordReader;
   }
}
