/*
 * Lets HCatalog input go through the EP by turning each HCatRecord into delimited bytes, using the
 * field separator from the input metadata, before BaseEPDelegate pushes them. Keys for a following
 * reducer are computed directly from the HCatRecord fields rather than from the joined bytes.
 */
package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperRecordReader;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.util.ResourceBundle;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * This is the EP implementation for HCatalog input, whose
 * values arrive as HCatRecord and are converted to delimited
 * bytes before being pushed to the EP.
 * 
 * 
 */
public class EPHCatDelegate<K extends WritableComparable<?>> extends BaseEPDelegate<K> {
	private final static Logger logger = Logger.getLogger(EPHCatDelegate.class);
	private final boolean debugEnabled = logger.isDebugEnabled();
	/**
	 * The field separator from the input metadata; it is used to join each record's fields into
	 * one byte line.
	 */
	private final char delimiter;
	
    public EPHCatDelegate(JobConf conf, ResourceBundle resourceBundle, MetadataInfo metadata, 
    		boolean hasReducer, K key) { 
        super( conf, resourceBundle, metadata, hasReducer, key);
        delimiter = metadata.getFieldSeperatorChar();
        if( debugEnabled )
        	logger.debug("Delimiter: " + delimiter);
    }

    @Override
    public byte[] getBytes( Writable inValue ) {
		try {
			// Any value that is not an HCatRecord fails the cast; an HCatException from reading
			// the fields is rethrown unchecked as CodeAcceleratorException.
			return HCatWrapperRecordReader.getBytes((HCatRecord)inValue, delimiter);
		} catch (HCatException e) {
			throw new CodeAcceleratorException(e);
		}
    }

    @Override
    public byte[] computeKey( CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue ) {
        // The key is taken from the record's fields, not from the bytes that getBytes produces.
        return keyInfo.computeKeyFromHCatRecord(key, (HCatRecord)inValue);
    }	
	
}
