package com.ralnoro.access.hadoop.ep.delimited;

import com.ralnoro.access.hadoop.ep.client.HdfsMergeOutputInterface;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.log4j.Logger;

/**
 * Merges the output of a job into single files.<br> <br>
 * metadata: the contents of the first metadata file (sasmeta*) are copied
 * into a single metadata file and all of the sasmeta* files are deleted.<br>
 * data: the contents of all data files (*.dlv) in the output directory are
 * appended, in 1k increments, to a single output data file and the merged
 * files are deleted.
 */
public class DelimitedFileMerger implements com.ralnoro.access.hadoop.ep.client.HdfsMergeOutputInterface {
	
	private static Logger logger = Logger.getLogger(DelimitedFileMerger.class);
	public static final String OUTPUT_FILE_NAME = "OUTPUT_FILE_NAME";
	public static final String OUTPUT_METADATA_FILE_NAME = "OUTPUT_METADATA_FILE_NAME";

	/**
	 * 
	 * Post-process the output by merging output files into a single file in the
	 * output directory.
	 *
	 * @param conf job config
	 * @return the job completion status
	 */
	public int mergeOutput(JobConf conf) throws MapperException {

		// Metadata is merged first, and a FAILED result returns before any data file is touched.
		// Errors from mergeMetadata arrive as MapperException, not as a state.
		int state = JobStatus.SUCCEEDED;
		
		try {
			state = this.mergeMetadata(conf);
			
			if (state == JobStatus.FAILED) {
				return state;
			}

			// merge all of the existing data files into a single data output file 
			String outputDir = FileOutputFormat.getOutputPath(conf).toString();
			
			/*
			 * if no output directory or file name specified, then bypass
			 * data file merging
			 */
			String outputFileName = conf.get(OUTPUT_FILE_NAME);
			// An empty directory or file name skips the data merge but still reports the metadata
			// result, which is SUCCEEDED at this point.
			if ( outputDir == null || outputDir.length() == 0 || outputFileName == null || outputFileName.length() == 0) {
				if (logger.isInfoEnabled()) {
					logger.info(MapperUtil.getResourceBundle(conf).getString("mapper.configure.no.file.merge.txt"));
				}
				return state;
			}

			int filesProcessed = 0;
			FileSystem fs;
			FileStatus[] inputFiles;
			Path path = null;
			byte data[] = null;
			FSDataInputStream input = null;
			FSDataOutputStream output = null;
			long totalBytesRead=0;
			Path outputDataDirPath = null;
			Path outputDataFilePath = null;
			
			try {

				// Stays FAILED until the loop and the close below complete. An IOException leaves
				// through the outer catch, so only a full run reaches SUCCEEDED.
				state = JobStatus.FAILED;
				
				// initialize values 
				fs = FileSystem.get(conf);
	
				// initialize destination location 
				outputDataDirPath = new Path(outputDir);
				// The target sits in the directory being scanned. The listing is taken before the
				// target is created, so a newly created target is not merged into itself.
				outputDataFilePath = new Path(outputDir + "/" + outputFileName);
				if (logger.isDebugEnabled()) {
					logger.debug("writeDataOutputFile(): Combining files in " + outputDataDirPath + " to output file "
							+ outputDataFilePath + ".....");
				}
	
				// list all files in the output directory
				inputFiles = fs.listStatus(outputDataDirPath);
	
				// initialize output stream at the new file 
				output = fs.create(outputDataFilePath, true);
	
				// find each contributing data file and pass it to the inputter  
				for (int i = 0; i < inputFiles.length; i++) {
	
					// skip directories 
					if (inputFiles[i].isDir()) {
						// Subdirectories are neither merged nor searched.
						continue;
					}
	
					// only process '.dlv'-suffixed files
					path = inputFiles[i].getPath();
					// Files are appended in listStatus order with no bytes inserted between them,
					// so each file must end with its own record delimiter.
					if (path != null && path.getName().endsWith(".dlv")) {
						try {
							
							if (logger.isDebugEnabled()) {
								logger.debug("writeDataOutputFile(): now processing file " + path.getName() + " .....");
							}
		
							// read in 1k chunks and write to the destination
							input = fs.open(path);
							data = new byte[1024];
							int bytesRead=0;
							while ((bytesRead = input.read(data)) > 0) {
								output.write(data, 0, bytesRead);
								totalBytesRead += bytesRead;
							}
							// Counted only after a full copy. The delete below runs only if the
							// copy did not throw, so a file that failed mid-copy is kept.
							filesProcessed++;
						} finally {
							try {
								if (input != null) {
									input.close();
								}
							} catch (IOException e) {
								// A failed close is only logged; the file is still deleted after
								// it.
								String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("client.io.close.error.fmt.txt"), "InputStream");
								logger.error(msgDetail);
							}
						}
	
						// delete the now-merged file 
						fs.delete(path, true);
					}
				}
			
				if (logger.isDebugEnabled()) {
					logger.debug("writeMetadataOutputFile(): Number of bytes written to " + outputDataFilePath.getName() + ": " + totalBytesRead);
				}
			} finally {
				try {
					// Closed on success and on failure, so an exception leaves a partially written
					// target behind.
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					// A close error is logged and rethrown, so the merge fails through the outer catch.
					logger.error("writeDataOutputFile(): Could not close OutputStream to output data file " + outputDataFilePath);
					throw e;
				}
			}
			
			state = JobStatus.SUCCEEDED;
			
			if (logger.isDebugEnabled()) {
				logger.debug("writeDataOutputFile(): Successfully merged "+filesProcessed+" files into " + outputDataFilePath);
			}
		
		} catch (IOException e) {
			throw new MapperException(MapperUtil.getResourceBundle(conf).getString("client.merge.output.files.error.txt"), e);
		}
		
		return state;
	}

	/**
	 * Copies the first sasmeta* file in listing order into the configured metadata file, then
	 * deletes every sasmeta* file. Returns SUCCEEDED, or throws MapperException on a missing
	 * directory or an IOException.
	 */
	private int mergeMetadata(JobConf conf) throws MapperException {

		int state = JobStatus.SUCCEEDED;
	
		// an output metadata dir is required
		String outputMetadataDir = conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
		// Checked before the file name, so a missing directory fails even when the merge itself
		// would be bypassed.
		if ( outputMetadataDir == null || outputMetadataDir.length() == 0) {
			throw new MapperException(MapperUtil.getResourceBundle(conf).getString("writer.no.output.metadata.dir.error.txt"));
		}
		
		// bypass metadata merging if no merge file name was specified, because 
		// a user implementation might not generate metadata files.
		String outputMetadataFileName = conf.get(OUTPUT_METADATA_FILE_NAME);
		if (  outputMetadataFileName == null || outputMetadataFileName.length() == 0) {
			if (logger.isInfoEnabled()) {
				logger.info(MapperUtil.getResourceBundle(conf).getString("mapper.configure.no.metadata.file.merge.txt"));
			}
			return state;
		}
	
		int filesProcessed = 0;
		FileSystem fs;
		FileStatus[] inputFiles;
		Path path = null;
		byte data[] = null;
		FSDataInputStream input = null;
		FSDataOutputStream output = null;
		long totalBytesRead=0;
		Path outputMetadataDirPath = null;
		Path outputMetadataFilePath = null;
		
		try {

			state = JobStatus.FAILED;
			
			// initialize destination location 
			outputMetadataDirPath = new Path(outputMetadataDir);
			outputMetadataFilePath = new Path(outputMetadataDir + "/" + outputMetadataFileName);
			if (logger.isDebugEnabled()) {
				logger.debug("writeMetadataOutputFile(): Merging files in " + outputMetadataDirPath + " to output metadata file "
						+ outputMetadataFilePath + ".....");
			}

			// initialize values 
			fs = FileSystem.get(conf);

			// list all files in the output directory
			inputFiles = fs.listStatus(outputMetadataDirPath);

			// Only the first matching file's contents are kept. Later sasmeta* files are deleted
			// without being read.
			boolean fileCreated = false;
			// copy the first metadata file and delete all of them
			for (int i = 0; i < inputFiles.length; i++) {

				// skip directories 
				if (inputFiles[i].isDir()) {
					continue;
				}

				// only process 'sasmeta'-prefixed files
				path = inputFiles[i].getPath();
				if (path != null && path.getName().startsWith("sasmeta")) {
					if (fileCreated == false) {
						try {

							// read in 1k chunks and write to the output file 
							if (logger.isDebugEnabled()) {
								logger.debug("writeMetadataOutputFile(): Creating file " + outputMetadataFilePath.getName());
							}
							// The target is created here rather than up front, so no metadata file
							// is written when no sasmeta* file exists.
							output = fs.create(outputMetadataFilePath, true);
							
							input = fs.open(path);
							data = new byte[1024];
							int bytesRead=0;
							while ((bytesRead = input.read(data)) > 0) {
								output.write(data, 0, bytesRead);
								totalBytesRead += bytesRead;
							}
							// Set only after a complete copy. If the copy throws, the IOException
							// leaves the method instead of moving on to the next file.
							fileCreated = true;
						} finally {
							try {
								if (input != null) {
									input.close();
								}
							} catch (IOException e) {
								logger.error("writeMetadataOutputFile(): Could not close InputStream to file " + path);
							}
							try {
								if (output != null) {
									output.close();
								}
							} catch (IOException e) {
								logger.error("writeMetadataOutputFile(): Could not close OutputStream to " + outputMetadataFilePath);
								throw e;
							}
						}
					}
					
					if (logger.isDebugEnabled()) {
						logger.debug("writeMetadataOutputFile(): Number of bytes written to " + outputMetadataFilePath.getName() + ": " + totalBytesRead);
					}

					// Every matching file is deleted, including the one just copied.
					fs.delete(path, true);
					filesProcessed++;
				}
			}
			
			state = JobStatus.SUCCEEDED;
			
			if (logger.isDebugEnabled()) {
				logger.debug("writeMetadataOutputFile(): Successfully cleaned up "+filesProcessed+" files and created file " + outputMetadataFilePath);
			}
		
		} catch (IOException e) {
			throw new MapperException(MapperUtil.getResourceBundle(conf).getString("client.cleanup.output.metadata.files.error.txt"), e);
		}
		
		return state;
	}
}
