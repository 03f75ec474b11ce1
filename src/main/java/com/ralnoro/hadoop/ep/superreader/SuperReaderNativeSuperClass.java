package com.ralnoro.hadoop.ep.superreader;

import com.ralnoro.hadoop.ep.NativeBuffer;

import java.io.IOException;

import org.apache.hadoop.mapred.Reporter;

/**
 * Base class of an implicit reader that appends its records straight into a native buffer.
 *
 * @param <K>
 * @param <V>
 */
public abstract class SuperReaderNativeSuperClass<K, V> extends SuperReaderSuperClass<K, V> {

	public SuperReaderNativeSuperClass(Reporter frameworkReporter) {
		super(frameworkReporter);
	}

	/**
	 * Appends the next record to the buffer and adds one to its rowArraySize.
	 *
	 * @return false at the end of the split.
	 */
	public abstract boolean next(NativeBuffer nativeBuffer) throws IOException;
}
