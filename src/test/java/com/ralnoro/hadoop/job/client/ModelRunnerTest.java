package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Progressable;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.writers.PluggableOutputFormat;

/**
 * ModelRunner submitting to the local job runner, its rows written through a PluggableOutputFormat named by -of
 * (task output committed by EpFileOutputCommitter); and its trace level check.
 */
public class ModelRunnerTest {
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	static {
		// the README's log4j settings, read when logging starts; its console is this stdout, also kept in LOG
		System.setProperty("log4j.configuration", "file:examples/progs/log4j.properties");
		System.setOut(new PrintStream(new TeeOutputStream(System.out, LOG), true));
	}

	/** A user's output format: text lines into the task's work folder, committed with the task. */
	public static class Lines extends TextOutputFormat<LongWritable, Text> implements PluggableOutputFormat<LongWritable, Text> {
		public RecordWriter<LongWritable, Text> getRecordWriter(JobConf job, String name, Progressable p, MetadataInfo m) throws IOException {
			return getRecordWriter(FileSystem.getLocal(job), job, name, p);
		}
	}

	@Test
	public void submitsPollsAndLogsTheSummary() throws Exception {
		ModelRunner.main(new String[] { "-im", "examples/progs/model.sashdmd", "-om", "target/modelrunner.sashdmd",
				"-od", "target/modelrunner", "-ds", "examples/runep/program.ds2", "-of", Lines.class.getName(), "-f" });
		String log = LOG.toString();
		assertTrue(log, log.contains("Final Status ........: SUCCEEDED")
				&& log.contains("Output records ......: 3"));
		assertFalse("empty part files go at task commit", new File("target/modelrunner/part-00000").exists());
		assertEquals("[0\t1,alice,2.5, 0\t2,bob,3.0, 0\t3,carol,4.25]", rows("target/modelrunner"));
	}

	/** The sorted lines of the EPPART files in the folder. */
	static String rows(String dir) throws IOException {
		List<String> rows = new ArrayList<String>();
		for (File f : new File(dir).listFiles())
			if (f.getName().startsWith("EPPART"))
				rows.addAll(Files.readAllLines(f.toPath()));
		Collections.sort(rows);
		return rows.toString();
	}

	/** JSON rows reach the core without a newline: the last one written through -of keeps its last byte. */
	@Test
	public void lastRowWithoutNewline() throws Exception {
		String dir = "target/modelrunner-json/";
		new File(dir + "in").mkdirs();
		Files.write(new File(dir + "in/j.json").toPath(), "{\"a\":1}\n".getBytes());
		Files.write(new File(dir + "in.sashdmd").toPath(), ("<hdmd><recfm>JSON</recfm><fileType>JSON</fileType><inputDir>" + dir
				+ "in</inputDir><columns><column><name>v</name><type>VARCHAR</type></column></columns></hdmd>").getBytes());
		ModelRunner.main(new String[] { "-im", dir + "in.sashdmd", "-om", dir + "out.sashdmd", "-od", dir + "out",
				"-ds", "examples/runep/program.ds2", "-of", Lines.class.getName(), "-f" });
		assertEquals("[0\t{\"a\":1},]", rows(dir + "out"));
	}

	@Test
	public void traceLevelOutOfRange() throws Exception {
		try {
			ModelRunner.main(new String[] { "-im", "i", "-om", "o", "-od", "d", "-ds", "p", "-t", "11" });
			fail();
		} catch (IOException e) {
			assertEquals("ERROR: Trace level must be an integer between 0 and 10.", e.getMessage());
		}
	}
}
