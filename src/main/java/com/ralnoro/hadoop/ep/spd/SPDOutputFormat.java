/*
 * Turns job output into SPD data partition files plus one SPD metadata file. The record writer
 * opens its file lazily on the first write. A writer from getRecordWriter has no metadata, so that
 * first write also loads the EP's intermediate metadata through readIntermediateMetadata, polling
 * until it parses; SPDMapOutputCollector hands its metadata in instead. Each record is cut or
 * zero-padded to the metadata's record length. On close, a writer that wrote anything also writes
 * the users' metadata file from the HDMD bytes, unless that file already exists.
 */
package com.ralnoro.hadoop.ep.spd;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Writes the EP's fixed-length output records into SPD data partition files
 * (<name>.dpf.<part>.spds9, named by sas.ep.spd.output.file.name or else the output folder).
 * The EP writes its output metadata as the intermediate metadata; each task reads it, waiting for
 * the task that writes it, and the users' output metadata (sas.ep.spd.output.metadata) is written
 * from it as an SPD table.
 */
public class SPDOutputFormat extends FileOutputFormat<WritableComparable<?>, Writable> {
	private static final Logger logger = Logger.getLogger(SPDOutputFormat.class);

	private static final String INTERMEDIATE_HDMD = "spd_intermediate.sashdmd";

	/**
	 * Subclasses count too, and an unset output format class falls back to TextOutputFormat, which
	 * gives false.
	 */
	public static boolean isSPDOutputFormat(JobConf conf) {
		return SPDOutputFormat.class.isAssignableFrom(conf.getClass("mapred.output.format.class", TextOutputFormat.class));
	}

	/**
	 * One file for the whole job, in the output's temporary folder, which the job commit removes.
	 */
	public static String getIntermediateHDMD(JobConf conf) {
		// Built from the output path alone, so every task of the job resolves the same file from
		// its JobConf.
		return new Path(new Path(getOutputPath(conf), FileOutputCommitter.TEMP_DIR_NAME), INTERMEDIATE_HDMD).toString();
	}

	/**
	 * SPD stores numbers as 8-byte doubles and characters as fixed-width text.
	 */
	public static void validateSPDColumnTypes(MetadataInfo metadata, ResourceBundle resourceBundle) {
		// The type match ignores case, and the first column of any other type stops the check with
		// a CodeAcceleratorException naming that column and its type.
		for (ColumnMetadataInfo column : metadata.getColumns()) {
			String type = column.getType();
			if (!EpDataTypes.DOUBLE.equalsIgnoreCase(type) && !EpDataTypes.CHAR.equalsIgnoreCase(type)
					&& !EpDataTypes.VARCHAR.equalsIgnoreCase(type)) {
				throw new CodeAcceleratorException(MessageFormat.format(
						resourceBundle.getString("spd.output.column.type.error.fmt.txt"), column.getName(), type));
			}
		}
	}

	@Override
	public RecordWriter<WritableComparable<?>, Writable> getRecordWriter(FileSystem ignored, JobConf job, String name, Progressable progress) {
		// No metadata is passed, so the writer loads the intermediate metadata on its first
		// record. The FileSystem argument goes unused because the writer resolves its own from the
		// output path.
		return new SPDRecordWriter(job, name, null);
	}

	/**
	 * Opens its file on the first record, so a writer that gets no record leaves no file.
	 */
	static class SPDRecordWriter implements RecordWriter<WritableComparable<?>, Writable> {
		private final JobConf conf;
		private final String name;
		private MetadataInfo metadata;
		private FSDataOutputStream out;

		SPDRecordWriter(JobConf conf, String name, MetadataInfo metadata) {
			this.conf = conf;
			this.name = name;
			this.metadata = metadata;
		}

		@Override
		public void write(WritableComparable<?> key, Writable value) throws IOException {
			// Runs once per writer. Metadata given to the constructor is kept; otherwise it is
			// read here, which may block while the intermediate metadata is awaited.
			if (out == null) {
				if (metadata == null) {
					metadata = readIntermediateMetadata(conf);
				}
				String spdName = conf.get(InputParms.SPD_OUT_FILE_NAME.getConfigParm(), getOutputPath(conf).getName());
				// For spdName "sales" and name "part-00003", the file is
				// sales.dpf.part-00003.spds9 in the task's output path. Creating it without
				// overwrite fails if it already exists.
				Path file = getTaskOutputPath(conf, spdName + ".dpf." + name + ".spds9");
				out = file.getFileSystem(conf).create(file, false);
			}
			byte[] record = CodeAcceleratorHelper.getBytes(value, MapperUtil.getResourceBundle(conf));
			int recordLength = metadata.getRecordLength();
			// With a record length of 40, a 30-byte record gets 10 zero bytes appended and a
			// 50-byte one keeps its first 40. A length of zero or less writes the bytes as they
			// came.
			out.write(recordLength > 0 ? Arrays.copyOf(record, recordLength) : record);
		}

		@Override
		public void close(Reporter reporter) throws IOException {
			// This writer opened nothing, so it writes no users' metadata either.
			if (out == null) {
				return;
			}
			out.close();
			// An unset or blank setting means no users' metadata file is written.
			String userHDMD = conf.get(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), "").trim();
			if (userHDMD.length() > 0 && metadata.getHdmdBytes() != null) {
				writeSPDMetadata(new Path(userHDMD), metadata.getHdmdBytes());
			}
		}

		private void writeSPDMetadata(Path path, byte[] hdmdBytes) throws IOException {
			FileSystem fs = path.getFileSystem(conf);
			// Tasks close in any order: the first to find no file writes it, and later ones return
			// here.
			if (fs.exists(path)) {
				return;
			}
			FSDataOutputStream hdmdOut = null;
			try {
				// Parses the EP's metadata XML, marks it as SPD and points its input folder at the
				// job output, so the written metadata describes these data files.
				Hdmd hdmd = HdmdFactory.createHdmd(new InputSource(new ByteArrayInputStream(hdmdBytes)));
				hdmd.setFileType(FileType.SPD);
				hdmd.setInputDir(getOutputPath(conf).toString());
				hdmdOut = fs.create(path, false);
				hdmdOut.write(HdmdFactory.createXml(hdmd));
				logger.info("Wrote SPD output metadata " + path);
			} catch (FileAlreadyExistsException e) {
				// another task wrote it first
			} catch (JAXBException e) {
				throw new IOException(e);
			} finally {
				IOUtils.closeStream(hdmdOut);
			}
		}
	}

	/**
	 * The EP of the first task writes the intermediate metadata, so it is read again until it
	 * parses, at most sas.ep.spd.output.md.max.retries times, sas.ep.spd.output.md.retry.millis apart.
	 */
	static MetadataInfo readIntermediateMetadata(JobConf conf) throws IOException {
		Path path = new Path(getIntermediateHDMD(conf));
		FileSystem fs = path.getFileSystem(conf);
		// With the defaults of 10 retries and 1000 ms, up to 11 reads are made with a one-second
		// sleep between them, about 10 seconds of waiting before failure.
		int retries = conf.getInt(InputParms.SPD_OUTPUT_MDREAD_MAX_RETRIES.getConfigParm(), 10);
		long retryMillis = conf.getLong(InputParms.SPD_OUTPUT_MDREAD_RETRY_MILLIS.getConfigParm(), 1000);
		for (int attempt = 0;; attempt++) {
			try {
				if (fs.exists(path)) {
					// The array is sized from the file's length and filled in one read.
					byte[] bytes = new byte[(int) fs.getFileStatus(path).getLen()];
					FSDataInputStream in = fs.open(path);
					try {
						IOUtils.readFully(in, bytes, 0, bytes.length);
					} finally {
						in.close();
					}
					// A file that does not yet parse raises a MetadataException and leads to
					// another attempt. Other IOExceptions are not caught and end the loop at once.
					return new FileMetadata().getMetadata(bytes, conf, true);
				}
			} catch (MetadataException e) {
				if (attempt >= retries) {
					throw new IOException(e);
				}
			}
			// Reached when the file was missing or did not parse. Once the attempts are used up, a
			// missing file gives this message with the path.
			if (attempt >= retries) {
				throw new IOException(MessageFormat.format(MapperUtil.getResourceBundle(conf).getString("metadata.read.failed.fmt.txt"), path));
			}
			try {
				Thread.sleep(retryMillis);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends the reading as an IOException.
				throw new IOException(e);
			}
		}
	}
}
