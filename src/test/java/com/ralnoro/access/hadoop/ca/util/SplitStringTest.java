package com.ralnoro.access.hadoop.ca.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** How the code accelerator cuts a delimited record into the columns of an HCatalog row. */
public class SplitStringTest {

	@Test
	public void lineEndAfterMultibyteTextAndDoubledQualifiers() {
		// more bytes than chars before the CR LF: the line end is still cut off
		assertArrayEquals(new String[] { "\u00e9t\u00e9", "12" }, CodeAcceleratorHelper.splitString("\u00e9t\u00e9,12\r\n", ',', '"', 2));
		// a doubled qualifier in a quoted column stands for one, in the middle and in the last column
		assertArrayEquals(new String[] { "say \"hi\"", "a\"b" }, CodeAcceleratorHelper.splitString("\"say \"\"hi\"\"\",\"a\"\"b\"\n", ',', '"', 2));
	}
}
