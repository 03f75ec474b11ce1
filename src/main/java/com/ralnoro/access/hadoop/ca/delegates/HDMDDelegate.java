/*
 * Non-EP delegate for HDMD record readers. Each input value goes on as a copy of its raw bytes,
 * and when a key is needed it is built from those bytes or parsed from the text. The static
 * getBytes is also used by EPHDMDDelegate, so both delegates extract bytes the same way.
 */
package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.util.ResourceBundle;

import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;

/**
 * Extends the CodeAcceleratorDelegate to provide services 
 * needed to accelerate a TextFileMapper RecordReader
 * 	- HDMDBinaryTextFileRecordReader
 * 	- HDMDTextFileRecordReader
 * 
 * 
 * @param <K> Output Key type class
 */
public class HDMDDelegate<K extends WritableComparable<?>> extends CodeAcceleratorDelegate<K> { 
    public HDMDDelegate(JobConf conf, MetadataInfo metadata, ResourceBundle resourceBundle, 
    		boolean hasReducer, K key) { 
        super( metadata, conf, resourceBundle, hasReducer, key);
    }
	
	@Override
	public byte[] getBytes( Writable inValue ) {
		return getBytes( inValue, resourceBundle );
	}

	/**
	 * The value must be a BinaryComparable, which Text and BytesWritable both are; any other
	 * Writable fails the cast.
	 */
	public static byte[] getBytes( Writable inValue, ResourceBundle resourceBundle ) {
		return CodeAcceleratorHelper.copyBytes( (BinaryComparable)inValue );
	}

	@Override
	public byte[] computeKey( CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue ) {
		
		// BytesWritable values build the key from copied bytes. Text is parsed as XML when isXML
		// is set and as a delimited line otherwise. Other types leave the key as it was.
		if (inValue instanceof BytesWritable) {
			keyInfo.buildKeyFromBytes( key, CodeAcceleratorHelper.copyBytes( (BytesWritable) inValue ));
		} else if( inValue instanceof Text) {
			if( isXML ) {
				keyInfo.computeKeyFromXML(key, inValue.toString());
			}
			else {
				keyInfo.computeKeyFromDelimitedString(key, inValue.toString());
			}
		}

		// The bytes are taken after the key is built and returned as the record body.
		return getBytes( inValue );
	}
}
