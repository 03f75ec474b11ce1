package com.ralnoro.access.salesforce;

/**
 * An error raised by the Salesforce data-access library and reported to its native caller.
 */
public class SFException extends Exception {

	private static final long serialVersionUID = 1L;

	public SFException(String message) {
		super(message);
	}

	public SFException(Throwable cause) {
		super(cause);
	}

	public SFException(String message, Throwable cause) {
		super(message, cause);
	}
}
