package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Selects the EP output metadata files (name prefix sasmeta or extension .sashdmd).
 */
public class OutputMetaDataPathFilter implements PathFilter {

	public OutputMetaDataPathFilter(FileSystem fs) {
	}

	public boolean accept(Path path) {
		String name = path.getName();
		return name.startsWith(Constants.MAPREDUCE_OUTPUT_METADATA_FILENAME_PREFIX)
				|| name.endsWith(Constants.MAPREDUCE_META_FILENAME_EXT);
	}
}
