/*
 * Declares seven methods, three throwing Exception; getStatement returns this package's own
 * Statement interface, not JDBC's.
 */
package com.ralnoro.access.core;

public interface Connection {
	String getServerVersion();
	
	boolean tableExists(String table);
	
	String getTableListAsString(String included) throws Exception;
	
	String describeTable(String table) throws Exception;
	
	String prepareQuery(String query) throws Exception;

	Statement getStatement();

	void close();
}
