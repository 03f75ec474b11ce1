/*
 * Declares a result source that streams a select statement's rows into a BufferedOutputStream
 * opened by filename, then closes the pipe and the source.
 */
package com.ralnoro.access.core;

import java.io.BufferedOutputStream;

public interface ResultSet {
	BufferedOutputStream openPipe(String queryPipeFilename) throws Exception;

	void fetchAll(String selectStatement, BufferedOutputStream mainWriter) throws Exception;

	void closePipe(BufferedOutputStream writer) throws Exception;

	void close() throws Exception;
}
