package com.ralnoro.access.hadoop.ca.examples;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorInputFormat;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapRunnable;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorMapper;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorPartitioner;
import com.ralnoro.access.hadoop.ca.CodeAcceleratorReducer;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TextOutputFormat;

/**
 * Plays the client of the code accelerator: assembles the JobConf of a job over the HDMD-described
 * table in examples/ca (region, id, amount), keyed by the partition column region and the order
 * column id, with two reducers that run no program, and runs it with Hadoop's local job runner.
 * Each output file holds whole regions, sorted by region and then by id.
 */
public class CodeAcceleratorExample {

	public static final String EX = "examples/ca/";

	public static JobConf jobConf(String out) {
		FileUtil.fullyDelete(new File(out));
		JobConf conf = new JobConf();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), new File(EX + "input.sashdmd").getAbsolutePath());
		conf.set(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm(), new File(out + ".sashdmd").getAbsolutePath());
		conf.set(InputParms.SAS_EP_INPUT.getConfigParm(), new File(EX + "input").getAbsolutePath());
		conf.set(InputParms.SAS_EP_OUTPUT.getConfigParm(), new File(out).getAbsolutePath());
		FileInputFormat.setInputPaths(conf, new Path(new File(EX + "input").getAbsolutePath()));
		FileOutputFormat.setOutputPath(conf, new Path(new File(out).getAbsolutePath()));
		conf.set(CodeAcceleratorKeyInfo.PARTITION_COLUMNS, "region");
		conf.set(CodeAcceleratorKeyInfo.ORDER_COLUMNS, "id");

		conf.setInputFormat(CodeAcceleratorInputFormat.class);
		conf.setMapRunnerClass(CodeAcceleratorMapRunnable.class);
		conf.setMapperClass(CodeAcceleratorMapper.class);
		conf.setMapOutputKeyClass(CodeAcceleratorKeyWritable.class);
		conf.setMapOutputValueClass(BytesWritable.class);
		conf.setPartitionerClass(CodeAcceleratorPartitioner.class);
		conf.setReducerClass(CodeAcceleratorReducer.class);
		conf.setNumReduceTasks(2);
		conf.setOutputKeyClass(NullWritable.class);
		conf.setOutputValueClass(Text.class);
		conf.setOutputFormat(TextOutputFormat.class);
		return conf;
	}

	public static void main(String[] args) throws Exception {
		String out = "target/ca/example";
		JobClient.runJob(jobConf(out));
		for (File part : new File(out).listFiles()) {
			if (part.getName().startsWith("part-")) {
				System.out.println(part.getName() + ":");
				for (String row : Files.readAllLines(part.toPath())) {
					System.out.println("  " + row);
				}
			}
		}
	}
}
