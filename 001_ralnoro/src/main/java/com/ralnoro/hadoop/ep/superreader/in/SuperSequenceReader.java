package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.SequenceFileRecordReader;

/**
 * The record reader for SequenceFiles of the SEQUENCE type. next() encodes a record as
 * EpSequenceFileRecordReader does: a Text, Int, Long, Float or Double value as its text, any other
 * value as the results of its public get&lt;Column&gt;() methods, one per HDMD column, joined by
 * Constants.SEPARATOR; each record ends in a newline.
 */
public class SuperSequenceReader extends SuperReaderSuperClass<Writable, Writable> {

	private SequenceFileRecordReader<Writable, Writable> recordReader;

	private MetadataInfo inputFileMetadata;

	private ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

	public SuperSequenceReader(JobConf conf, FileSplit split, MetadataInfo inputMetadataInfo, Reporter reporter) throws IOException {
		super(reporter);
		setJobConf(conf);
		inputFileMetadata = inputMetadataInfo;
		recordReader = new SequenceFileRecordReader<Writable, Writable>(conf, split);
	}

	@Override
	public synchronized byte[] next() throws IOException {
		Writable key = recordReader.createKey();
		Writable value = recordReader.createValue();
		if (!recordReader.next(key, value)) {
			return null;
		}
		byteStream.reset();
		if (value instanceof Text) {
			byteStream.write(((Text) value).getBytes(), 0, ((Text) value).getLength());
		} else if (value instanceof DoubleWritable || value instanceof LongWritable || value instanceof FloatWritable || value instanceof IntWritable) {
			byteStream.write(value.toString().getBytes(Constants.UTF8));
		} else {
			ColumnMetadataInfo[] cols = inputFileMetadata.getColumns();
			for (int i = 0; i < cols.length; i++) {
				String colName = cols[i].getName();
				String colType = cols[i].getType();
				try {
					String methodName = "get" + Character.toUpperCase(colName.charAt(0)) + colName.substring(1);
					Object obj = value.getClass().getMethod(methodName).invoke(value);
					String text;
					if (EpDataTypes.DATE.equalsIgnoreCase(colType) || EpDataTypes.TIME.equalsIgnoreCase(colType) || EpDataTypes.TIMESTAMP.equalsIgnoreCase(colType)) {
						text = UtilityFunctions.getDateString((Long) obj, colType);
					} else {
						text = obj.toString();
					}
					byteStream.write(text.getBytes(Constants.UTF8));
				} catch (Exception e) {
					String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(getJobConf()).getString("reader.fake.column.read.error.fmt.txt"), colName);
					throw new IOException(msgDetail, e);
				}
				if (i + 1 < cols.length) {
					byteStream.write(Constants.SEPARATOR, 0, Constants.SEPARATOR.length);
				}
			}
		}
		byteStream.write(Constants.NEWLINE, 0, Constants.NEWLINE.length);
		return byteStream.toByteArray();
	}

	@Override
	public synchronized boolean next(Writable key, Writable value) throws IOException {
		return recordReader.next(key, value);
	}

	@Override
	public Writable createKey() {
		return recordReader.createKey();
	}

	@Override
	public Writable createValue() {
		return recordReader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		return recordReader.getPos();
	}

	@Override
	public float getProgress() throws IOException {
		return recordReader.getProgress();
	}

	@Override
	public void close() throws IOException {
		recordReader.close();
	}
}
