/*
 * Writes two fixed binary records and their HDMD, reruns the example's job configuration pointed
 * at them as a map-only job, then compares the SPD partition file to the input bytes and checks
 * the output metadata's file type.
 */
package com.ralnoro.access.hadoop.ca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.access.hadoop.ca.examples.CodeAcceleratorExample;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

/**
 * Job (c): a map-only job over fixed binary records (CHAR 8, DOUBLE) with a map program, writing
 * through SPDOutputFormat: the records land in an SPD data partition file and the output metadata
 * is written as an SPD table.
 */
public class SPDOutputTest {

	@Test
	public void mapOnlyJobWritesSPDFiles() throws Exception {
		File dir = new File("target/ca-test/spd");
		new File(dir, "in").mkdirs();
		File hdmd = new File(dir, "in.sashdmd");
		// Each record is 16 bytes: name in bytes 0 to 7, amount in bytes 8 to 15.
		Files.write(hdmd.toPath(), ("<hdmd><recfm>FIXED</recfm><fileType>BINARY</fileType><reclen>16</reclen><columns>"
				+ "<column><name>name</name><type>CHAR</type><offset>0</offset><bytelength>8</bytelength></column>"
				+ "<column><name>amount</name><type>DOUBLE</type><offset>8</offset><bytelength>8</bytelength></column>"
				+ "</columns></hdmd>").getBytes());
		// 32 bytes hold two records. The doubles are written little-endian, and each name is
		// space-padded to exactly 8 bytes so every record stays 16 bytes long.
		ByteBuffer rows = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		rows.put("alice   ".getBytes()).putDouble(2.5).put("bob     ".getBytes()).putDouble(3.0);
		Files.write(new File(dir, "in/rows.bin").toPath(), rows.array());

		String out = dir + "/out";
		JobConf conf = CodeAcceleratorExample.jobConf(out);
		// The example's input metadata and input folder are replaced, both as EP parameters and as
		// the FileInputFormat path.
		conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), hdmd.getAbsolutePath());
		conf.set(InputParms.SAS_EP_INPUT.getConfigParm(), new File(dir, "in").getAbsolutePath());
		FileInputFormat.setInputPaths(conf, new Path(new File(dir, "in").getAbsolutePath()));
		conf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), new File(CodeAcceleratorExample.EX + "program.ds2").getAbsolutePath());
		conf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), "FIXED");
		// Zero reducers overrides the example's two, so the map output goes straight to
		// SPDOutputFormat.
		conf.setNumReduceTasks(0);
		// The example's Text output value class is replaced to match the binary records.
		conf.setOutputValueClass(BytesWritable.class);
		conf.setOutputFormat(SPDOutputFormat.class);
		JobClient.runJob(conf);

		// Byte-for-byte equality requires the rows to pass through unchanged, in input order, with
		// no padding added.
		assertArrayEquals(rows.array(), Files.readAllBytes(new File(out, "out.dpf.part-m-00000.spds9").toPath()));
		String spdHDMD = new String(Files.readAllBytes(new File(out + ".sashdmd").toPath()));
		assertTrue(spdHDMD, spdHDMD.contains("<fileType>SPD</fileType>"));
	}
}
