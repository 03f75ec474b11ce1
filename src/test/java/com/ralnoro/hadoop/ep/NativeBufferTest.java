/*
 * Checks NativeBuffer in two ways: its main must print the same checksum before and after the
 * buffer grows, and a single byte set after an array that grew the buffer must land inside it.
 */
package com.ralnoro.hadoop.ep;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ralnoro.access.hadoop.ep.utils.Stdout;

public class NativeBufferTest {

	@Test
	public void mainGrowsTheBufferAndKeepsItsBytes() throws Exception {
		String out = Stdout.of(() -> NativeBuffer.main(new String[0]));
		assertTrue(out, out.endsWith("Original Checksum = 99640\nCurrent  Checksum = 99640\n"));
	}

	@Test
	public void aByteAfterAnArrayThatGrewTheBufferIsWithinIt() {
		NativeBuffer buffer = NativeBuffer.allocateNative(1, 10);
		buffer.set(new byte[5000]);
		buffer.set((byte) 'x');
		assertTrue(buffer.getLength() + " / " + buffer.getCapacity(), buffer.getLength() <= buffer.getCapacity());
		// The 5000 zero bytes fill indices 0 to 4999, so the single byte set next is read back at
		// 5000.
		assertEquals('x', buffer.get(5000));
		buffer.free();
	}
}
