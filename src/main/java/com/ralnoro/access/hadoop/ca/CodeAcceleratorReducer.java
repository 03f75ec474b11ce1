/*
 * Runs the reduce side of a job in one of two modes, chosen in configure() by whether a reduce DS2
 * program file is configured. With a program, reduce() pushes each record through a Proxy, which
 * calls pullOutputData back with result rows and a collector object. Without one, reduce()
 * converts each input value straight to output. Both paths end in setValue, which builds the
 * output Writable chosen at configure time, using HCatalog schema and column metadata when an
 * output database name is set. The reporter saved by reduce() is shared with the pull callback and
 * close(), and close() shuts the proxy down.
 */
package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ca.util.ReducerException;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.proxy.Client;
import com.ralnoro.hadoop.ep.proxy.OutputRecordSet;
import com.ralnoro.hadoop.ep.proxy.Proxy;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.IOException;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

/**
 * This Reducer implementation is the bridge between the MapReduce
 * Reduce phase and the EP component.
 * 
 * 
 */
public class CodeAcceleratorReducer implements
		Reducer<CodeAcceleratorKeyWritable, BytesWritable, NullWritable, Writable>, Client {
	private final static Logger logger = Logger.getLogger(CodeAcceleratorReducer.class);
	/**
	 * The log levels are read once per instance, so changing the logger level later does not
	 * change which debug or trace text is built.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();
	private final boolean traceEnabled = logger.isTraceEnabled();
	/**
	 * Shared NullWritable singleton, written as the key of every output record.
	 */
	private final NullWritable key = NullWritable.get();
	/**
	 * True only when REDUCE_CA_FILE is set to a non-empty string; it selects the proxy path in
	 * reduce().
	 */
	private boolean requiresEP;
	/**
	 * Set by each reduce() call and read by pullOutputData and close(), which can run outside
	 * reduce(); it stays null if reduce() never ran.
	 */
	private Reporter reporter;
	/**
	 * isBinary and isSequence come from the input metadata file type and are only set when
	 * requiresEP is true; they go to epCollect with each pushed record.
	 */
	private boolean isBinary;
	private boolean isSequence;
	/**
	 * Loaded only when an HCatalog output database is configured; otherwise it stays null and is
	 * passed to outputType.setValue as null.
	 */
	private HCatSchema schema;
	private ResourceBundle resourceBundle;
	private Proxy proxy;
	private String pushString;
	private String pullString;
	/**
	 * columnCount and columns are filled only on the HCatalog path; columnCount also sizes each
	 * new DefaultHCatRecord, and is 0 otherwise.
	 */
	private int columnCount;
	private ColumnMetadataInfo[] columns;
	/**
	 * delim and textqual are read from the output metadata only when its record format is
	 * delimited or null.
	 */
	private char delim;
	private char textqual;
	private boolean isDelimited;
	private ByteOrder byteOrder;

	private CodeAcceleratorHelper.OutputType outputType;
	/**
	 * Reused Text for DELIMITED and BytesWritable for FIXED. configure() leaves it unset for any
	 * other type, and setValue makes a new DefaultHCatRecord for each HCATRECORD row.
	 */
	private Writable value;

	/**
	 * Implement the org.apache.hadoop.mapred.Reducer method
	 * configure(JobConf) to establish the EP and load
	 * the output metadata.
	 * 
	 * @param conf
	 *            The JobConf instance.
	 */
	public void configure(JobConf conf) {
		// The bundle is loaded first because the status strings below and later error messages all
		// come from it.
		resourceBundle = MapperUtil.getResourceBundle(conf);
		pushString = resourceBundle.getString("ca.reporter.status.push.data.txt");
		pullString = resourceBundle.getString("ca.reporter.status.pull.data.txt");
		StringBuilder msg = (debugEnabled ? new StringBuilder(128) : null);
		
		String ds2File = conf.get(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm());
		// A missing or empty program path means no EP, and reduce() writes its input directly.
		requiresEP = ((ds2File != null && !ds2File.isEmpty()));
		if( debugEnabled ) logger.debug( "EP required: " + requiresEP );

		//
		// Save the users' SPDOutputFormat metadata.
		// Set the IntermediateFormat as the output format
		// for the EP initializing, which will run first.
		//
		String outputHDMD = conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
		// With SPD output, the user's output metadata path is saved under SPD_OUTPUT_METADATA and
		// the EP is given the intermediate HDMD instead. This must happen before createProxy reads
		// outputHDMD.
		if (SPDOutputFormat.isSPDOutputFormat(conf)) {
			conf.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), outputHDMD);
			outputHDMD = SPDOutputFormat.getIntermediateHDMD(conf);
		}
		
		if (requiresEP) {
			if( debugEnabled ) msg.append( "configure(): initializing Proxy: " );
			//
			// Obtain the metadata which was output from the Mapper
			//
			String inputHDMD = CodeAcceleratorHelper.getIntermediateHDMD(conf);
			Path p = null;
			if (inputHDMD != null) {
				p = new Path(inputHDMD);
			}
			try {
				FileSystem fs = FileSystem.get(conf);
				if (p == null || !fs.exists(p)) {
					// Use the users' EP Input Metadata
					inputHDMD = conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
					if( debugEnabled ) msg.append( "\n\tInput HDMD ( from configuration ): " );
				}
				else {
					if( debugEnabled ) msg.append( "\n\tInput HDMD ( intermediate from mapper ): " );
				}
			} catch (IOException e) {
				// A file system failure during configure is rethrown unchecked as
				// ReducerException.
				throw new ReducerException(e);
			}
			
			//
			// Initialize the EP with the column metadata
			//
			MetadataInfo metadata = CodeAcceleratorHelper.getMetadataFromFile(conf, inputHDMD);
			// The file type and record format decide how epCollect treats each pushed record.
			String fileType = metadata.getFileType();
			isSequence = CodeAcceleratorHelper.isSequence(fileType);
			isBinary = CodeAcceleratorHelper.isBinary(fileType, metadata.getRecordFormat());
	
			String ds2FormatFile = conf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
			String keepList = conf.get(CodeAcceleratorParms.REDUCE_KEEP_LIST_FILE.getConfigParm());
	
			if( debugEnabled ) {
				msg.append( "\n\tOutput HDMD: " );
				msg.append( outputHDMD );
				msg.append( "\n\tDS2 Program: " );
				msg.append( ds2File );
				msg.append( "\n\tDS2 Format: " );
				msg.append( ds2FormatFile );
				msg.append( "\n\tDS2 Keep list: " );
				msg.append( keepList );
				msg.append( "\n\tInput FileType: " );
				msg.append( metadata.getFileType() );
				msg.append( "\n\tIsBinary: " );
				msg.append( isBinary );
				msg.append( "\n\tIsSequence: " );
				msg.append( isSequence );
				logger.debug( msg );
			}
	
			// This reducer is passed as the Client, so the proxy delivers its output rows by
			// calling pullOutputData.
			proxy = Proxy.createProxy( this, conf, inputHDMD, outputHDMD, ds2File, ds2FormatFile, keepList );
			if( debugEnabled ) logger.debug( "configure(): Proxy initialized" );
			// The EP output columns are checked against the SPD column types only after the proxy
			// exists, since they come from it.
			if (SPDOutputFormat.isSPDOutputFormat(conf)) {
				MetadataInfo epOutputMetaInfo = proxy.getOutputMetadataInfo();
				SPDOutputFormat.validateSPDColumnTypes(epOutputMetaInfo,resourceBundle);
			}
			
		}

		// HCatalog output is enabled by a non-blank database name; the "" default and trim() make
		// an absent or all-space value mean off.
		String dbName = conf.get(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "").trim();
		if (dbName.length() > 0) {
			// Using HCatalog support
			try {
				schema = HCatWrapperOutputFormat.getSchema(conf);
			} catch (IOException e) {
				throw new CodeAcceleratorException(e);
			}
			// When the EP runs, the columns come from the DS2 program output known to the proxy;
			// otherwise they come from the output HDMD file.
			MetadataInfo outputMetadata = null;
			if( proxy != null ) 
				outputMetadata = proxy.getOutputMetadataInfo();
			else 
				outputMetadata = CodeAcceleratorHelper.getMetadataFromFile( conf, outputHDMD );
			columns = outputMetadata.getColumns();
			columnCount = columns.length;

			// The schema and the metadata must agree in column count. For example, a 5-field
			// schema against 4 columns throws a message that carries both numbers.
			if (schema.size() != columnCount) {
				throw new CodeAcceleratorException( MessageFormat.format(
					resourceBundle.getString("ca.hcat.schema.mismatch"), schema.size(), columnCount ));
			}
			// A null record format counts as delimited, so only an explicit non-DELIMITED format
			// takes the fixed-layout path.
			if (outputMetadata.getRecordFormat() == null || RecordFormat.DELIMITED.toString().equalsIgnoreCase(outputMetadata.getRecordFormat())) {
				delim = outputMetadata.getFieldSeperatorChar();
				textqual = outputMetadata.getTextQualifierChar();
				isDelimited = true;
			} else {
				isDelimited = false;
			}
			byteOrder = CodeAcceleratorHelper.getByteOrder(conf);
		}

		outputType = CodeAcceleratorHelper.getReduceOutputType(conf);
		if (debugEnabled) {
			logger.debug("Using " + outputType + " as output type.");
		}

		switch (outputType) {
			case DELIMITED:
				value = new Text();
				break;
			case FIXED:
				value = new BytesWritable();
				break;
		}

	}

	/**
	 * Closing the proxy can still deliver rows through pullOutputData, so the closing status is
	 * set first. When no reduce() ran, the reporter is null and both status updates are skipped.
	 */
	public void close() throws IOException {
		if (proxy != null) {
			if (reporter != null) {
				reporter.progress();
				reporter.setStatus(resourceBundle.getString("ca.reporter.status.close.txt"));
			}
			proxy.close();
		}
		if (reporter != null) {
			reporter.setStatus(resourceBundle.getString("ca.reporter.status.complete.txt"));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.hadoop.ep.proxy.Client#pullOutputData(com.ralnoro.hadoop.ep.
	 * proxy.OutputRecordSet, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void pullOutputData(OutputRecordSet recordSet, Object objCollector) throws IOException {
		// The object passed in is the collector given to epCollect with a pushed record, or null
		// when none was pushed.
		OutputCollector<NullWritable, Writable> collector = (OutputCollector<NullWritable, Writable>) objCollector;

		// reporter is assigned in reduce(); output that comes at close before any reduce() call
		// is reported to Reporter.NULL.
		if (reporter == null) reporter = Reporter.NULL;
		if (collector == null) {
			// No reduce() call pushed a record, so no collector came with these rows.
			logger.warn("pullOutputData(): no output collector; " + recordSet.getSize() + " records dropped.");
			return;
		}
		reporter.setStatus(pullString);
		if (debugEnabled)
			logger.debug("pullOutputData(): pulled " + recordSet.getSize() + " records.");

		// Each pulled row is counted when counters are on, converted, collected, and followed by a
		// progress call so long pulls do not time the task out.
		while (recordSet.next()) {
			byte[] record = recordSet.getRecord();

			if (CodeAcceleratorHelper.RecordCounters.isCounterEnabled()) {
				reporter.incrCounter(CodeAcceleratorHelper.RecordCounters.REDUCE_RECORDS_PULLED_FROM_EP, 1);
			}
			if (traceEnabled) {
				logger.trace("-- Pull result: " + Arrays.toString(record));
				logger.trace("-- Pull string: " + new String(record));
			}
			setValue(collector, record, reporter);

			reporter.progress();
		}
	}

	/**
	 * Implement the reduce method: push the input to the EP when
	 * a reduce DS2 program is configured, otherwise write it out directly.
	 * 
	 * @param inKey
	 *            Empty key 
	 * @param iterator
	 *            Iterator of records
	 * @param collector
	 *            Output from CA processing
	 * @param reporter
	 *            Reporter instance
	 * 
	 * @throws IOException
	 */
	@Override
	public void reduce(CodeAcceleratorKeyWritable inKey, Iterator<BytesWritable> iterator,
			OutputCollector<NullWritable, Writable> collector, Reporter reporter) throws IOException {

		// The reporter is saved before any push, because pullOutputData can be called during
		// epReduce and reads this field.
		this.reporter = reporter;
		try {
			if( requiresEP ) {
				epReduce(iterator, collector);
			}
			else {
				// Without an EP, each value is converted and collected one to one, in iterator
				// order.
				while( iterator.hasNext() ) {
					reporter.progress();
					BytesWritable inValue = iterator.next();
					// The iterator hands out the same BytesWritable instance on each next(), so
					// the record's bytes are taken from it before it changes.
					byte[] record = CodeAcceleratorHelper.copyBytes(inValue);
					setValue( collector, record, reporter);
				}
			}
		} catch (IOException ioe) {
			// IOException and RuntimeException are logged and rethrown unchanged; any other
			// checked exception is wrapped in CodeAcceleratorException.
			logger.error(ioe);
			throw ioe;
		} catch (RuntimeException re) {
			logger.error(re);
			throw re;
		} catch (Exception e) {
			logger.error(e);
			throw new CodeAcceleratorException(e);
		}
	}

	/**
	 * Convert a record to the output type and collect it.
	 * 
	 * @param collector
	 * @param record
	 * @param reporter
	 * @throws IOException 
	 */
	public void setValue(OutputCollector<NullWritable, Writable> collector, byte[] record, Reporter reporter) 
					throws IOException {
		if (outputType.equals(CodeAcceleratorHelper.OutputType.HCATRECORD)) {
			// This new object is needed because the Writable will be placed
			// into a
			// collection and re-used so we don't want to overwrite any
			// previous data in the collection.
			value = new DefaultHCatRecord(columnCount);
		}
		// The raw record is parsed into value using the column, schema, delimiter and byte-order
		// state from configure(); for non-HCatalog output, columns and schema are null and
		// columnCount is 0.
		outputType.setValue(value, record, columnCount, isDelimited, delim, textqual, columns, schema, byteOrder, resourceBundle, reporter);
		collector.collect(key, value);
	}
	
	//
	// Push the data directly to the EP.
	//
	private void epReduce(Iterator<BytesWritable> iterator, OutputCollector<NullWritable, Writable> collector) 
			throws IOException {
		try {
			reporter.setStatus(pushString);
			// The loop also stops once the proxy reports it has stopped, and any values still in
			// the iterator are not pushed.
			while (iterator.hasNext() && !proxy.isStopped()) {
				reporter.progress();
				BytesWritable inValue = iterator.next();
				byte[] valueArray = CodeAcceleratorHelper.copyBytes(inValue);
				// Each push is counted under REDUCE_RECORDS_PUSHED_TO_EP, and the collector
				// travels with the record so pullOutputData has somewhere to write.
				CodeAcceleratorHelper.epCollect( reporter, isBinary, isSequence, CodeAcceleratorHelper.RecordCounters.REDUCE_RECORDS_PUSHED_TO_EP,
						proxy, valueArray, collector );
			}
		} catch (Exception ex) {
			// Every failure here, IOException included, is logged and wrapped in
			// CodeAcceleratorException.
			logger.error(ex);
			throw new CodeAcceleratorException(ex);
		}
	}

}
