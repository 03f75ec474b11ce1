package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Selects the EP output data files (name prefix sasdata).
 */
public class OutputDataPathFilter implements PathFilter {

	public OutputDataPathFilter(FileSystem fs) {
	}

	public boolean accept(Path path) {
		return path.getName().startsWith(Constants.MAPREDUCE_OUTPUT_FILENAME_PREFIX);
	}
}
