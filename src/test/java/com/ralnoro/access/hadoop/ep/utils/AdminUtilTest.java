/*
 * Runs AdminUtil through ToolRunner and captures what it prints. The HDFS options run against a
 * MiniDFSCluster on a free port, chosen with -fs. The other options run with a default
 * Configuration. An unknown option is reported, and the option after it is not run.
 */
package com.ralnoro.access.hadoop.ep.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

/** AdminUtil through its Tool run, every option of it; the HDFS ones against a MiniDFSCluster. */
public class AdminUtilTest {

	static String run(String... args) throws Exception {
		// Each run must return 0, including the one with an invalid option, and the captured
		// output is returned.
		return Stdout.of(() -> assertEquals(0, ToolRunner.run(new Configuration(), new AdminUtil(), args)));
	}

	@Test
	public void everyOption() throws Exception {
		MiniDFSCluster dfs = MiniHdfs.start(0);
		try {
			Files.write(new File("target/admin.txt").toPath(), "a,b\n".getBytes());
			dfs.getFileSystem().copyFromLocalFile(new Path(new File("target/admin.txt").getAbsolutePath()), new Path("/d/a.txt"));
			String out = run("-fs", dfs.getURI().toString(), "-listdatanodes", "-listblockslocation", "/d/a.txt");
			// The output must end with the block location, which is the loopback address of the
			// cluster's single data node.
			assertTrue(out, out.matches("(?s).+127\\.0\\.0\\.1\n"));
		} finally {
			dfs.shutdown();
		}
		String out = run("-setprops");
		// (?s) lets .* cross lines, so only the first and last printed lines are pinned.
		assertTrue(out, out.matches("(?s)SAS_EP_CONFIG_VERSION_MAJOR=\"94\";\n.*EP_HADOOP_VERSION_INFO=\"3\\.3\\.6\";\n"));
		out = run("-version", "-gethadoophome", "-getnativepath", "-gethadooplogin", "-dump");
		assertTrue(out, out.contains("  Version ........: 3.3.6") && out.contains("(PROP) java.home=") && out.contains("(CFG)  fs.defaultFS=file:///"));
		File cfg = new File("target/genconfig-ep-config.xml");
		// The key=value arguments after the file name are expected to show up as properties in the
		// generated XML.
		run("-genconfig", cfg.getPath(), "sas.ep.version.major=94", "sas.ep.version.minor=3");
		assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains("<name>sas.ep.version.minor</name>"));
	}

	@Test
	public void badOption() throws Exception {
		assertEquals("Invalid option: -nosuch\n", run("-nosuch", "-version"));
	}
}
