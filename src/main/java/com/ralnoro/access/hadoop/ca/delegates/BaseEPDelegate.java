/*
 * Shared EP handling for mapper delegates. Subclasses turn an input value into bytes through
 * getBytes, map() pushes those bytes through a Proxy, and the Proxy calls pullOutputData back with
 * result rows to collect. One of the initializeProxy overloads must run before map(),
 * isProxyStopped() or close(), since each of them uses the proxy. When a reducer follows, each
 * output row also rebuilds the shared key from its bytes; otherwise the key is written as it is.
 * The reporter from the first map() call is kept for the pull callback and close().
 */
package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.hadoop.ep.proxy.Client;
import com.ralnoro.hadoop.ep.proxy.OutputRecordSet;
import com.ralnoro.hadoop.ep.proxy.Proxy;

import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * This class encapsulates the common features of the TextFileMapper implementations.
 * 	- EPHDMDDelegate
 * 	- EPHCatDelegate
 * 
 * 
 * @param <K> Output Key type class
 */
public abstract class BaseEPDelegate<K extends WritableComparable<?>> extends CodeAcceleratorDelegate<K> implements Client {
    private final static Logger logger = Logger.getLogger(BaseEPDelegate.class);
    private final boolean debugEnabled = logger.isDebugEnabled();
    private final boolean traceEnabled = logger.isTraceEnabled();
    /**
     * The status texts are looked up once in the constructor rather than on every record.
     */
    private final String pushString;
    private final String pullString;
	/**
	 * Null until initializeProxy runs.
	 */
	private Proxy proxy;
	private Reporter reporter;
	/**
	 * Kept here for pullOutputData, where it decides whether the key is rebuilt from each output
	 * row.
	 */
	private boolean hasReducer;

    public BaseEPDelegate(JobConf conf, ResourceBundle resourceBundle, MetadataInfo metadata, 
    		boolean hasReducer, K key) { 
        super( metadata, conf, resourceBundle, hasReducer, key);
        pushString = resourceBundle.getString("ca.reporter.status.push.data.txt");
        pullString = resourceBundle.getString("ca.reporter.status.pull.data.txt");
        this.hasReducer = hasReducer;
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public void map(WritableComparable<?> inKey, Writable inValue, OutputCollector<WritableComparable<?>, Writable> collector, Reporter rptr) 
			throws IOException {
		// The first map() call supplies the reporter. pullOutputData and close() use it later; a
		// pull before any map() call reports to Reporter.NULL.
		if( reporter == null )
			reporter = rptr;
	
		reporter.setStatus( pushString );
		
		// The subclass decides how the value becomes bytes, for example HCatRecord fields joined
		// by a delimiter.
		byte[] valueArray = getBytes( inValue );
		

		// The push is counted under MAP_RECORDS_PUSHED_TO_EP, and the collector goes with the
		// record so pullOutputData can write the results.
		CodeAcceleratorHelper.epCollect( reporter, isBinary, isSequence, CodeAcceleratorHelper.RecordCounters.MAP_RECORDS_PUSHED_TO_EP,
			proxy, valueArray, collector );
	}

	/**
	 * This overload takes the DS2 program as bytes rather than a file path. With debug logging on,
	 * the bytes are also turned into a String in the default charset, so they must not be null.
	 */
	public void initializeProxy( JobConf conf, String inputHDMD, 
			String outputHDMD, byte[] conversionDS2Pgm) {
		String ds2FormatFile = conf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
		String keepListFile = conf.get(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm());

		if( debugEnabled ) {
			StringBuilder msg = new StringBuilder(256);
			msg.append("conf(): initializing EP Proxy with : \n\tInput HDMD: ");
			msg.append(inputHDMD);
			msg.append("\n\tOutputHDMD:");
			msg.append(outputHDMD);
			msg.append("\n\tDS2 Program: ");
			msg.append(new String(conversionDS2Pgm));
			msg.append("\n\tDS2 Keep List: ");
			msg.append(keepListFile);
			msg.append("\n\tDS2 Format: ");
			msg.append(ds2FormatFile);
			logger.debug( msg );
		}
				
		// This delegate is passed as the Client, so output rows come back through pullOutputData.
		proxy = Proxy.createProxy( this, conf, inputHDMD, outputHDMD, conversionDS2Pgm, ds2FormatFile, keepListFile );

	}

	/**
	 * This overload takes a DS2 program file path; apart from that it matches the byte-array
	 * overload.
	 */
	public void initializeProxy( JobConf conf, String inputHDMD, 
			String outputHDMD, String mapDS2File) {
		String ds2FormatFile = conf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
		String keepListFile = conf.get(CodeAcceleratorParms.MAP_KEEP_LIST_FILE.getConfigParm());

		if( debugEnabled ) {
			StringBuilder msg = new StringBuilder(256);
			msg.append("conf(): initializing EP Proxy with : \n\tInput HDMD: ");
			msg.append(inputHDMD);
			msg.append("\n\tOutputHDMD:");
			msg.append(outputHDMD);
			msg.append("\n\tDS2 Program: ");
			msg.append(mapDS2File);
			msg.append("\n\tDS2 Keep List: ");
			msg.append(keepListFile);
			msg.append("\n\tDS2 Format: ");
			msg.append(ds2FormatFile);
			logger.debug( msg );
		}
				
		proxy = Proxy.createProxy( this, conf, inputHDMD, outputHDMD, mapDS2File, ds2FormatFile, keepListFile );

	}

	
	@Override
	public MetadataInfo getOutputMetadataInfo( JobConf conf) {
		// Returns null before initializeProxy has run.
		if( proxy != null )
			return proxy.getOutputMetadataInfo();
		else
			return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.hadoop.ep.proxy.Client#pullOutputData(com.ralnoro.hadoop.ep.proxy.OutputRecordSet, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void pullOutputData(OutputRecordSet recordSet, Object objCollector) throws IOException {
		OutputCollector<WritableComparable<?>, Writable> collector = 
			(OutputCollector<WritableComparable<?>, Writable>)objCollector;
		// A pull before any map() call has no reporter, so status and counters go to
		// Reporter.NULL.
		if( reporter == null ) reporter = Reporter.NULL;
		if( collector == null ) {
			// No map() call pushed a record, so no collector came with these rows.
			logger.warn( "pullOutputData(): no output collector; " + recordSet.getSize() + " records dropped." );
			return;
		}
		reporter.setStatus(pullString);
		
		if( debugEnabled ) logger.debug( "pullOutputData(): pulled " + recordSet.getSize() + " records." );
    	while(recordSet.next()) {
    		reporter.progress();
    		byte[] record = recordSet.getRecord();
    		if( CodeAcceleratorHelper.RecordCounters.isCounterEnabled()) {
    			reporter.incrCounter(CodeAcceleratorHelper.RecordCounters.MAP_RECORDS_PULLED_FROM_EP, 1);
    		}
    		if( traceEnabled ) {
    			logger.trace("pullOutputData(): Pulling (string): " + new String(record));
    			logger.trace("pullOutputData(): Pulling (bytes) : " + Arrays.toString(record));
    		}
    		// With a reducer, the inherited key must be a CodeAcceleratorKeyWritable. That same
    		// object is refilled from each row's bytes and collected again, so the key always
    		// matches the current row.
    		if( hasReducer) { 
    			CodeAcceleratorKeyWritable caKey = (CodeAcceleratorKeyWritable)key;
    			keyInfo.buildKeyFromBytes(caKey, record);
        		if( traceEnabled ) {
    	    		logger.trace("Key(bytes): " + Arrays.toString(caKey.getBytes()));
        			logger.trace( "Value: " + Arrays.toString( record ) );
        			logger.trace("Value(String): " + new String(record));
        		}
    		}
    		else {
    			if( traceEnabled)
    				logger.trace( "Key is null" );
    		}
    		
			// The inherited setValue fills the shared value from the row before it is collected.
			setValue(record, reporter);

    		collector.collect(key, value);
    		if( traceEnabled) {
    			logger.trace( "Value: " + Arrays.toString( record ) );
    			logger.trace("Value(String): " + new String(record));
    		}

    	}
	}
	
	@Override
	public boolean isProxyStopped() {
		// Throws if called before initializeProxy, because proxy is still null.
		return proxy.isStopped();
	}

	@Override
	public void close() throws IOException {
		if( reporter != null ) {
			reporter.setStatus(resourceBundle.getString("ca.reporter.status.close.txt"));
		}
		// Closing the proxy can still call pullOutputData, which then uses the saved reporter.
		proxy.close();
	}
	
}
