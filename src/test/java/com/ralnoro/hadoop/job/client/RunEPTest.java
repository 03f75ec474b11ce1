package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

import com.ralnoro.access.hadoop.ep.utils.Stdout;

/**
 * RunEP over the README example (two delimited files with a header line) on the plain reader path
 * (no EP config), with the pass-through stand-in core; and RunEP's error for a missing option.
 */
public class RunEPTest {

	static final String EX = "examples/runep/";

	/**
	 * Runs RunEP into target/runep-test/NAME and checks that the output files hold the input rows
	 * less the header lines, and that the output HDMD is the input HDMD. Returns the output names.
	 */
	static List<String> run(String name, Configuration conf, String... more) throws Exception {
		File dir = new File("target/runep-test/" + name);
		FileUtil.fullyDelete(dir);
		List<String> args = new ArrayList<String>(java.util.Arrays.asList("-u", "ep", "-inhdmd", EX + "input.sashdmd",
				"-ds2", EX + "program.ds2", "-inputdir", EX + "input", "-outdir", dir + "/out", "-outhdmd", dir + "/out.sashdmd"));
		Collections.addAll(args, more);
		ToolRunner.run(conf, new RunEP(), args.toArray(new String[0]));

		List<String> expected = new ArrayList<String>();
		for (File f : new File(EX + "input").listFiles()) {
			List<String> lines = Files.readAllLines(f.toPath());
			expected.addAll(lines.subList(1, lines.size()));
		}
		List<String> rows = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (File f : new File(dir, "out").listFiles()) {
			if (f.getName().startsWith("sasdata-")) {
				names.add(f.getName());
				rows.addAll(Files.readAllLines(f.toPath()));
			}
		}
		Collections.sort(expected);
		Collections.sort(rows);
		assertEquals(expected, rows);
		assertEquals(new String(Files.readAllBytes(new File(EX + "input.sashdmd").toPath())),
				new String(Files.readAllBytes(new File(dir, "out.sashdmd").toPath())));
		return names;
	}

	@Test
	public void plainPathWritesTheRowsOfEveryFile() throws Exception {
		run("plain", new Configuration());
	}

	@Test
	public void missingInputMetadataIsReported() throws Exception {
		String printed = Stdout.of(() -> RunEP.main(new String[] { "-u", "ep", "-ds2", EX + "program.ds2" }));
		assertTrue(printed, printed.contains("ERROR: Input HDMD file location must be specified."));
	}
}
