/*
 * Single-method interface: getConnection turns an Options instance into a Connection.
 */
package com.ralnoro.access.core;

public interface Helper {
	Connection getConnection(Options opts);
}
