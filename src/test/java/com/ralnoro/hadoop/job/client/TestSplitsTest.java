/*
 * Runs TestSplits with given arguments and checks its printed text. One case writes an EP config
 * file into a MiniDFSCluster, plus a core-site.xml whose fs.defaultFS names that cluster, then
 * expects the file's property and an end marker in the output. The other case expects an error
 * line for an unknown option.
 */
package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.utils.MiniHdfs;
import com.ralnoro.access.hadoop.ep.utils.Stdout;

/** TestSplits with a -cfg folder whose core-site.xml points at a MiniDFSCluster holding the EP config file. */
public class TestSplitsTest {

	/**
	 * Every run must return 10, the bad-option case included; the assertion runs inside Stdout.of,
	 * and the tests compare the String it returns.
	 */
	static String run(String... args) throws Exception {
		return Stdout.of(() -> assertEquals(10, new TestSplits().run(args)));
	}

	@Test
	public void printsTheEpConfigFile() throws Exception {
		MiniDFSCluster dfs = MiniHdfs.start(0);
		try {
			try (OutputStream o = dfs.getFileSystem().create(new Path("/sas/ep/config/ep-config.xml"))) {
				o.write("<configuration><property><name>sas.ep.version.major</name><value>94</value></property></configuration>".getBytes());
			}
			File cfg = new File("target/testsplits-cfg");
			cfg.mkdirs();
			// Setting fs.defaultFS to the cluster URI is what lets the -cfg folder lead TestSplits
			// to the file written above.
			Files.write(new File(cfg, "core-site.xml").toPath(), ("<configuration><property><name>fs.defaultFS</name><value>"
					+ dfs.getURI() + "</value></property></configuration>").getBytes());
			String out = run("-u", "epuser", "-cfg", cfg.getPath(), "-inhdmd", "in.sashdmd", "-ds2", "inout.ds2");
			assertTrue(out, out.contains("<name>sas.ep.version.major</name><value>94</value>") && out.endsWith("** END OF MAPPER TASK **\n"));
		} finally {
			// Shutting down in finally stops the cluster even when an assertion fails.
			dfs.shutdown();
		}
	}

	@Test
	public void badOption() throws Exception {
		assertEquals("ERROR: An invalid option was specified: -x\n", run("-u", "epuser", "-x"));
	}
}
