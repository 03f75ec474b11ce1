/*
 * Wraps a user RecordReader: the key/value methods pass straight through, and next() turns each
 * record into a byte array whose form depends on the value type found when the user reader is set.
 * setUserRecordReader must be called before any other method, since every delegate uses userReader
 * and the conversion uses valueDataType. Binary values are copied as they are, delimited text gets
 * a newline when it lacks one, and JSON text gets a trailing comma.
 */
package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class SuperCustomReader<V, K>
    extends SuperReaderSuperClass<K,V> {

    private RecordReader<K,V> userReader;
    // 50000 = unknown, -2 = binary, 50001 = delimited text, 50002 = JSON text
    private int valueDataType = 50000;
    private Configuration conf;

    public SuperCustomReader(Configuration conf, FileSplit split, Reporter reporter) {
        super(reporter);
        this.conf = conf;
    }

    public RecordReader<K,V> getUserRecordReader() {
        return userReader;
    }

    public void setUserRecordReader(RecordReader<K,V> reader)
        throws IOException {
        String recordFormat = conf.get(MetadataConfigParms.INPUT_META_RECFM.getConfigParm());
        V value = reader.createValue();
        // The reader is stored before the type check, so it stays set even when the check throws.
        userReader = reader;
        // A BytesWritable value is accepted whatever the record format says.
        if ( value instanceof BytesWritable )
            valueDataType = -2;
        else if ( value instanceof Text ) {
            // Text with a record format other than JSON or DELIMITED leaves the value unknown and
            // is rejected below.
            if (  recordFormat.equalsIgnoreCase("JSON") )
                valueDataType = 50002;
            else if (recordFormat.equalsIgnoreCase("DELIMITED"))
                valueDataType = 50001;
        }
        if (  valueDataType == 50000 ) {
                throw new IOException("User specified record reader returns a Key/Value pair that is not supported by the framework.");
        }
    }

    @Override
    public void close()
            throws IOException {
        userReader.close();
    }

    @Override
    public K createKey() {
        return userReader.createKey();
    }

    @Override
    public V createValue() {
        return userReader.createValue();
    }

    @Override
    public long getPos()
            throws IOException {
        return userReader.getPos();
    }

    @Override
    public float getProgress()
            throws IOException {
        return userReader.getProgress();
    }

    @Override
    public synchronized boolean next(K key, V linevalue)
            throws IOException {
        return userReader.next(key,linevalue);
    }

    @Override
    public synchronized byte[] next()
            throws IOException {
        byte[] recordBytes=null;
        // A new key and value for each call, so nothing from an earlier record carries over.
        K key = userReader.createKey();
        V linevalue = userReader.createValue();
        // Goes through this class's next so the call holds the same lock as the key/value form.
        if ( next(key,linevalue) ) {
            switch (valueDataType) {
                case -2:
                    BytesWritable record = (BytesWritable)linevalue;
                    // Only the valid bytes, not the padded backing array.
                    recordBytes = record.copyBytes();
                    break;
                case 50001:
                    Text recordText = (Text)linevalue;
                    int size = recordText.getLength();
                    byte[] allBytes = recordText.getBytes();
                    int lastCharPos;
                    // lastCharPos is the index of the last valid byte; example: "abc" has size 3,
                    // so it is 2.
                    if ( allBytes.length >= size )
                        lastCharPos = size - 1;
                    else
                        lastCharPos = allBytes.length - 1;
                    // A negative index means empty text, which becomes a lone newline; a trailing
                    // CR or newline counts as an existing line end.
                    if ( lastCharPos < 0 ||
                         (allBytes[lastCharPos] != Constants.NEWLINE[0] &&
                          allBytes[lastCharPos] != Constants.CR[0]) ) {
                        // Example: "abc" becomes "abc" plus a newline at index 3, 4 bytes in all;
                        // "abc" already ending in a newline is copied at its 4 bytes.
                        recordBytes = new byte[size + 1];
                        System.arraycopy(allBytes, 0, recordBytes, 0, lastCharPos + 1);
                        System.arraycopy(Constants.NEWLINE,0,recordBytes,size,Constants.NEWLINE.length);
                    }
                    else {
                        recordBytes = new byte[size];
                        System.arraycopy(allBytes, 0, recordBytes, 0, recordBytes.length);
                    }
                    break;
                case 50002:
                    recordText = (Text)linevalue;
                    // Each JSON record must end with a comma, and one is added only if the trimmed
                    // text lacks it. A blank value is sent as it is, with no comma.
                    String textString = recordText.toString().trim();
                    if ( !textString.isEmpty() && textString.charAt(textString.length() - 1 ) != Constants.COMMA[0] ) {
                        // This changes the Text in place, which is fine because it was made fresh
                        // for this call.
                        recordText.append(Constants.COMMA, 0, Constants.COMMA.length);
                    }
                    // append may reallocate the backing array
                    allBytes = recordText.getBytes();
                    recordBytes = new byte[recordText.getLength()];
                    System.arraycopy(allBytes, 0, recordBytes, 0, recordBytes.length);
                    break;
                default:
                    throw new IOException("Custom reader received a Key/Value pair that is not supported by the framework.");
            }
        }
        // Null when the user reader has no more records.
        return recordBytes;
    }
}
