package com.ralnoro.access.hadoop.ca.input.hcat;

import com.ralnoro.access.hadoop.ca.hcat.ContextFactory;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperUtil;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;
import org.apache.log4j.Logger;

/**
 * This class implements the mapred InputFormat interface defined in Hadoop in order to provide
 * access to Hive tables via HCatalog.  
 *
 */
public class HCatWrapperInputFormat implements InputFormat<LongWritable, HCatRecord>, JobConfigurable {

	/**
	 * Static, so every instance in the JVM shares one HCatInputFormat. configure replaces it with
	 * the one setInput returns, and getSplits, getRecordReader and setProperties then use
	 * whichever was assigned last.
	 */
	static private HCatInputFormat inner = new HCatInputFormat();
	static private final Logger logger = Logger.getLogger(HCatWrapperInputFormat.class);
	/**
	 * Read once per instance at construction, so a log level changed afterwards is not seen by
	 * this flag.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();
	
	@Override
	public RecordReader<LongWritable, HCatRecord> getRecordReader(
			InputSplit mapredSplit, JobConf conf, Reporter reporter) throws IOException {
		
		// Unwrap the mapreduce split held by the mapred split
		org.apache.hadoop.mapreduce.InputSplit split = ((HCatWrapperInputSplit)mapredSplit).getInnerSplit();
        
        TaskAttemptContext taskContext = ContextFactory.newTaskAttemptContext(conf);
        
        try {
			// Interrupts from the mapreduce API are rethrown as CodeAcceleratorException, because
			// this mapred method may only declare IOException.
			org.apache.hadoop.mapreduce.RecordReader<WritableComparable, HCatRecord> recordReader =  inner.createRecordReader(split, taskContext);

			return new HCatWrapperRecordReader(recordReader, split, conf, reporter, taskContext);
		} catch (InterruptedException e) {
			throw new CodeAcceleratorException(e);
		}
	}
	
	@Override
	public InputSplit[] getSplits(JobConf conf, int numSplits)
			throws IOException {
		
		// Augment the configuration before building the job context so that split computation sees
		// the added settings.
		EpConfiguration.augment(conf);
		
        try {
	        JobContext jobContext = ContextFactory.newJobContext(conf, null, null);
 			List<org.apache.hadoop.mapreduce.InputSplit> mapreduceSplits = inner.getSplits(jobContext);
 			
 			int splitCount = mapreduceSplits.size();
 			HCatWrapperInputSplit[] mapredSplits = new HCatWrapperInputSplit[splitCount];
			
 			// Each split must be an HCatSplit or the cast throws ClassCastException. Order is
 			// kept, and an empty list yields an empty array.
 			for ( int i = 0; i < splitCount; i++ ) {
 				mapredSplits[i] = new HCatWrapperInputSplit((HCatSplit)mapreduceSplits.get(i));
 			}
 			return mapredSplits;
 		} catch (InterruptedException e) {
 			throw new CodeAcceleratorException(e);
 		}
	}
	
	
	/**
	 * Configures the inner HCatInputFormat for the table named in the job configuration.
	 */
	@Override
	public void configure(JobConf conf) {
		
		// Check whether we've already configured HCatInputFormat
		boolean hasMetadata = conf.getBoolean(CodeAcceleratorParms.HCAT_INPUT_CONFIGURED.getConfigParm(), false); 

		// The flag is set only after every step below succeeds, so a failed attempt leaves it
		// false and the next call starts over.
		if ( !hasMetadata ) {
			
			String dbName = null;
			String tableName = null;
			
			boolean isHDMDProvided=false;
			// A blank or unset location skips the filesystem check and falls back to the names in
			// the job configuration.
			String metadataLocation=conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), "").trim();
			if (!metadataLocation.isEmpty()) {
				try {
					FileSystem fs = FileSystem.get(conf);
					isHDMDProvided=fs.exists(new Path(metadataLocation));
				} catch (IOException e) {
					throw new CodeAcceleratorException(e);
				}
			}
			
			// Names from the metadata file take precedence over any already in the configuration
			// and are written back to it.
			if (isHDMDProvided) {
				//We can easily unmarshal MetadataInfo and get the db and table name
		        MetadataInfo inputMetadata = MapperUtil.getMetadataFromFile(conf);
		        dbName = inputMetadata.getSchemaName();
		        tableName =  inputMetadata.getTableName();
				conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), dbName);
				conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), tableName);
			}
			else {
				// The database name is not trimmed and may be null. Only the table name is
				// required.
				dbName = conf.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm());
				tableName = conf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim();
			}
			
			if ( tableName == null || tableName.length() == 0 ) {
				throw new IllegalArgumentException(CodeAcceleratorParms.HCAT_TABLE.getConfigParm());
			}
			
			logger.info("Using HCatalog to read data from " + dbName + "." + tableName);
			logger.info("Configuring HCatalog.");

			try {
				// Build a HiveConf from the job configuration
				HiveConf hiveConf = HCatWrapperUtil.buildHiveConf(conf);
				
				// Store a copy of the properties so that we can compare after we set the input/output format
				Properties oldProperties = hiveConf.getAllProperties();
				
				// This sets the correct properties into the hiveConf
				inner = HCatInputFormat.setInput(hiveConf, dbName, tableName);
				
				// Apply the optional filter from the job configuration
				String filter = conf.get(CodeAcceleratorParms.HCAT_FILTER.getConfigParm(), "").trim();
				if ( filter.length() > 0 ) {
					inner.setFilter(filter);
				}
				
				// Check for any changes in the hiveConf that have yet to be pulled into the jobConf
				HCatWrapperUtil.copyChangedProperties(conf, oldProperties, hiveConf.getAllProperties());
				//If we haven't gotten the HDMD file yet, get it, if possible
				if (!isHDMDProvided) {
					// Only done when no metadata file existed at the configured location.
					HCatWrapperUtil.generateHDMD(conf, dbName, tableName);
				}
				if(debugEnabled) {
					logger.debug("Metadata for this input can be found at " + conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm()));
				}
				conf.setBoolean(CodeAcceleratorParms.HCAT_INPUT_CONFIGURED.getConfigParm(), true);
			} catch (IOException e) {
				throw new CodeAcceleratorException(e);
			} catch (JAXBException e) {
				throw new CodeAcceleratorException(e);
			}
		}
	}
	
	/**
	 * Before configure runs this reaches the initially created format; afterwards it reaches the
	 * one setInput returned.
	 */
	public void setProperties(Properties properties) throws IOException {
		inner.setProperties(properties);
	}
}
