package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;

/**
 * RunEP on the SuperReader path: the EP config of the example (version 94.2.0) is given as
 * sas.ep.config.file. That config also loads by itself, in a task JVM.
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

	@Test
	public void theEpConfigLoadsForAConfigurationAugmentedBefore() throws Exception {
		// A task JVM has no EP config yet and gets the client's configuration already augmented.
		Field loaded = EpConfiguration.class.getDeclaredField("epConfiguration");
		loaded.setAccessible(true);
		loaded.set(null, null);
		Configuration conf = new Configuration();
		conf.set("sas.ep.config.file", RunEPTest.EX + "superreader/sasep-site.xml");
		conf.setBoolean("sas.ep.config.augmented", true);
		assertEquals(9420, EpConfiguration.augment(conf).getVersion());
	}
}
