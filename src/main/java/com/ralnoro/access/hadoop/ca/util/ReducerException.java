package com.ralnoro.access.hadoop.ca.util;

/**
 * Unchecked failure of the code accelerator's reduce side.
 */
public class ReducerException extends CodeAcceleratorException {
	private static final long serialVersionUID = 1L;

	public ReducerException(Throwable cause) {
		super(cause);
	}
}
