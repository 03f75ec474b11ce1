package com.ralnoro.access.hadoop.ep.utils;

import java.nio.charset.Charset;

/**
 * Maps Java character set names to the native encoding numbers (CEI) of the HDMD files and back.
 * 26 and 27 are the four-byte wide encodings.
 */
public class CharSetUtil {

	private static final int[] CEI = { 20, 26, 27 };
	private static final String[] JAVA_CHARSET = { "UTF-8", "UTF-32LE", "UTF-32BE" };

	/**
	 * Returns the CEI of a Java character set name, or 0 when it has none.
	 */
	public static int getNativeEncoding(String javaCharset) {
		String name = javaCharset;
		try {
			name = Charset.forName(javaCharset).name();
		} catch (Exception e) {
			// an unknown name is compared as given
		}
		for (int i = 0; i < JAVA_CHARSET.length; i++) {
			if (JAVA_CHARSET[i].equalsIgnoreCase(name)) {
				return CEI[i];
			}
		}
		return 0;
	}

	/**
	 * Returns the Java character set name of a CEI, or the JVM default one when it is unknown.
	 */
	public static String getJavaCharacterSet(int cei) {
		for (int i = 0; i < CEI.length; i++) {
			if (CEI[i] == cei) {
				return JAVA_CHARSET[i];
			}
		}
		return Charset.defaultCharset().name();
	}
}
