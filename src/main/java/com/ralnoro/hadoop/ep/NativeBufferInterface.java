/*
 * Write methods taking a string, a whole or partial byte array, or one byte.
 */
package com.ralnoro.hadoop.ep;

public interface NativeBufferInterface {

	public void set(String string);
	
	public void set(byte[] bytes);
	
	public void set(byte[] bytes, int start, int len);
	
	public void set(byte value);
	
	public void set(long indx, byte value);
}
