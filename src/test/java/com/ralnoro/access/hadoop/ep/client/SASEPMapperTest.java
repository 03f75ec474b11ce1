/*
 * Runs SASEPMapper through ToolRunner with command-line options and checks three outcomes. A full
 * run returns 0 and writes the expected rows. A false force-overwrite flag leaves an existing
 * output folder in place, so the job fails with FileAlreadyExistsException. Leaving out the input
 * option raises an IOException with a fixed message. The tests share the example input, metadata,
 * DS2 program and config files under examples/runep, and they write only under target.
 */
package com.ralnoro.access.hadoop.ep.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileAlreadyExistsException;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

/** The SASEPMapper Tool submitting its map-only job to the local job runner, on the SuperReader path (EP config 94.2.0). */
public class SASEPMapperTest {

	@Test
	public void submitsTheMapOnlyJobAndReturnsZero() throws Exception {
		// Each option name is followed by its value, except -sas.ep.debug, which is followed
		// directly by the next option and so is passed as a flag.
		assertEquals(0, ToolRunner.run(new Configuration(), new SASEPMapper(), new String[] { "-sas.ep.input", "examples/runep/input",
				"-sas.ep.output", "target/sasepmapper", "-sas.ep.input.metadata", "examples/runep/input.sashdmd",
				"-sas.ep.output.metadata", "target/sasepmapper.sashdmd", "-sas.ep.ds.file", "examples/runep/program.ds2",
				"-sas.ep.config.file", "examples/runep/superreader/sasep-site.xml", "-sas.ep.force.overwrite", "yes",
				"-sas.ep.debug", "-sas.ep.retries", "1" }));
		// Only files whose names start with sasdata-localhost- are collected; any other file in
		// the output folder is ignored.
		List<String> rows = new ArrayList<String>();
		for (File f : new File("target/sasepmapper").listFiles())
			if (f.getName().startsWith("sasdata-localhost-"))
				rows.addAll(Files.readAllLines(f.toPath()));
		// listFiles promises no order and the rows may come from several files, so sorting makes
		// the comparison independent of both.
		Collections.sort(rows);
		assertEquals("[1,alice,2.5, 2,bob,3.0, 3,carol,4.25]", rows.toString());
	}

	/** -sas.ep.force.overwrite false keeps an existing output folder; the job then refuses it. */
	@Test
	public void falseForceOverwriteKeepsTheOutputFolder() throws Exception {
		// An earlier file is placed in the output folder first, so afterwards the test can tell
		// whether the folder was cleared.
		File kept = new File("target/sasepmapper-kept/earlier.dlv");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "1,earlier\n".getBytes());
		try {
			ToolRunner.run(new Configuration(), new SASEPMapper(), new String[] { "-sas.ep.input", "examples/runep/input",
					"-sas.ep.output", "target/sasepmapper-kept", "-sas.ep.input.metadata", "examples/runep/input.sashdmd",
					"-sas.ep.output.metadata", "target/sasepmapper-kept.sashdmd", "-sas.ep.ds.file", "examples/runep/program.ds2",
					"-sas.ep.config.file", "examples/runep/superreader/sasep-site.xml", "-sas.ep.force.overwrite", "false" });
			fail();
		} catch (FileAlreadyExistsException e) {
			// The exception alone is not enough: the earlier file must also still exist.
			assertTrue(kept.exists());
		}
	}

	@Test
	public void noInput() throws Exception {
		try {
			// -sas.ep.input is left out; the expected text below must match the IOException
			// message exactly.
			ToolRunner.run(new Configuration(), new SASEPMapper(), new String[] { "-sas.ep.output", "target/x",
					"-sas.ep.config.file", "examples/runep/superreader/sasep-site.xml" }); // the EP config loads once per JVM
			fail();
		} catch (IOException e) {
			assertEquals("No input file or folder was specified.", e.getMessage());
		}
	}
}
