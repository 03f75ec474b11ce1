package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads XML records of one split. A record is the text from "&lt;recordTag" followed by "&gt;" or
 * a white space up to "&lt;/recordTag&gt;"; it belongs to the split holding the first byte of its
 * start tag, so its end may lie past the split. A compressed file is read whole. The key is the
 * offset of the start tag (in uncompressed bytes).
 */
public class SuperXMLReader extends SuperReaderSuperClass<LongWritable, Text> {

	private final byte[] startTag;
	private final byte[] endTag;

	private long start;
	private long end;
	private long position;
	private long recordStart;

	private InputStream in;
	private Decompressor decompressor;
	private final DataOutputBuffer buffer = new DataOutputBuffer();

	public SuperXMLReader(Configuration conf, FileSplit split, Reporter reporter) throws IOException {
		super(reporter);
		String recordTag = conf.get(MetadataConfigParms.INPUT_META_RECORDTAG.getConfigParm());
		startTag = ("<" + recordTag).getBytes(Constants.UTF8);
		endTag = ("</" + recordTag + ">").getBytes(Constants.UTF8);

		Path file = split.getPath();
		FSDataInputStream fileIn = file.getFileSystem(conf).open(file);
		CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(file);
		start = split.getStart();
		end = start + split.getLength();
		if (codec != null) {
			decompressor = CodecPool.getDecompressor(codec);
			in = new BufferedInputStream(codec.createInputStream(fileIn, decompressor));
			start = 0;
			end = Long.MAX_VALUE;
		} else {
			fileIn.seek(start);
			in = new BufferedInputStream(fileIn);
		}
		position = start;
	}

	/**
	 * Reads the next record into buffer; false at the end of the split or of the file.
	 */
	private boolean nextRecord() throws IOException {
		while (position < end && readUntilMatch(startTag, true)) {
			int b = in.read();
			if (b == -1) {
				return false;
			}
			position++;
			// Another tag whose name starts with the record tag
			if (b != '>' && !Character.isWhitespace(b)) {
				continue;
			}
			recordStart = position - startTag.length - 1;
			buffer.reset();
			buffer.write(startTag);
			buffer.write(b);
			return readUntilMatch(endTag, false);
		}
		return false;
	}

	/**
	 * Reads up to and including match; outside the start tag search every byte goes to buffer.
	 * The start tag search gives up at the split end unless a match has begun before it.
	 */
	private boolean readUntilMatch(byte[] match, boolean withinSplit) throws IOException {
		int i = 0;
		while (true) {
			int b = in.read();
			if (b == -1) {
				return false;
			}
			position++;
			if (!withinSplit) {
				buffer.write(b);
			}
			if (b == match[i]) {
				if (++i >= match.length) {
					return true;
				}
			} else {
				i = (b == match[0]) ? 1 : 0;
			}
			if (withinSplit && i == 0 && position >= end) {
				return false;
			}
		}
	}

	@Override
	public synchronized boolean next(LongWritable key, Text value) throws IOException {
		if (nextRecord()) {
			key.set(recordStart);
			value.set(buffer.getData(), 0, buffer.getLength());
			return true;
		}
		return false;
	}

	/**
	 * Gives the next record with a newline appended, or null at the end of the split.
	 */
	@Override
	public synchronized byte[] next() throws IOException {
		if (!nextRecord()) {
			return null;
		}
		buffer.write(Constants.NEWLINE);
		byte[] record = new byte[buffer.getLength()];
		System.arraycopy(buffer.getData(), 0, record, 0, record.length);
		return record;
	}

	@Override
	public LongWritable createKey() {
		return new LongWritable();
	}

	@Override
	public Text createValue() {
		return new Text();
	}

	@Override
	public long getPos() throws IOException {
		return position;
	}

	@Override
	public float getProgress() throws IOException {
		if (end == Long.MAX_VALUE || start == end) {
			return 0.0f;
		}
		return Math.min(1.0f, (position - start) / (float) (end - start));
	}

	@Override
	public void close() throws IOException {
		try {
			in.close();
		} finally {
			if (decompressor != null) {
				CodecPool.returnDecompressor(decompressor);
			}
		}
	}
}
