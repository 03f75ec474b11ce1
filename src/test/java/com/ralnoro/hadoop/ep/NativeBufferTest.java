package com.ralnoro.hadoop.ep;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NativeBufferTest {

	@Test
	public void mainGrowsTheBufferAndKeepsItsBytes() {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			NativeBuffer.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(b.toString(), b.toString().endsWith("Original Checksum = 99640\nCurrent  Checksum = 99640\n"));
	}
}
