/*
 * Builds the path of an output data file for the EP writers from job settings and optional
 * metadata. The directory, the optional task prefix and the record format all come from the
 * JobConf, with the metadata's record format taking precedence. MapperUtil turns the base name
 * into a unique file name, and the record format picks the extension.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

/**
 * Names of the files the EP writers create.
 */
public class WriterUtils {

	/**
	 * Returns a new output data file path, unique per call:
	 * output dir/sasdata-[task prefix-]unique id + the extension of the record format.
	 */
	public static String getOutputDataFileName(JobConf jobConf, MetadataInfo metadataInfo) {
		// The MapReduce output directory wins, and the EP output parameter is read only when it is
		// unset.
		String outputDir = jobConf.get(Constants.MAPRED_OUTPUT_DIRECTORY, jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm()));
		String prefix = jobConf.get(InputParms.SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX.getConfigParm());
		// For example, prefix "t1" gives the base name plus "-t1-", while a null or empty prefix
		// gives the base name plus "-" alone.
		String name = Constants.MAPREDUCE_OUTPUT_FILENAME_PREFIX + "-" + (prefix != null && prefix.length() > 0 ? prefix + "-" : "");

		String recordFormat = metadataInfo != null ? metadataInfo.getRecordFormat() : null;
		// A null metadataInfo or an empty format falls back to the job setting, which defaults to
		// delimited.
		if (recordFormat == null || recordFormat.length() == 0) {
			recordFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), Constants.RECORD_FORMAT_DELIMITED);
		}
		// Matching ignores case. Fixed and varbin share the binary extension, and any unrecognised
		// format keeps the default.
		String extension = Constants.MAPREDUCE_OUTPUT_FILENAME_EXT_DEFAULT;
		if (recordFormat.equalsIgnoreCase(Constants.RECORD_FORMAT_DELIMITED)) {
			extension = Constants.MAPREDUCE_OUTPUT_FILENAME_EXT_DELIMITED;
		} else if (recordFormat.equalsIgnoreCase(Constants.RECORD_FORMAT_FIXED) || recordFormat.equalsIgnoreCase(Constants.RECORD_FORMAT_VARBIN)) {
			extension = Constants.MAPREDUCE_OUTPUT_FILENAME_EXT_BINARY;
		} else if (recordFormat.equalsIgnoreCase(Constants.RECORD_FORMAT_JSON)) {
			extension = Constants.MAPREDUCE_OUTPUT_FILENAME_EXT_JSON;
		} else if (recordFormat.equalsIgnoreCase(Constants.RECORD_FORMAT_XML)) {
			extension = Constants.MAPREDUCE_OUTPUT_FILENAME_EXT_XML;
		}
		return new Path(outputDir, MapperUtil.createUniqueFileName(name) + extension).toString();
	}
}
