package com.ralnoro.hadoop.job.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.bzip2.CBZip2OutputStream;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Test;

/**
 * RunEP over each HDMD file type on the plain reader path (no EP config), with the pass-through
 * stand-in core: the rows the reader sends come back out.
 */
public class FileTypesTest {

	static final String L1 = "ISO-8859-1";

	/** A fresh input folder target/types/NAME/in for a test's files. */
	static File in(String name) {
		File dir = new File("target/types/" + name);
		FileUtil.fullyDelete(dir);
		File in = new File(dir, "in");
		in.mkdirs();
		return in;
	}

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(L1));
	}

	/**
	 * Runs RunEP over target/types/NAME/in with an HDMD of the given elements (and one column) and
	 * returns the output files' bytes in name order, one char per byte.
	 */
	static String run(Configuration conf, String name, String elements) throws Exception {
		File dir = new File("target/types/" + name);
		File hdmd = new File(dir, "in.sashdmd");
		write(hdmd, "<hdmd>" + elements + "<columns><column><name>v</name><type>VARCHAR</type>"
				+ "<charlength>8</charlength></column></columns></hdmd>");
		ToolRunner.run(conf, new RunEP(), new String[] { "-u", "ep", "-inhdmd", hdmd.toString(), "-ds2",
				RunEPTest.EX + "program.ds2", "-inputdir", dir + "/in", "-outdir", dir + "/out", "-outhdmd", dir + "/out.sashdmd" });
		assertEquals(new String(Files.readAllBytes(hdmd.toPath())), new String(Files.readAllBytes(new File(dir, "out.sashdmd").toPath())));
		StringBuilder rows = new StringBuilder();
		File[] files = new File(dir, "out").listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().startsWith("sasdata-")) {
				rows.append(new String(Files.readAllBytes(f.toPath()), L1));
			}
		}
		return rows.toString();
	}

	static String binary(Configuration conf, String name) throws Exception {
		write(new File(in(name), "recs.bin"), "HHabc\u0000wxy\u00ff");
		return run(conf, name, "<recfm>FIXED</recfm><fileType>BINARY</fileType><reclen>4</reclen><headerLines>2</headerLines>");
	}

	static String custom(Configuration conf, String name) throws Exception {
		write(new File(in(name), "kv.txt"), "k1\ta,1\nk2\tb,2\n");
		return run(conf, name, "<recfm>DELIMITED</recfm><fileType>CUSTOM</fileType>"
				+ "<userInputFormat>org.apache.hadoop.mapred.KeyValueTextInputFormat</userInputFormat>");
	}

	/** JSON values of a text file, read by a user input format, with a blank and a whitespace line. */
	static String customJson(Configuration conf, String name) throws Exception {
		write(new File(in(name), "j.json"), "{\"a\":1}\n\n  \n{\"a\":2}\n");
		return run(conf, name, "<recfm>JSON</recfm><fileType>CUSTOM</fileType>"
				+ "<userInputFormat>org.apache.hadoop.mapred.TextInputFormat</userInputFormat>");
	}

	static void textSequenceFile(File file, String... values) throws Exception {
		SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(file.getAbsolutePath())),
				SequenceFile.Writer.keyClass(LongWritable.class), SequenceFile.Writer.valueClass(Text.class));
		for (int i = 0; i < values.length; i++) {
			w.append(new LongWritable(i), new Text(values[i]));
		}
		w.close();
	}

	static String sequence(Configuration conf, String name) throws Exception {
		textSequenceFile(new File(in(name), "seq"), "a,1", "b,2");
		return run(conf, name, "<recfm>DELIMITED</recfm><fileType>SEQUENCE</fileType>");
	}

	static String customSequence(Configuration conf, String name) throws Exception {
		textSequenceFile(new File(in(name), "seq"), "a,1", "b,2");
		return run(conf, name, "<recfm>DELIMITED</recfm><fileType>CUSTOM_SEQUENCE</fileType>"
				+ "<userInputFormat>org.apache.hadoop.mapred.SequenceFileInputFormat</userInputFormat>");
	}

	static String xml(Configuration conf, String name) throws Exception {
		write(new File(in(name), "t.xml"), "<t><row a=\"1\">x</row><rows/><row>y</row></t>");
		return run(conf, name, "<recfm>XML</recfm><fileType>XML</fileType><recordTag>row</recordTag>");
	}

	/**
	 * An SPD table part t.dpf… of three 4-byte records beside its t.mdf…spds9, whose deleted-record
	 * map marks record 2 deleted (in the given byte order, no 8-byte alignment; offsets as
	 * SPDMDFReader and SPDDeletedRecordHandler read them).
	 */
	static String spd(Configuration conf, String name, ByteOrder order) throws Exception {
		File dpf = new File(in(name), "t.dpf.0.0.0.spds9");
		write(dpf, "aaaabbbbcccc");
		byte[] path = dpf.getAbsolutePath().getBytes(L1);
		ByteBuffer b = ByteBuffer.allocate(964 + path.length).order(order);
		// header at 128; requirements vector (its byte 9 is 0 for big-endian)
		b.put(7, (byte) 128).put(8, (byte) 1).put(17, (byte) (order == ByteOrder.BIG_ENDIAN ? 0 : 1));
		b.putInt(136, 256); // hdr_length: DSFHEAD at 256
		b.putLong(280, 384).putLong(304, 688).putLong(312, 612); // XOEHEAD, DATAFIB, DELMAP
		b.putLong(392, 3); // observations
		b.putInt(628, 4).putLong(632, 640); // bitmap bytes, map directory
		b.putLong(648, -1).putInt(660, 1).putLong(664, 680).putLong(672, 1); // one bitmap, from record 1
		b.putInt(680, 0x40000000); // record 2 deleted
		b.putInt(856, 1).putInt(956, path.length).putInt(960, 276); // one DPF name, at 688 + 276
		b.position(964);
		b.put(path);
		Files.write(new File(dpf.getParentFile(), "t.mdf.0.0.0.spds9").toPath(), b.array());
		return run(conf, name, "<recfm>FIXED</recfm><fileType>SPD</fileType><reclen>4</reclen>");
	}

	@Test
	public void spdSkipsTheDeletedRecord() throws Exception {
		// a big-endian MDF, then a little-endian one in the same JVM: each is read in its own order
		assertEquals("aaaacccc", spd(new Configuration(), "spd-be", ByteOrder.BIG_ENDIAN));
		assertEquals("aaaacccc", spd(new Configuration(), "spd", ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void binaryRecordsAfterTheHeaderBytes() throws Exception {
		assertEquals("abc\u0000wxy\u00ff", binary(new Configuration(), "binary"));
	}

	static String sorted(String records) {
		String[] r = records.split(",", -1);
		Arrays.sort(r);
		return String.join(",", r);
	}

	/** A bzip2 file of three compressed blocks, larger than the (small) file block size, is read whole. */
	@Test
	public void bzip2BinaryFileLargerThanABlock() throws Exception {
		StringBuilder recs = new StringBuilder();
		for (int i = 0; recs.length() < 300000; i++) {
			recs.append(String.format("%06d,", i * 7919 % 1000000));
		}
		OutputStream out = new FileOutputStream(new File(in("bzip2"), "recs.bin.bz2"));
		out.write("BZ".getBytes(L1));
		CBZip2OutputStream bz = new CBZip2OutputStream(out, 1); // blocks of 100 KB
		bz.write(recs.toString().getBytes(L1));
		bz.close();
		Configuration conf = new Configuration();
		conf.setLong("fs.local.block.size", 50000);
		conf.setBoolean("fs.file.impl.disable.cache", true);
		// the output blocks may land in two files in any order: compare the sorted records
		assertTrue(sorted(recs.toString()).equals(sorted(run(conf, "bzip2", "<recfm>FIXED</recfm><fileType>BINARY</fileType><reclen>7</reclen>"))));
	}

	@Test
	public void customUserInputFormatValues() throws Exception {
		assertEquals("a,1\nb,2\n", custom(new Configuration(), "custom"));
	}

	@Test
	public void customJsonBlankLines() throws Exception {
		assertEquals("{\"a\":1},  {\"a\":2},", customJson(new Configuration(), "customjson"));
	}

	@Test
	public void sequenceFileTextValues() throws Exception {
		assertEquals("a,1\nb,2\n", sequence(new Configuration(), "sequence"));
	}

	/** A LongWritable value past 2^53 is sent as its exact digits. */
	@Test
	public void sequenceFileLongValues() throws Exception {
		SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(new File(in("seqlong"), "s").getAbsolutePath())),
				SequenceFile.Writer.keyClass(LongWritable.class), SequenceFile.Writer.valueClass(LongWritable.class));
		w.append(new LongWritable(0), new LongWritable((1L << 53) + 1));
		w.close();
		assertEquals("9007199254740993\n", run(new Configuration(), "seqlong", "<recfm>DELIMITED</recfm><fileType>SEQUENCE</fileType>"));
	}

	@Test
	public void customSequenceFileTextValues() throws Exception {
		assertEquals("a,1\nb,2\n", customSequence(new Configuration(), "customsequence"));
	}

	@Test
	public void xmlRecords() throws Exception {
		assertEquals("<row a=\"1\">x</row>\n<row>y</row>\n", xml(new Configuration(), "xml"));
	}

	@Test
	public void jsonLines() throws Exception {
		write(new File(in("json"), "j.json"), "{\"a\":1}\n{\"a\":2},\n");
		assertEquals("{\"a\":1},{\"a\":2},", run(new Configuration(), "json", "<recfm>JSON</recfm><fileType>JSON</fileType>"));
	}

	/** FAKE in HPA output mode: one split per write-back task, none read; the core gets no rows. */
	static String fake(Configuration conf, String name) throws Exception {
		write(new File(in(name), "f"), "not read\n");
		conf.set("sas.ep.hpa.mode", "output");
		conf.set("sas.ep.num.write.back.tasks", "2");
		return run(conf, name, "<recfm>DELIMITED</recfm><fileType>FAKE</fileType>");
	}

	@Test
	public void fakeInputAndClfGiveTheCoreNoRows() throws Exception {
		assertEquals("", fake(new Configuration(), "fake"));
		// CLF (and ELF) read through the same FakeFileInputFormat
		write(new File(in("clf"), "access.log"), "127.0.0.1 - - [17/Dec/2026:09:00:00 +0000] \"GET / HTTP/1.1\" 200 5\n");
		Configuration conf = new Configuration();
		conf.set("sas.ep.num.write.back.tasks", "1");
		assertEquals("", run(conf, "clf", "<recfm>CLF</recfm><fileType>CLF</fileType>"));
	}

	/** FAKE over an empty input folder still runs its write-back tasks. */
	@Test
	public void fakeInputOfAnEmptyFolder() throws Exception {
		in("fake-empty");
		Configuration conf = new Configuration();
		conf.set("sas.ep.hpa.mode", "output");
		conf.set("sas.ep.num.write.back.tasks", "2");
		assertEquals("", run(conf, "fake-empty", "<recfm>DELIMITED</recfm><fileType>FAKE</fileType>"));
	}

	@Test
	public void binarySplitOfPartialRecordsIsAnError() throws Exception {
		write(new File(in("partial"), "recs.bin"), "abcdefg");
		PrintStream stderr = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			// 7 bytes cut into splits of 4 and 3 bytes: the first is read, the second is refused and fails the run
			run(new Configuration(), "partial", "<recfm>FIXED</recfm><fileType>BINARY</fileType><reclen>4</reclen>");
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e), e.getMessage().contains("The split size 3 is not a multiple of the record length 4."));
		} finally {
			System.setErr(stderr);
		}
		File[] out = new File("target/types/partial/out").listFiles((d, n) -> n.startsWith("sasdata-"));
		assertEquals("abcd", new String(Files.readAllBytes(out[0].toPath()), L1));
	}
}
