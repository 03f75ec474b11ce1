package com.ralnoro.hadoop.ep.outputformat;

import org.apache.hadoop.mapred.lib.NullOutputFormat;

/**
 * Output format of EP jobs, whose writers create the output files themselves: writes nothing.
 */
public class DummyOutputFormat<K, V> extends NullOutputFormat<K, V> {
}
