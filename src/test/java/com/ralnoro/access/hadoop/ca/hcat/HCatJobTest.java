package com.ralnoro.access.hadoop.ca.hcat;

import static org.junit.Assert.*;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorInputFormat;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapRunnable;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapper;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorPartitioner;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorReducer;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContextImpl;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hive.hcatalog.api.HCatAddPartitionDesc;
import org.apache.hive.hcatalog.api.HCatClient;
import org.apache.hive.hcatalog.api.HCatCreateTableDesc;
import org.apache.hive.hcatalog.api.HCatPartition;
import org.apache.hive.hcatalog.api.HCatTable;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchemaUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Code accelerator jobs on Hive tables, through the embedded Derby metastore of hive-site.xml and
 * the local job runner.
 */
public class HCatJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static HCatClient client;

	static List<HCatFieldSchema> cols(String... nameTypes) throws Exception {
		List<HCatFieldSchema> cols = new ArrayList<HCatFieldSchema>();
		for (int i = 0; i < nameTypes.length; i += 2) {
			cols.add(HCatSchemaUtils.getHCatFieldSchema(new FieldSchema(nameTypes[i], nameTypes[i + 1], null)));
		}
		return cols;
	}

	static void createTable(String name, String... nameTypes) throws Exception {
		client.dropTable("default", name, true);
		client.createTable(HCatCreateTableDesc.create(new HCatTable("default", name).cols(cols(nameTypes))
				.partCols(cols("region", "string")), false).build());
	}

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("derby.stream.error.file", "target/derby.log");
		client = HCatClient.create(new Configuration());
		createTable("sales", "id", "int", "name", "string", "amount", "double", "day", "date", "qty", "tinyint");
		createTable("sales_out", "id", "int", "name", "string", "amount", "double", "day", "date", "qty", "tinyint");
		HCatTable sales = client.getTable("default", "sales");
		for (String region : new String[] { "east", "west" }) {
			File dir = new File(new Path(sales.getLocation()).toUri().getPath(), "region=" + region);
			dir.mkdirs();
			String rows = region.equals("east") ? "2\u0001bob\u00013.0\u00012024-02-01\u00017\n1\u0001alice\u00012.5\u00012024-01-31\u00013\n"
					: "3\u0001carol\u00014.5\u00012024-03-01\u00011\n";
			Files.write(new File(dir, "data").toPath(), rows.getBytes(StandardCharsets.UTF_8));
			client.addPartition(HCatAddPartitionDesc.create(new HCatPartition(sales,
					Collections.singletonMap("region", region), dir.toURI().toString())).build());
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		client.close();
	}

	static JobConf newJob() throws Exception {
		JobConf conf = new JobConf();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		conf.set(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), tmp.getRoot().getPath());
		conf.setMapRunnerClass(CodeAcceleratorMapRunnable.class);
		conf.setMapperClass(CodeAcceleratorMapper.class);
		return conf;
	}

	/** A table read through HCatWrapperInputFormat, one partition chosen by the filter, into a map program. */
	@Test
	public void readsTableIntoMapProgram() throws Exception {
		JobConf conf = newJob();
		File program = tmp.newFile("pass.ds2");
		Files.write(program.toPath(), "/* rows pass through */".getBytes(StandardCharsets.UTF_8));
		conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "sales");
		conf.set(CodeAcceleratorParms.HCAT_FILTER.getConfigParm(), "region = \"east\"");
		conf.setInputFormat(HCatWrapperInputFormat.class);
		conf.set(InputParms.SAS_EP_DS2_FILE.getConfigParm(), program.getPath());
		conf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), new File(tmp.getRoot(), "out.sashdmd").getPath());
		conf.setNumReduceTasks(0);
		conf.setOutputKeyClass(NullWritable.class);
		conf.setOutputValueClass(Text.class);
		conf.setOutputFormat(TextOutputFormat.class);
		File out = new File(tmp.getRoot(), "out");
		FileOutputFormat.setOutputPath(conf, new Path(out.toURI()));
		assertTrue(JobClient.runJob(conf).isSuccessful());

		File[] hdmd = tmp.getRoot().listFiles((d, n) -> n.startsWith("default.sales_") && n.endsWith(".sashdmd"));
		assertEquals(1, hdmd.length);
		JobConf read = new JobConf();
		read.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), hdmd[0].getPath());
		MetadataInfo meta = MapperUtil.getMetadataFromFile(read);
		List<String> described = new ArrayList<String>();
		for (ColumnMetadataInfo col : meta.getColumns()) {
			described.add(col.getName() + " " + col.getType());
		}
		assertEquals(Arrays.asList("id INT", "name VARCHAR", "amount DOUBLE", "day DATE", "qty TINYINT", "region VARCHAR"), described);
		List<String> rows = Files.readAllLines(new File(out, "part-00000").toPath());
		Collections.sort(rows);
		assertEquals(Arrays.asList("1\u0001alice\u00012.5\u00012024-01-31\u00013\u0001east", "2\u0001bob\u00013.0\u00012024-02-01\u00017\u0001east"), rows);
	}

	/** Delimited file input keyed by region and id, the reducer writing through HCatWrapperOutputFormat. */
	@Test
	public void writesReducerOutputToTable() throws Exception {
		JobConf conf = newJob();
		File in = tmp.newFolder("in");
		Files.write(new File(in, "data.csv").toPath(),
				"2,bob,3.0,2024-02-01,7,east\n3,carol,4.5,2024-03-01,1,west\n1,alice,2.5,2024-01-31,3,east\n".getBytes(StandardCharsets.UTF_8));
		File hdmd = tmp.newFile("in.sashdmd");
		Files.write(hdmd.toPath(), ("<hdmd><recfm>delimited</recfm><fileType>DELIMITED</fileType><fieldsep>,</fieldsep>"
				+ "<encoding cei=\"20\">utf-8</encoding><columns>"
				+ "<column><name>id</name><type>INT</type><bytelength>8</bytelength></column>"
				+ "<column><name>name</name><type>VARCHAR</type><charlength>20</charlength></column>"
				+ "<column><name>amount</name><type>DOUBLE</type><bytelength>8</bytelength></column>"
				+ "<column><name>day</name><type>DATE</type><charlength>10</charlength></column>"
				+ "<column><name>qty</name><type>TINYINT</type><bytelength>1</bytelength></column>"
				+ "<column><name>region</name><type>VARCHAR</type><charlength>8</charlength></column>"
				+ "</columns></hdmd>").getBytes(StandardCharsets.UTF_8));
		conf.setInputFormat(CodeAcceleratorInputFormat.class);
		FileInputFormat.setInputPaths(conf, new Path(in.toURI()));
		conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), hdmd.getPath());
		conf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), hdmd.getPath());
		conf.set(CodeAcceleratorKeyInfo.PARTITION_COLUMNS, "region");
		conf.set(CodeAcceleratorKeyInfo.ORDER_COLUMNS, "id");
		conf.setMapOutputKeyClass(CodeAcceleratorKeyWritable.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		conf.setPartitionerClass(CodeAcceleratorPartitioner.class);
		conf.setReducerClass(CodeAcceleratorReducer.class);
		conf.setNumReduceTasks(2);
		conf.set(CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), "default");
		conf.set(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(), "sales_out");
		conf.setOutputFormat(HCatWrapperOutputFormat.class);
		// The local job runner builds the job's committer from this JobConf, not from the submitted one
		conf.setOutputCommitter(HCatWrapperOutputCommitter.class);
		conf.setOutputKeyClass(NullWritable.class);
		conf.setOutputValueClass(DefaultHCatRecord.class);
		assertTrue(JobClient.runJob(conf).isSuccessful());

		List<String> rows = new ArrayList<String>();
		for (HCatPartition partition : client.getPartitions("default", "sales_out")) {
			for (File file : new File(new Path(partition.getLocation()).toUri().getPath()).listFiles((d, n) -> !n.startsWith(".") && !n.startsWith("_"))) {
				for (String row : Files.readAllLines(file.toPath())) {
					rows.add(partition.getValues() + " " + row.replace('\u0001', ','));
				}
			}
		}
		Collections.sort(rows);
		assertEquals(Arrays.asList("[east] 1,alice,2.5,2024-01-31,3", "[east] 2,bob,3.0,2024-02-01,7", "[west] 3,carol,4.5,2024-03-01,1"), rows);
	}

	/** HCatTaskCommitter moves each committed task's partition folders into the output, keeping them apart. */
	@Test
	public void taskCommitterKeepsPartitionFolders() throws Exception {
		File out = tmp.newFolder("committed");
		for (String part : new String[] { "region=east", "region=west" }) {
			File dir = new File(out, "_temporary/0/task_1_0001_r_000000/" + part);
			dir.mkdirs();
			Files.write(new File(dir, "part-00000").toPath(), part.getBytes(StandardCharsets.UTF_8));
		}
		JobConf conf = newJob();
		FileOutputFormat.setOutputPath(conf, new Path(out.toURI()));
		new HCatTaskCommitter().commitJob(new JobContextImpl(conf, new JobID()));
		for (String part : new String[] { "region=east", "region=west" }) {
			assertEquals(part, new String(Files.readAllBytes(new File(out, part + "/part-00000").toPath()), StandardCharsets.UTF_8));
		}
	}

	/** The metastore's error for a table that does not exist stops the job at its submission. */
	@Test
	public void missingTable() throws Exception {
		JobConf conf = newJob();
		conf.set(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "default");
		conf.set(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "nosuch");
		conf.setInputFormat(HCatWrapperInputFormat.class);
		conf.setNumReduceTasks(0);
		FileOutputFormat.setOutputPath(conf, new Path(tmp.getRoot().toURI().resolve("missing")));
		try {
			JobClient.runJob(conf);
			fail();
		} catch (RuntimeException e) {
			Throwable cause = e.getCause().getCause();
			assertTrue(cause instanceof CodeAcceleratorException);
			assertTrue(cause.getMessage(), cause.getMessage().contains("default.nosuch table not found"));
		}
	}
}
