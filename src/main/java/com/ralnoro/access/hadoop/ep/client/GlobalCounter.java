package com.ralnoro.access.hadoop.ep.client;

/**
 * Job counters of the Embedded Process, in the order of the EP context file.
 */
public enum GlobalCounter {
	SPLITS, INPUT_RECORDS, INPUT_BYTES, TRANSCODE_ERRORS, TRUNCATIONS, OUTPUT_RECORDS, OUTPUT_BYTES
}
