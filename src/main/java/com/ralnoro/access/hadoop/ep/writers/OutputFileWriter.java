/*
 * Wraps one Hadoop FileSystem output stream. Each constructor resolves a path, either from job
 * metadata through WriterUtils, from a string or from a Path, and creates the file right away. The
 * name is kept so that delete() can remove the file later. write() flushes after every chunk.
 * close() releases the stream once and sets it to null, so later writes fail with an IOException
 * and a second close does nothing.
 */
package com.ralnoro.access.hadoop.ep.writers;

import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.WriterUtils;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class OutputFileWriter {
	private static Logger logger = Logger.getLogger(OutputFileWriter.class);
	/**
	 * Set to null once a close succeeds; write() checks for this and throws instead of writing.
	 */
	private FSDataOutputStream outputStream;
	private String fileName;
	private JobConf jobConf;
	
	public OutputFileWriter(JobConf jobConf, MetadataInfo outputFileMetadataInfo) throws IOException {
		this.jobConf = jobConf;
		// WriterUtils builds the name from the job configuration and the output metadata. Creating
		// the file here makes creation errors surface from the constructor rather than on the
		// first write.
		this.fileName = WriterUtils.getOutputDataFileName(jobConf, outputFileMetadataInfo);
		this.outputStream = createFile(new Path(fileName));
	}
	
	public OutputFileWriter(JobConf jobConf, String filename) throws IOException {
		this.jobConf = jobConf;
		this.fileName = filename;
		this.outputStream = createFile(new Path(filename));
	}
	
	/**
	 * fileName is the path's text with this constructor, so delete() finds the file.
	 */
	public OutputFileWriter(JobConf jobConf, Path filePath) throws IOException {
		this.jobConf = jobConf;
		this.fileName = filePath.toString();
		this.outputStream = createFile(filePath);
	}
	
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Flushing after each call pushes every chunk to the stream immediately, so the bytes written
	 * by one call are not held back until close.
	 */
	public void write(byte[]data, int offset, int len) throws IOException {
		if(outputStream == null) {
			String msgDetail = MapperUtil.getResourceBundle(jobConf).getString("writer.no.data.output.file.error.txt");
			throw new IOException(msgDetail);			
		}
        outputStream.write(data, offset, len); 
        outputStream.flush();
	}

	/**
	 * The IOException is logged, not thrown. The stream is set to null only after a successful
	 * close, so after a failed close a later call tries again.
	 */
	public void close() {
		if(outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch(IOException e){
				String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("client.io.close.error.fmt.txt"), "FSDataOutputStream");
				logger.error(msgDetail);
			}
		}
	}
	
	/**
	 * Closes first so the stream is released before the file is removed. The non-recursive delete
	 * fits because the name points at a single file.
	 */
	public void delete() throws IOException {
		this.close();
		FileSystem fs = FileSystem.get(jobConf);
		fs.delete(new Path(fileName), false);
	}

    /**
     * FileSystem.create(Path) overwrites an existing file by default. A null stream is still
     * turned into an IOException whose message names the path.
     */
    private FSDataOutputStream createFile(Path filePath) throws IOException {
        FileSystem fs = FileSystem.get(jobConf);
        FSDataOutputStream outStream = fs.create(filePath);
        if(outStream == null) {
        	String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("communication.server.output.data.file.write.error.fmt.txt"), filePath);
        	throw new IOException(msgDetail);
        }
        return outStream;
    }
}
