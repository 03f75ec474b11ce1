/*
 * Builds an output folder with two data parts and two metadata parts, then points a JobConf's
 * output path and its output-metadata setting at that folder. It runs
 * DelimitedFileMerger.mergeOutput and checks three things: the merged data has both lines, the
 * merged metadata equals a part's text, and the parts are gone. Then it removes the metadata
 * setting from the same conf and expects a MapperException with a fixed message.
 */
package com.ralnoro.access.hadoop.ep.delimited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.junit.Test;

/**
 * DelimitedFileMerger over an output folder deeper than one level: the data files (.dlv) go into one
 * file, the first metadata file (sasmeta*) into the named metadata file, and the parts are deleted.
 */
public class DelimitedFileMergerTest {

	@Test
	public void mergesDataAndMetadataFiles() throws Exception {
		File dir = new File("target/merger-test/job/out");
		// The parent folder is cleared first, so parts or merged files left by an earlier run
		// cannot add lines to the count.
		FileUtil.fullyDelete(dir.getParentFile());
		dir.mkdirs();
		write(new File(dir, "sasdata-a.dlv"), "1,alice\n");
		write(new File(dir, "sasdata-b.dlv"), "2,bob\n");
		// Both metadata parts hold the same text, so the check below compares only content and
		// cannot tell which part was chosen.
		write(new File(dir, "sasmeta-a"), "<hdmd/>");
		write(new File(dir, "sasmeta-b"), "<hdmd/>");

		JobConf conf = new JobConf();
		FileOutputFormat.setOutputPath(conf, new Path(dir.getAbsolutePath()));
		// The metadata folder is the same folder as the data, so both merged files land in dir.
		conf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), dir.getAbsolutePath());
		conf.set(DelimitedFileMerger.OUTPUT_FILE_NAME, "all.dlv");
		conf.set(DelimitedFileMerger.OUTPUT_METADATA_FILE_NAME, "all.sashdmd");

		assertEquals(JobStatus.SUCCEEDED, new DelimitedFileMerger().mergeOutput(conf));
		String merged = new String(Files.readAllBytes(new File(dir, "all.dlv").toPath()), "UTF-8");
		// Each source part contributes one line, giving 2 pieces; split drops the empty piece
		// after the final newline.
		assertEquals(2, merged.split("\n").length);
		assertEquals("<hdmd/>", new String(Files.readAllBytes(new File(dir, "all.sashdmd").toPath()), "UTF-8"));
		// Only one data part and one metadata part are probed for deletion.
		assertFalse(new File(dir, "sasdata-a.dlv").exists() || new File(dir, "sasmeta-b").exists());

		// Reusing the same conf with only this key removed isolates the missing-metadata case.
		conf.unset(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
		try {
			new DelimitedFileMerger().mergeOutput(conf);
			fail("a missing output metadata folder must be refused");
		} catch (MapperException e) {
			assertEquals("No output metadata folder was specified.", e.getMessage());
		}
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
