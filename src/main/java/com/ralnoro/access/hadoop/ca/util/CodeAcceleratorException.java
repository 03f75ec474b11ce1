package com.ralnoro.access.hadoop.ca.util;

/**
 * Unchecked failure of a code accelerator component, so that it can leave configure and the other
 * framework methods that declare no checked exception.
 */
public class CodeAcceleratorException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CodeAcceleratorException(String message) {
		super(message);
	}

	public CodeAcceleratorException(String message, Throwable cause) {
		super(message, cause);
	}

	public CodeAcceleratorException(Throwable cause) {
		super(cause);
	}
}
