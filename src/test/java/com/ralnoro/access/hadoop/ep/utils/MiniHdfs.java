package com.ralnoro.access.hadoop.ep.utils;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * The HDFS host of the programs that need one: Hadoop's in-process MiniDFSCluster (one data node, under target/).
 * main: MiniHdfs [namenodePort|0 [localFile hdfsPath]...] starts one, copies the given files in, prints its URI and
 * runs until killed.
 */
public class MiniHdfs {

	public static MiniDFSCluster start(int port) throws IOException {
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/minidfs-" + System.nanoTime()).getAbsolutePath());
		conf.setBoolean("dfs.permissions.enabled", false); // any user name the programs give may write
		MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
		dfs.waitActive();
		return dfs;
	}

	public static void main(String[] args) throws Exception {
		MiniDFSCluster dfs = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i + 1 < args.length; i += 2)
			dfs.getFileSystem().copyFromLocalFile(new Path(new File(args[i]).getAbsolutePath()), new Path(args[i + 1]));
		System.out.println(dfs.getURI());
		Thread.currentThread().join();
	}
}
