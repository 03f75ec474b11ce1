/*
 * EP delegate for HDMD text and binary record readers. It reuses HDMDDelegate's static byte
 * extraction and repeats its key logic, so records reach the EP as the same bytes and with the
 * same keys that the non-EP path would produce.
 */
package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.util.ResourceBundle;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;

/**
 * Extends the BaseEPDelegate to provide services 
 * needed to accelerate a TextFileMapper RecordReader
 * 	- HDMDBinaryTextFileRecordReader
 * 	- HDMDTextFileRecordReader
 * 
 * 
 * @param <K> Output Key type class
 */

public class EPHDMDDelegate<K extends WritableComparable<?>> extends BaseEPDelegate<K> {

    public EPHDMDDelegate(JobConf conf, ResourceBundle resourceBundle, MetadataInfo metadata, 
    		boolean hasReducer, K key) { 
        super( conf, resourceBundle, metadata, hasReducer, key);
    }

	@Override
	public byte[] getBytes( Writable inValue ) {
		// Shares the static helper so that the EP and non-EP paths copy the bytes of a value the
		// same way.
		return HDMDDelegate.getBytes( inValue, resourceBundle );
	}
	

	@Override
	public byte[] computeKey( CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue ) {
		
		// A BytesWritable key is built from a copy of its bytes. A Text value is parsed as XML or
		// as a delimited line, depending on the inherited isXML flag. Any other type leaves the
		// key untouched, but its bytes are still returned.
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

		// The returned bytes are the record body that goes with the key just filled in.
		return getBytes( inValue );
	}

}
