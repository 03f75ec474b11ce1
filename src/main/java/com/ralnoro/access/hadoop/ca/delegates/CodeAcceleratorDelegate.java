package com.ralnoro.access.hadoop.ca.delegates;

import com.ralnoro.access.hadoop.ca.CodeAcceleratorKeyWritable;
import com.ralnoro.access.hadoop.ca.hcat.HCatWrapperOutputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ResourceBundle;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;

/**
 * The map side of the code accelerator for one kind of input. Without the EP, each input record
 * is collected as it is, under a key built from its partition and order columns when a reducer
 * follows.
 *
 * @param <K> Output Key type class
 */
public abstract class CodeAcceleratorDelegate<K extends WritableComparable<?>> {
	protected final boolean isBinary;
	protected final boolean isSequence;
	protected final boolean isXML;
	protected final K key;
	protected Writable value;
	protected CodeAcceleratorKeyInfo keyInfo;
	protected final ResourceBundle resourceBundle;

	private final MetadataInfo metadata;
	private final JobConf conf;
	private final boolean hasReducer;
	private final CodeAcceleratorHelper.OutputType outputType;

	// Set on the first HCatalog record of a map-only job.
	private HCatSchema schema;
	private ColumnMetadataInfo[] columns;
	private boolean isDelimited;
	private char delim;
	private char textqual;
	private ByteOrder byteOrder;

	public CodeAcceleratorDelegate(MetadataInfo metadata, JobConf conf, ResourceBundle resourceBundle, boolean hasReducer, K key) {
		this.metadata = metadata;
		this.conf = conf;
		this.resourceBundle = resourceBundle;
		this.hasReducer = hasReducer;
		this.key = key;
		String fileType = metadata.getFileType();
		isBinary = CodeAcceleratorHelper.isBinary(fileType, metadata.getRecordFormat());
		isSequence = CodeAcceleratorHelper.isSequence(fileType);
		isXML = "XML".equalsIgnoreCase(fileType);
		outputType = CodeAcceleratorHelper.getMapOutputType(conf, hasReducer);
		switch (outputType) {
			case DELIMITED:
				value = new Text();
				break;
			case FIXED:
				value = new BytesWritable();
				break;
			default:
				break;
		}
	}

	public abstract byte[] getBytes(Writable inValue);

	public abstract byte[] computeKey(CodeAcceleratorKeyInfo keyInfo, CodeAcceleratorKeyWritable key, Writable inValue);

	public void map(WritableComparable<?> inKey, Writable inValue, OutputCollector<WritableComparable<?>, Writable> collector, Reporter reporter)
			throws IOException {
		byte[] valueArray = hasReducer ? computeKey(keyInfo, (CodeAcceleratorKeyWritable) key, inValue) : getBytes(inValue);
		setValue(valueArray, reporter);
		collector.collect(key, value);
	}

	/**
	 * The metadata of the records this delegate collects; without the EP, those of its input.
	 */
	public MetadataInfo getOutputMetadataInfo(JobConf conf) {
		return metadata;
	}

	public void setKeyInfo(CodeAcceleratorKeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public boolean isProxyStopped() {
		return false;
	}

	public void close() throws IOException {
	}

	/**
	 * Loads a record into the value in the map output type.
	 */
	protected void setValue(byte[] record, Reporter reporter) throws IOException {
		if (outputType == CodeAcceleratorHelper.OutputType.HCATRECORD) {
			if (schema == null) {
				MetadataInfo outputMetadata = getOutputMetadataInfo(conf);
				schema = HCatWrapperOutputFormat.getSchema(conf);
				columns = outputMetadata.getColumns();
				isDelimited = outputMetadata.getRecordFormat() == null
						|| RecordFormat.DELIMITED.toString().equalsIgnoreCase(outputMetadata.getRecordFormat());
				delim = outputMetadata.getFieldSeperatorChar();
				textqual = outputMetadata.getTextQualifierChar();
				byteOrder = CodeAcceleratorHelper.getByteOrder(conf);
			}
			// The collector may keep the record, so each one gets a new object.
			value = new DefaultHCatRecord(columns.length);
		}
		outputType.setValue(value, record, columns == null ? 0 : columns.length, isDelimited, delim, textqual, columns, schema, byteOrder,
				resourceBundle, reporter);
	}
}
