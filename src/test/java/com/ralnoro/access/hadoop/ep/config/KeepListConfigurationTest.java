/*
 * Checks KeepListConfiguration.main against a MiniDFSCluster on port 8020. It first fails with a
 * MapperException naming keeplist.xml while the file is absent, and once the file is written at
 * the job temp path it prints the keep list. The static resolution maps the namenode host to
 * localhost so that main reaches this cluster.
 */
package com.ralnoro.access.hadoop.ep.config;

import static org.junit.Assert.*;

import java.io.OutputStream;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.net.NetUtils;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.MiniHdfs;
import com.ralnoro.access.hadoop.ep.utils.Stdout;

/** KeepListConfiguration.main against a MiniDFSCluster on the namenode address main names (namenode.example:8020). */
public class KeepListConfigurationTest {

	@Test
	public void mainReadsTheKeepList() throws Exception {
		NetUtils.addStaticResolution("namenode.example", "localhost");
		MiniDFSCluster dfs = MiniHdfs.start(8020);
		String out;
		try {
			try {
				KeepListConfiguration.main(new String[0]);
				fail("no keep list file yet");
			} catch (MapperException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("keeplist.xml"));
			}
			try (OutputStream o = dfs.getFileSystem().create(new Path("/user/exampleuser/hpa/temp/ds1_big0138479_2014-01-02-10-42-54-237-01/keeplist.xml"))) {
				// The value has spaces around it. The printed line shows it trimmed to id name
				// plus a NUL, which is 7 + 1 = 8 characters, the 8 before the arrow.
				o.write("<configuration><property><name>sas.ep.ds2.keep.list</name><value> id name </value></property></configuration>".getBytes());
			}
			out = Stdout.of(() -> KeepListConfiguration.main(new String[0]));
		} finally {
			// Shutting down in finally keeps a failed assertion from leaving a cluster bound to
			// port 8020.
			dfs.shutdown();
		}
		assertEquals("8 => id name\0\n", out);
	}
}
