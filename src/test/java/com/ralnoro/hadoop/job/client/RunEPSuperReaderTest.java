package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * RunEP on the SuperReader path: the EP config of the example (version 94.2.0) is given as
 * sas.ep.config.file.
 */
public class RunEPSuperReaderTest {

	@Test
	public void superReaderPathWritesTheRows() throws Exception {
		Configuration conf = new Configuration();
		conf.set("sas.ep.config.file", RunEPTest.EX + "superreader/sasep-site.xml");
		List<String> names = RunEPTest.run("superreader", conf);
		// SuperWriter files carry the task's split range: host, first and last split (0-1)
		assertTrue(names.toString(), names.get(0).contains("-0-1-"));
	}
}
