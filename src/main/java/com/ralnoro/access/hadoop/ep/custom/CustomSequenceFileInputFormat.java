/*
 * Wraps a user-supplied SequenceFileInputFormat so that its splits go through SplitDistributor and
 * its records are read through either SuperReader or CustomSequenceFileRecordReader. getSplits
 * asks the user format for splits unless input directories are read recursively; in that case it
 * uses the inherited SequenceFileInputFormat logic, which calls the listStatus override here.
 * listStatus expands each input glob, drops hidden names, applies any job path filter and gathers
 * every missing or empty path before failing. The locale fields are written in
 * getSplitsFromUserInputFormat and read by listStatus to localize its error messages.
 */
package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.SpecialCharFileNameFilter;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperCustomSequenceInputFormat;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InvalidInputException;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.security.TokenCache;

/**
 * This class extends SequenceFileInputFormat to wrap the user defined InputFormat that is inherited 
 * from SequenceFileInputFormat. For recursive input directories the splits are created by the
 * functionality implemented in SequenceFileInputFormat.
 * 
 *
 */
public class CustomSequenceFileInputFormat extends SequenceFileInputFormat<Writable, Writable>{

	/**
	 * country to get the appropriate resource bundle. Default to 'US'. 
	 */
	private String	country = "US";

	/**
	 * language to get the appropriate resource bundle. Default to 'en'. 
	 */
	private String	language = "en";
	
	/**
	 * Accepts a name only if it starts with neither an underscore nor a dot, so "_logs" and
	 * ".part.crc" are skipped and "part-00000" is kept.
	 */
	private static final PathFilter hiddenFileFilter = new PathFilter() {
		public boolean accept(Path p) {
			String name = p.getName();
			return !name.startsWith("_") && !name.startsWith(".");
		}
	};


	/**
	 * The cast requires the returned array itself to be a FileSplit array, not just to hold
	 * FileSplit elements.
	 */
	public InputSplit[] getSplits(JobConf jobConf, int numSplits)	throws IOException {
		InputSplit[] splits = getSplitsFromUserInputFormat(jobConf, numSplits);
		return SplitDistributor.getDistibution(jobConf,(FileSplit[]) splits);
	}
	
	public RecordReader<Writable, Writable> getRecordReader(InputSplit inputSplit, JobConf jobConf, Reporter reporter) throws IOException {
		// When SuperReader is enabled, no user format is created here; SuperReader is given the
		// SuperCustomSequenceInputFormat class name instead.
		if(SuperReader.isEnabled(jobConf)){
			return new SuperReader<Writable, Writable>(jobConf,(FileSplit)inputSplit,reporter,SuperCustomSequenceInputFormat.class.getName());
			}
			else{
		// A new user format is created on each call, and the cast needs that class to extend
		// SequenceFileInputFormat, not only to implement InputFormat.
		Object objectFormat = CustomFileUtils.createUserInputFormat(jobConf);
		SequenceFileInputFormat<Writable, Writable> userInputFormat = (SequenceFileInputFormat<Writable, Writable>)objectFormat;
		RecordReader<Writable, Writable> userReader = userInputFormat.getRecordReader(inputSplit,jobConf, reporter);
		CustomSequenceFileRecordReader customSeqFileRecordReader = new CustomSequenceFileRecordReader(jobConf,reporter);
		customSeqFileRecordReader.setRecordReader(userReader);
		return customSeqFileRecordReader;
		}
	}

	/**
	 * This method will instantiate the user InputFormat object and get the splits from it,
	 * or from this class when the input directories are read recursively.
	 * @param jobConf
	 * @param numSplits
	 * @return
	 * @throws IOException
	 */
	private InputSplit[] getSplitsFromUserInputFormat(JobConf jobConf, int numSplits)	throws IOException {
		Object objectFormat = CustomFileUtils.createUserInputFormat(jobConf);
		SequenceFileInputFormat<Writable, Writable> userInputFormat = (SequenceFileInputFormat<Writable, Writable>)objectFormat;
		
		// Stored in fields because listStatus, reached later through super.getSplits, uses them to
		// pick the resource bundle for its messages.
		language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm());
		country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());

		// False leaves splitting entirely to the user format; true uses the inherited getSplits so
		// that this class's listStatus walks subdirectories.
		boolean isRecursive = jobConf.getBoolean("mapred.input.dir.recursive", false);
		if (!isRecursive) {
			return userInputFormat.getSplits(jobConf, numSplits);
		}
		else {
		
			boolean applySpclCharFilter = jobConf.getBoolean(InputParms.SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER.getConfigParm(), false);
			// Setting the filter in the job configuration is how listStatus picks it up through
			// getInputPathFilter.
			if (applySpclCharFilter) {
				setInputPathFilter(jobConf, SpecialCharFileNameFilter.class);
			}
			return super.getSplits(jobConf, numSplits);
		}
	}

	
	@Override
	public FileStatus[] listStatus(JobConf jobConf) throws IOException {
		Path[] directories = getInputPaths(jobConf);
		// Fails before any token or file system work if the job names no input path.
		if (directories.length == 0) {
			String msg = MessageFormat.format(MapperUtil
					.getResourceBundle(country, language).getString("reader.no.input.path.specified.in.job.configuration.txt"),
					(Object[]) null);
			throw new IOException(msg);
		}

		// validate and update inputs for credentials
		TokenCache.obtainTokensForNamenodes(jobConf.getCredentials(), directories, jobConf);

		boolean isRecursive = jobConf.getBoolean("mapred.input.dir.recursive", false);
		
		List<FileStatus> filesStatus = new ArrayList<FileStatus>();
		
		// Errors are collected so that every input path is checked and all failures are reported
		// in one InvalidInputException.
		List<IOException> errorList = new ArrayList<IOException>();
		List<PathFilter> filters = new ArrayList<PathFilter>();
		filters.add(hiddenFileFilter);
		PathFilter jobFilter = getInputPathFilter(jobConf);
		if (jobFilter != null) {
			filters.add(jobFilter);
		}
		// A path must pass the hidden-file filter and the job filter, if one is set.
		PathFilter inputFilter = new MultiPathFilter(filters);
		
		for (Path thePath : directories) {
			FileSystem fs = thePath.getFileSystem(jobConf);

			FileStatus [] matches = fs.globStatus(thePath, inputFilter);
			// A null result means the path does not exist, while an empty array means it exists as
			// a pattern but matched nothing; each adds its own message.
			if (matches == null) {
				String msg = MessageFormat.format(MapperUtil
						.getResourceBundle(country, language).getString("reader.input.path.does.not.exist.txt"), thePath);
				errorList.add(new IOException(msg));
			} 
			else if (matches.length == 0) {
				String msg = MessageFormat.format(MapperUtil
						.getResourceBundle(country, language).getString("reader.input.pattern.does.not.matches.any.file"), thePath);
				errorList.add(new IOException(msg));
			}
			else {
				for (FileStatus globStat: matches) {
					if (globStat.isDir()) {
						for(FileStatus stat: fs.listStatus(globStat.getPath(),
								inputFilter)) {
							// With /in holding file a and directory b that contains c, recursive
							// mode returns a and c, while non-recursive mode returns a and the
							// directory b itself.
							if(isRecursive && stat.isDir()) {
								addInputPathRecursively(filesStatus, fs, stat.getPath(),
										inputFilter);
							} else {
								filesStatus.add(stat);
							}
						}
					} else {
						filesStatus.add(globStat);
					}
				}
			}
		}

		if (!errorList.isEmpty()) {
			throw new InvalidInputException(errorList);
		}

		return filesStatus.toArray(new FileStatus[filesStatus.size()]);
	}

	/**
	 * Walks depth first with the same combined filter and adds only files, never directory
	 * entries.
	 */
	public void addInputPathRecursively(List<FileStatus> filesStatus,
								  FileSystem fs, Path path, PathFilter inputFilter) throws IOException {
		for(FileStatus stat: fs.listStatus(path, inputFilter)) {
			if (stat.isDir()) {
				addInputPathRecursively(filesStatus, fs, stat.getPath(), inputFilter);
			}
			else {
				filesStatus.add(stat);
			}
		}
	}

	/**
	 * Combines filters as a logical AND, stopping at the first rejection; an empty list accepts
	 * every path.
	 */
	private static class MultiPathFilter implements PathFilter {
		private List<PathFilter> filters;

		public MultiPathFilter(List<PathFilter> filters) {
			this.filters = filters;
		}

		public boolean accept(Path path) {
			for (PathFilter filter : filters) {
				if (!filter.accept(path)) {
					return false;
				}
			}
			return true;
		}
	}

}
