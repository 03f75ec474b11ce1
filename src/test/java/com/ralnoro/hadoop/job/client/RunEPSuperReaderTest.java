package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

/**
 * RunEP on the SuperReader path: the EP config of the example (version 94.2.0) is given as
 * sas.ep.config.file. That config also loads by itself: in a task JVM and as sasep-site.xml from the
 * classpath.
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

	@Test
	public void sasepSiteLoadsFromTheClasspath() throws Exception {
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { new File(RunEPTest.EX + "superreader/").toURI().toURL() }, null));
		try {
			Configuration conf = new Configuration(false);
			UtilityFunctions.loadSasepSiteXmlIntoConfiguration(conf);
			assertEquals("94", conf.get("sas.ep.version.major"));
		} finally {
			Thread.currentThread().setContextClassLoader(before);
		}
	}
}
