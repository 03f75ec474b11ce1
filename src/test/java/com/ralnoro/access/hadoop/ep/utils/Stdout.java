package com.ralnoro.access.hadoop.ep.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What a piece of code prints on System.out while it runs. */
public class Stdout {

	public interface Code {
		void run() throws Exception;
	}

	public static String of(Code code) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}
}
