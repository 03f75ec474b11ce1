package com.ralnoro.access.hadoop.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.access.hadoop.ca.examples.CodeAcceleratorExample;
import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

/**
 * Job (a): the example's job, HDMD file input keyed by region (partition) and id (order), two
 * reducers without a program, Text output; and the message of an unsupported input file type.
 */
public class CodeAcceleratorJobTest {

	/**
	 * Runs the job and checks that each reducer's file holds whole regions sorted by region, then
	 * by id (numerically).
	 */
	static void runAndCheck(JobConf conf, String out) throws Exception {
		JobClient.runJob(conf);
		assertEquals(Arrays.asList("asia,5,3.0", "asia,7,1.0", "us,1,2.25", "us,2,7.75", "us,3,1.5"),
				Files.readAllLines(new File(out, "part-00000").toPath()));
		assertEquals(Arrays.asList("eu,2,0.5", "eu,12,4.0"), Files.readAllLines(new File(out, "part-00001").toPath()));
	}

	@Test
	public void rowsComeOutGroupedAndSortedByKey() throws Exception {
		String out = "target/ca-test/plain";
		runAndCheck(CodeAcceleratorExample.jobConf(out), out);
	}

	@Test
	public void unsupportedFileTypeIsReported() throws Exception {
		File hdmd = new File("target/ca-test/clf.sashdmd");
		hdmd.getParentFile().mkdirs();
		Files.write(hdmd.toPath(), "<hdmd><fileType>CLF</fileType><columns><column><name>id</name><type>INT</type></column></columns></hdmd>".getBytes());
		JobConf conf = CodeAcceleratorExample.jobConf("target/ca-test/clf");
		conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), hdmd.getAbsolutePath());
		try {
			JobClient.runJob(conf);
			fail();
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t.getCause() != null) {
				t = t.getCause();
			}
			assertTrue(String.valueOf(t), ("" + t.getMessage()).contains("The input file type CLF is not supported by the code accelerator."));
		}
	}
}
