package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.examples.CodeAcceleratorExample;
import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.File;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

/**
 * Job (b), map side: job (a) with a map program, so each map task (one per input file, all in
 * this JVM) boots the EP and pushes its rows through the proxy; the keys are built from the rows
 * the EP hands back.
 */
public class CodeAcceleratorMapProgramTest {

	@Test
	public void mapProgramRowsComeOutGroupedAndSorted() throws Exception {
		String out = "target/ca-test/map";
		JobConf conf = CodeAcceleratorExample.jobConf(out);
		conf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), new File(CodeAcceleratorExample.EX + "program.ds2").getAbsolutePath());
		conf.setBoolean(InputParms.SAS_EP_WRITE_METADATA_FILE.getConfigParm(), true);
		CodeAcceleratorJobTest.runAndCheck(conf, out);
	}
}
