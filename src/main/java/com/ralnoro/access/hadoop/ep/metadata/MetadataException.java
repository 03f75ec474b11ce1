package com.ralnoro.access.hadoop.ep.metadata;

/**
 * Failure to read or parse an HDMD metadata file.
 */
public class MetadataException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetadataException(String message) {
		super(message);
	}

	public MetadataException(String message, Throwable cause) {
		super(message, cause);
	}
}
