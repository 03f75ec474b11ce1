/*
 * Writes a small HDMD file whose field separator and text qualifier are given as decimal ctrl
 * values. It reads the file with getMetadataFromFile, then checks both the decoded characters and
 * the value copied into the Configuration. A second test checks that a new ColumnMetadataInfo
 * starts with an empty value array and packs to zero bytes.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import static org.junit.Assert.assertEquals;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/** HDMD separators given by a ctrl attribute of two digits, as every job reads them, and a new column's value batch. */
public class ControlCharacterTest {

	@Test
	public void twoDigitControlValues() throws Exception {
		File hdmd = new File("target/ctrl.sashdmd");
		Files.write(hdmd.toPath(), "<hdmd><fieldsep ctrl=\"31\"/><textqual ctrl=\"34\"/></hdmd>".getBytes("UTF-8"));
		Configuration conf = new Configuration();
		MetadataInfo meta = UtilityFunctions.getMetadataFromFile(conf, hdmd.getPath());
		// The ctrl value is read as decimal: 31 gives character 0x1F, and 34 gives 0x22, the
		// double quote.
		assertEquals('\u001f', meta.getFieldSeperatorChar());
		assertEquals('"', meta.getTextQualifierChar());
		// The Configuration keeps the attribute text "31", not the decoded character.
		assertEquals("31", conf.get(MetadataConfigParms.INPUT_META_FIELDSEP.getConfigParm()));
	}

	@Test
	public void newColumnHasAnEmptyValueBatch() {
		ColumnMetadataInfo column = new ColumnMetadataInfo();
		assertEquals(0, column.getColumnSetArraySize());
		assertEquals(0, column.calculateColumnDataPackedBytesSize());
	}
}
