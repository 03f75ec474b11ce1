package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperRecordReader;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.EpRecordReader;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.model.InputData;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatBaseInputFormat;

/**
 * This class is used to return the records read through the user defined RecordReader to 
 * SAS/ACCESS to Hadoop. If the value returned by the user RecordReader is an HCatRecord then
 * the static method of HCatWrapperRecordReader is used to convert it to a byte array. Else it
 * will just use the value as is and convert it to byte array if it is not byte array. 
 *
 * @param <V> type of the value supported by the RecordReader
 * @param <K> type of the key supported by the RecordReader
 */
public class CustomFileRecordReader<V, K> extends EpRecordReader implements
RecordReader<K, V>{

	/**
	 * Store an instance of user supplied RecordReader
	 */
	private RecordReader<K, V> userReader;

	/**
	 * Byte array output stream for returning data read from the file in byte array
	 */
	private ByteArrayOutputStream inputByteStream = null;

	/**
	 * Type of value returned by user RecordReader. 
	 */
	private int valueDataType  = 50000;

	/**
	 * Configuration object that contains the information for the user RecordReader
	 */
	private Configuration conf;
	
	/**
	 * Separator character for DefaultHcatRecord
	 */
	private char delimiter;

	/**
	 * List of field names in DefaultHcatRecord
	 */
	private List<String> fieldNames;

	/**
	 * Schema for the dataset
	 */
	private HCatSchema schema;
	
	/**
	 * Information about the InputMetadata
	 */
	private MetadataInfo inputMetadata;


	/**
	 * Constructor
	 * @param job Configuration object that is passed to user RecordReader
	 * @param reporter 
	 * @throws IOException
	 */
	public CustomFileRecordReader(Configuration job, Reporter reporter) throws IOException {
		super(job,reporter);
		conf = job;
		// The 64 KiB starting capacity grows as needed. The stream is reset and reused for every
		// block.
		inputByteStream = new ByteArrayOutputStream(BUFFER_SIZE);
	}

	/**
	 * With this constructor and the next one, conf and inputByteStream stay null. Only the
	 * (Configuration, Reporter) constructor prepares them for setRecordReader and getDataBlock.
	 */
	public CustomFileRecordReader(InputStream in, long offset, long endOffset,
			int maxLengthPerLine) {
		super(in, offset, endOffset, maxLengthPerLine);
	}

	public CustomFileRecordReader(InputStream in, long offset, long endOffset, Configuration job)
			throws IOException {
		super(in, offset, endOffset, job);
	}

	public RecordReader<K, V> getRecordReader(){
		return this.userReader;
	}

	/**
	 * This function will set the user defined RecordReader value data type and get some information
	 * of the value returned. This is called from CustomFileInputFormat getRecordReader.
	 * @param userReader RecordReader object instantiated by user in CustomFileInputFormat
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void setRecordReader(RecordReader<K, V> userReader) throws IOException {
		// Call this before any read. Until then valueDataType stays 50000 and next() throws.
		this.userReader = userReader;
		String recordFormat = conf.get(MetadataConfigParms.INPUT_META_RECFM.getConfigParm());
		// The type is probed on a value from createValue(), so the user reader must return an
		// instance of its real value class there.
		V value = userReader.createValue();
		if(value instanceof BytesWritable){
			valueDataType = -2;
		}else if(value instanceof Text){
			// A Text value whose record format is neither JSON nor DELIMITED leaves 50000 and is
			// rejected below.
			if(recordFormat.equalsIgnoreCase("JSON"))
				valueDataType = 50002;
			else if(recordFormat.equalsIgnoreCase("DELIMITED"))
				valueDataType = 50001;
		}else if(value instanceof DefaultHCatRecord || value instanceof HCatRecord){
			// HCatalog records need the table schema, field names and separator to be serialised
			// in next(). conf must be a JobConf here.
			schema = HCatBaseInputFormat.getTableSchema(this.conf);
			this.fieldNames = schema.getFieldNames();
			inputMetadata = MapperUtil.getMetadataFromFile((JobConf) conf);
			this.delimiter = inputMetadata.getFieldSeperatorChar();
			valueDataType = 50004;
		}
		if(valueDataType == 50000){
			throw new IOException("User specified record reader returns a Key/Value pair that is not supported by the framework.");
		}
	}

	public void close() throws IOException {
		super.close();
		userReader.close();
		inputByteStream.close();
	}

	public K createKey() {
		return userReader.createKey();
	}

	public V createValue() {
		return userReader.createValue();
	}

	public long getPos() throws IOException {
		return userReader.getPos();
	}

	/**
	 * The caller's key and value are not filled here. Records are pulled through processNext.
	 */
	public synchronized boolean next(K key, V value) throws IOException {
		return processNext(this);
	}

	public float getProgress() throws IOException {
		return userReader.getProgress();
	}

	/**
	 * With numRecordsPerBlock 100 and 40 records left, the block holds 40 records and control is
	 * 3. With 250 left it holds 100 and control is not set. A value of 0 or less still yields one
	 * record per block.
	 */
	public InputData getDataBlock(int numRecordsPerBlock) throws IOException {
		InputData inputData = new InputData();
		byte bytes [] = null;

		int recCount = 0;
		// reset keeps the buffer's capacity. toByteArray copies, so a returned block is not
		// changed by later calls.
		inputByteStream.reset();
		while (true) {

			bytes = next();
			// no more records: mark end of data
			if(bytes == null){
				inputData.setControl(Constants.TKHDP_INPUT_END_OF_DATA);
				break;
			}

			inputByteStream.write(bytes,0,bytes.length);

			if (++recCount >= numRecordsPerBlock){
				break;
			}
		}
		inputData.setNumberOfRecords(recCount);
		inputData.setData(inputByteStream.toByteArray());
		inputData.setDataLength(inputData.getData().length);
		return inputData;
	}
	
	/**
	 * This function will read the value from the user RecordReader
	 * convert it to byte array and return it.
	 * @return byte array containing the raw data, or null if there are no more records
	 * @throws IOException 
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private byte [] next() throws IOException {
		byte recordBytes[] = null;
		int size = 0;
		int lastCharPos = 0;
		K key;
		V value;
		// Fresh key and value objects per record, so text appended in the JSON case never carries
		// over.
		key = userReader.createKey();
		value = userReader.createValue();
		if (userReader.next(key, value)) {
			
			switch(valueDataType){
			case -2:
				BytesWritable record = (BytesWritable) value;
				recordBytes  = record.copyBytes();
				break;
			case 50001:
				Text recordText = (Text) value;
				size = recordText.getLength();
				byte[] textBytes = recordText.getBytes();
				// Text's backing array can be longer than getLength, so only size bytes are used.
				// "a,b" gives size 3, checks index 2, and becomes 4 bytes ending in one newline
				// byte. Empty text gives lastCharPos -1 and a single newline byte.
				lastCharPos = textBytes.length >= size ? size - 1 : textBytes.length - 1;
				if (lastCharPos < 0 || (textBytes[lastCharPos] != Constants.NEWLINE[0] && textBytes[lastCharPos] != Constants.CR[0])) {
					recordBytes = new byte[size + 1];
					System.arraycopy(textBytes, 0, recordBytes, 0, size);
					System.arraycopy(Constants.NEWLINE, 0, recordBytes, size,
							Constants.NEWLINE.length);
				} else {
					recordBytes = new byte[size];
					System.arraycopy(textBytes, 0, recordBytes, 0, size);
				}
				break;
			case 50002:
				// The trim is used only for the trailing-comma test. The copied bytes keep any
				// surrounding whitespace. {"a":1} becomes {"a":1},; a blank line gets no comma.
				recordText = (Text) value;
				String textString = recordText.toString().trim();
				if (!textString.isEmpty() && textString.charAt(textString.length() - 1) != Constants.COMMA[0]) {
					// append comma to the record if not available
					recordText.append(Constants.COMMA, 0, Constants.COMMA.length);
				}
				textBytes = recordText.getBytes();
				recordBytes = new byte[recordText.getLength()];
				System.arraycopy(textBytes, 0, recordBytes, 0, recordBytes.length);
				break;
			case 50004:
				// Serialised fields are followed by one newline byte, giving allBytes.length + 1
				// bytes. Another HCatRecord kind is copied into a DefaultHCatRecord first.
				byte[] allBytes = HCatWrapperRecordReader.getBytes(value instanceof DefaultHCatRecord
						? (DefaultHCatRecord) value : new DefaultHCatRecord(((HCatRecord) value).getAll()),
						this.delimiter, this.fieldNames, this.schema);
				size = allBytes.length;
				recordBytes = new byte[size+1];
				System.arraycopy(allBytes, 0, recordBytes, 0, size);
				System.arraycopy(Constants.NEWLINE, 0, recordBytes, size, Constants.NEWLINE.length);
				break;
			default:
				throw new IOException("Custom reader received a Key/Value pair that is not supported by the framework.");
			}
		}
		return recordBytes;
	}

}
