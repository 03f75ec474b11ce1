package com.ralnoro.access.hadoop.ca;

import static org.junit.Assert.assertArrayEquals;

import com.ralnoro.access.hadoop.ca.examples.CodeAcceleratorExample;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

/**
 * Job (b), reduce side: job (a) with a reduce program, so each of the two reduce tasks boots the
 * EP and pushes its sorted rows through the proxy; here after map tasks that ran a map program in
 * the same JVM, so the reduce side reads the intermediate metadata and writes its own.
 */
public class CodeAcceleratorReduceProgramTest {

	@Test
	public void reduceProgramRowsComeOutGroupedAndSorted() throws Exception {
		String out = "target/ca-test/reduce";
		JobConf conf = CodeAcceleratorExample.jobConf(out);
		String program = new File(CodeAcceleratorExample.EX + "program.ds2").getAbsolutePath();
		conf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), program);
		conf.set(CodeAcceleratorParms.REDUCE_CA_FILE.getConfigParm(), program);
		conf.setBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), true);
		CodeAcceleratorJobTest.runAndCheck(conf, out);
		// the reduce side's own output metadata (the pass-through core's is its input HDMD)
		assertArrayEquals(Files.readAllBytes(Paths.get(CodeAcceleratorExample.EX + "input.sashdmd")), Files.readAllBytes(Paths.get(out + ".sashdmd")));
	}
}
