package com.ralnoro.access.hadoop.ca.util;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperRecordReader;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * Builds the map output key of a record from its partition columns followed by its order columns,
 * both named in the job configuration. Each value is encoded so that the key's raw byte order is
 * the order of the values: a leading byte 0 for a missing value and 1 for a present one, numbers
 * as 8 sign-adjusted big-endian bytes, text as its UTF-8 bytes ended by a 0 byte.
 */
public class CodeAcceleratorKeyInfo {
	private static final Logger logger = Logger.getLogger(CodeAcceleratorKeyInfo.class);

	/** Comma-separated names of the columns whose values choose the reducer of a record. */
	public static final String PARTITION_COLUMNS = "sas.ep.ca.partition.columns";

	/** Comma-separated names of the columns that order the records within a partition. */
	public static final String ORDER_COLUMNS = "sas.ep.ca.order.columns";

	private final CodeAcceleratorIdentifier[] keyColumns;
	private final int columnCount;
	private final char delimiter;
	private final char textQualifier;
	private final String recordFormat;
	private final ByteOrder byteOrder;

	public CodeAcceleratorKeyInfo(JobConf conf, MetadataInfo metadata) {
		ColumnMetadataInfo[] columns = metadata.getColumns();
		List<CodeAcceleratorIdentifier> identifiers = new ArrayList<CodeAcceleratorIdentifier>();
		addColumns(conf, identifiers, columns, conf.getTrimmedStrings(PARTITION_COLUMNS), true);
		addColumns(conf, identifiers, columns, conf.getTrimmedStrings(ORDER_COLUMNS), false);
		keyColumns = identifiers.toArray(new CodeAcceleratorIdentifier[identifiers.size()]);
		columnCount = columns.length;
		delimiter = metadata.getFieldSeperatorChar();
		textQualifier = metadata.getTextQualifierChar();
		recordFormat = metadata.getRecordFormat();
		byteOrder = CodeAcceleratorHelper.getByteOrder(conf);
		if (logger.isDebugEnabled()) {
			logger.debug("Key columns: partition " + Arrays.toString(conf.getTrimmedStrings(PARTITION_COLUMNS))
					+ ", order " + Arrays.toString(conf.getTrimmedStrings(ORDER_COLUMNS)));
		}
	}

	private static void addColumns(JobConf conf, List<CodeAcceleratorIdentifier> identifiers, ColumnMetadataInfo[] columns,
			String[] names, boolean partition) {
		for (String name : names) {
			int index = columns.length - 1;
			while (index >= 0 && !columns[index].getName().equalsIgnoreCase(name)) {
				--index;
			}
			if (index < 0) {
				throw new CodeAcceleratorException(MessageFormat.format(
						MapperUtil.getResourceBundle(conf).getString("ca.key.column.missing.fmt.txt"), name));
			}
			identifiers.add(new CodeAcceleratorIdentifier(columns[index], index, partition));
		}
	}

	/**
	 * Builds the key from a record in the metadata's record format: delimited, XML or fixed.
	 */
	public void buildKeyFromBytes(CodeAcceleratorKeyWritable key, byte[] record) {
		if (RecordFormat.DELIMITED.toString().equalsIgnoreCase(recordFormat)) {
			computeKeyFromDelimitedString(key, new String(record, StandardCharsets.UTF_8));
		} else if (RecordFormat.XML.toString().equalsIgnoreCase(recordFormat)) {
			computeKeyFromXML(key, new String(record, StandardCharsets.UTF_8));
		} else {
			key.reset();
			for (CodeAcceleratorIdentifier column : keyColumns) {
				ColumnMetadataInfo col = column.getColumnMetadata();
				ByteBuffer field = ByteBuffer.wrap(record, col.getIntOffset(), col.getByteLength()).order(byteOrder);
				key.add(encodeFixed(col, field), column.isPartition());
			}
		}
	}

	public void computeKeyFromDelimitedString(CodeAcceleratorKeyWritable key, String record) {
		String[] fields = CodeAcceleratorHelper.splitString(record, delimiter, textQualifier, columnCount);
		key.reset();
		for (CodeAcceleratorIdentifier column : keyColumns) {
			key.add(encodeText(column.getColumnMetadata(), fields[column.getIndex()]), column.isPartition());
		}
	}

	/**
	 * The value of a column is the text of its element, named by the column's tag or else its name.
	 */
	public void computeKeyFromXML(CodeAcceleratorKeyWritable key, String record) {
		key.reset();
		for (CodeAcceleratorIdentifier column : keyColumns) {
			ColumnMetadataInfo col = column.getColumnMetadata();
			String tag = col.getTag() != null ? col.getTag() : col.getName();
			String value = null;
			int open = record.indexOf("<" + tag + ">");
			int close = record.indexOf("</" + tag + ">");
			if (open >= 0 && close > open) {
				value = record.substring(open + tag.length() + 2, close);
			}
			key.add(encodeText(col, value), column.isPartition());
		}
	}

	/**
	 * Builds the key from the record's fields joined by the field separator, and returns those
	 * joined bytes as the value.
	 */
	public byte[] computeKeyFromHCatRecord(CodeAcceleratorKeyWritable key, HCatRecord record) {
		try {
			byte[] bytes = HCatWrapperRecordReader.getBytes(record, delimiter);
			computeKeyFromDelimitedString(key, new String(bytes, StandardCharsets.UTF_8));
			return bytes;
		} catch (HCatException e) {
			throw new CodeAcceleratorException(e);
		}
	}

	private static boolean isInteger(String type) {
		return EpDataTypes.INT.equalsIgnoreCase(type) || EpDataTypes.BIGINT.equalsIgnoreCase(type)
				|| EpDataTypes.SMALLINT.equalsIgnoreCase(type) || EpDataTypes.TINYINT.equalsIgnoreCase(type);
	}

	private static boolean isDouble(ColumnMetadataInfo col) {
		String type = col.getType();
		return EpDataTypes.DOUBLE.equalsIgnoreCase(type) || EpDataTypes.REAL.equalsIgnoreCase(type)
				|| ((EpDataTypes.DATE.equalsIgnoreCase(type) || EpDataTypes.TIME.equalsIgnoreCase(type)
						|| EpDataTypes.TIMESTAMP.equalsIgnoreCase(type)) && EpDataTypes.DOUBLE.equalsIgnoreCase(col.getCtype()));
	}

	private static byte[] encodeText(ColumnMetadataInfo col, String value) {
		if (value == null || value.trim().isEmpty()) {
			return new byte[] { 0 };
		}
		if (isInteger(col.getType())) {
			return encodeLong(Long.parseLong(value.trim()));
		}
		if (isDouble(col)) {
			return encodeDouble(Double.parseDouble(value.trim()));
		}
		byte[] text = value.getBytes(StandardCharsets.UTF_8);
		byte[] encoded = new byte[text.length + 2];
		encoded[0] = 1;
		System.arraycopy(text, 0, encoded, 1, text.length);
		return encoded;
	}

	private static byte[] encodeFixed(ColumnMetadataInfo col, ByteBuffer field) {
		int length = field.remaining();
		if (isInteger(col.getType())) {
			return encodeLong(length == 1 ? field.get() : length == 2 ? field.getShort() : length == 4 ? field.getInt() : field.getLong());
		}
		if (isDouble(col)) {
			return encodeDouble(length == 4 ? field.getFloat() : field.getDouble());
		}
		byte[] encoded = new byte[length + 1];
		encoded[0] = 1;
		field.get(encoded, 1, length);
		return encoded;
	}

	private static byte[] encodeLong(long value) {
		return ByteBuffer.allocate(9).put((byte) 1).putLong(value ^ Long.MIN_VALUE).array();
	}

	private static byte[] encodeDouble(double value) {
		long bits = Double.doubleToLongBits(value);
		return ByteBuffer.allocate(9).put((byte) 1).putLong(bits < 0 ? ~bits : bits ^ Long.MIN_VALUE).array();
	}
}
