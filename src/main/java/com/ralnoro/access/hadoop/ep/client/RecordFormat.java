package com.ralnoro.access.hadoop.ep.client;

/**
 * Record formats of an HDMD file (the recfm element).
 */
public enum RecordFormat {
	DELIMITED, FIXED, CLF, ELF, XML, JSON, WEBLOG, VARBIN
}
