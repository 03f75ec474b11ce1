package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.assertEquals;

import com.ralnoro.hadoop.ep.superreader.EPFileSplit;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.ThreadParms;
import com.ralnoro.hadoop.ep.superreader.in.SuperBinaryReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

/**
 * The file types of FileTypesTest that have a SuperReader form, on the SuperReader path (the
 * example's EP config, version 94.2.0), a binary reader's reset, and the SplitDistributor's share
 * of splits among tasks and their per-host lists.
 */
public class FileTypesSuperReaderTest {

	static Configuration conf() {
		Configuration conf = new Configuration();
		conf.set("sas.ep.config.file", RunEPTest.EX + "superreader/sasep-site.xml");
		return conf;
	}

	@Test
	public void binary() throws Exception {
		assertEquals("abc\u0000wxy\u00ff", FileTypesTest.binary(conf(), "sr-binary"));
	}

	/** A reader over a compressed file, reset to its split, reads it again from the start. */
	@Test
	public void binaryReaderResetOverACompressedFile() throws Exception {
		File gz = new File(FileTypesTest.in("sr-reset"), "recs.bin.gz");
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
		out.write("abcdwxyz".getBytes(FileTypesTest.L1));
		out.close();
		JobConf job = new JobConf();
		job.setInt("sas.ep.input.meta.reclen", 4);
		FileSplit split = new FileSplit(new Path(gz.getAbsolutePath()), 0, gz.length(), new String[0]);
		SuperBinaryReader reader = new SuperBinaryReader(job, split, null);
		reader.next();
		reader.reset(job, split);
		assertEquals("abcd", new String(reader.next(), FileTypesTest.L1));
		reader.close();
	}

	@Test
	public void custom() throws Exception {
		assertEquals("a,1\nb,2\n", FileTypesTest.custom(conf(), "sr-custom"));
	}

	@Test
	public void customJsonBlankLines() throws Exception {
		assertEquals("{\"a\":1},  {\"a\":2},", FileTypesTest.customJson(conf(), "sr-customjson"));
	}

	@Test
	public void sequence() throws Exception {
		assertEquals("a,1\nb,2\n", FileTypesTest.sequence(conf(), "sr-sequence"));
	}

	@Test
	public void customSequence() throws Exception {
		assertEquals("a,1\nb,2\n", FileTypesTest.customSequence(conf(), "sr-customsequence"));
	}

	@Test
	public void xml() throws Exception {
		assertEquals("<row a=\"1\">x</row>\n<row>y</row>\n", FileTypesTest.xml(conf(), "sr-xml"));
	}

	@Test
	public void spd() throws Exception {
		assertEquals("aaaacccc", FileTypesTest.spd(conf(), "sr-spd", java.nio.ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void elevenSplitsOnSixTasksPerNodeMakeSixTasks() throws Exception {
		JobConf job = new JobConf(conf());
		job.setBoolean("sas.ep.local", true);
		FileSplit[] splits = new FileSplit[11];
		for (int i = 0; i < splits.length; i++) {
			splits[i] = new FileSplit(new Path("f" + i), 0, 1, new String[] { "localhost" });
		}
		assertEquals(6, SplitDistributor.getDistibution(job, splits).length);
	}

	@Test
	public void threadParmsKeepTheirSplitListWhenItIsSetAgain() throws Exception {
		ThreadParms parms = new ThreadParms();
		parms.add(new EPFileSplit(new Path("f"), 0, 1, new String[] { "localhost" }));
		parms.setEpFileSplits(parms.getEPFileSplits());
		assertEquals(1, parms.getEPFileSplits().size());
	}
}
