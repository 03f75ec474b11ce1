package com.ralnoro.hadoop.ep.proxy;

import java.io.IOException;

/**
 * Receiver of the output records of the Embedded Process.
 */
public interface Client {
	void pullOutputData(OutputRecordSet recordSet, Object collector) throws IOException;
}
