package com.ralnoro.access.hadoop.ep.client;

/**
 * Unchecked failure of the EP job setup, metadata or reflection helpers.
 */
public class MapperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MapperException(String message) {
		super(message);
	}

	public MapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
