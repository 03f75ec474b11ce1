/*
 * Runs RunModel's sample job on an in-process HDFS, with the example inputs, DS2 program and HDMD
 * copied under /user/jdoe. It then calls the private submitTestJob with a config folder pointing
 * at that cluster, and checks the printed status and the output size.
 */
package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.utils.MiniHdfs;
import com.ralnoro.access.hadoop.ep.utils.Stdout;

/**
 * RunModel's sample job, laid out on a MiniDFSCluster under its fixed /user/jdoe paths; its config folder (a
 * core-site.xml naming that HDFS) is handed to the method main calls with its own fixed folder.
 */
public class RunModelTest {

	@Test
	public void submitsTheSampleJobAndPrintsItsStatus() throws Exception {
		MiniDFSCluster dfs = MiniHdfs.start(0);
		try {
			FileSystem fs = dfs.getFileSystem();
			for (String f : new String[] { "part-1.csv", "part-2.csv" })
				fs.copyFromLocalFile(new Path(new File("examples/runep/input/" + f).getAbsolutePath()), new Path("/user/jdoe/data/almush01/" + f));
			fs.copyFromLocalFile(new Path(new File("examples/runep/program.ds2").getAbsolutePath()), new Path("/user/jdoe/ds2/inout.ds2"));
			try (PrintStream hdmd = new PrintStream(fs.create(new Path("/user/jdoe/meta/almush01.sashdmd")))) {
				// The HDMD's input folder is switched from the local example path to the HDFS
				// folder the CSV files were copied to.
				hdmd.print(new String(Files.readAllBytes(Paths.get("examples/progs/model.sashdmd"))).replace("examples/runep/input", "/user/jdoe/data/almush01"));
			}
			File cfg = new File("target/runmodel-cfg");
			cfg.mkdirs();
			// With fs.defaultFS set to the cluster URI, the job's unqualified /user/jdoe paths
			// resolve on this HDFS.
			Files.write(new File(cfg, "core-site.xml").toPath(), ("<configuration><property><name>fs.defaultFS</name><value>"
					+ dfs.getURI() + "</value></property></configuration>").getBytes());
			Method submit = RunModel.class.getDeclaredMethod("submitTestJob", String.class);
			submit.setAccessible(true);
			String out = Stdout.of(() -> submit.invoke(new RunModel(new String[] { "almush01" }), cfg.getAbsolutePath()));
			assertTrue(out, out.matches("(?s)Setup \\.+.*Job State    \\[SUCCEEDED\\]\nJob ID          \\[1\\]\n"
					+ "Job Identifier  \\[local\\d+\\]\nJob Name        \\[SASEP\\]\nTracking URL    \\[http://localhost:8080/\\]\n"));
			long bytes = 0;
			// Only sasdata- files are counted; the three expected rows with their newlines come to
			// 12 + 10 + 13 = 35 bytes.
			for (FileStatus f : fs.listStatus(new Path("/user/jdoe/data/almush01out")))
				bytes += f.getPath().getName().startsWith("sasdata-") ? f.getLen() : 0;
			assertEquals("1,alice,2.5\n2,bob,3.0\n3,carol,4.25\n".length(), bytes);
		} finally {
			// Kept in finally so the cluster stops even when an assertion fails.
			dfs.shutdown();
		}
	}
}
