/*
 * Declares three methods; only executeQuery throws, returning a ResultSet for the query.
 */
package com.ralnoro.access.core;

public interface Statement {
	ResultSet executeQuery(String query) throws Exception;

	boolean getMoreResults();

	void close();
}
