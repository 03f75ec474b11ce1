package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.superreader.SuperReaderNativeSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.Reporter;

/**
 * The NativeBuffer form of next fills the buffer; the key/value form gives each line (without its
 * newline) to a caller of the RecordReader API. The byte[] form always returns null.
 */
public class DelimitedNativeReader<K, V> extends SuperReaderNativeSuperClass<K, V> {

    private SuperLineRecordReader liner;

    public DelimitedNativeReader(Configuration conf, FileSplit split, Reporter reporter)
        throws IOException {
        super(reporter);
        liner = new SuperLineRecordReader(conf,split);
        // Header lines exist only at the start of a file. Only the split starting at offset 0
        // skips them; any other split would drop real data lines.
        if ( split.getStart() == 0 ) {
            int linesToSkip = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(),0);
            Text tempText = new Text();
            while ( linesToSkip > 0 ) {
                // The skipped line's text is discarded. The loop runs exactly the configured count
                // whatever next returns.
                liner.next(null,tempText);
                linesToSkip = linesToSkip - 1;
            }
        }
    }

    public void close() throws IOException {
        liner.close();
    }

    public K createKey() {
        return null;
    }

    public V createValue() {
        return (V) liner.createValue();
    }

    public long getPos() throws IOException {
        return liner.getPos();
    }

    public synchronized boolean next(K key, V value) throws IOException {
        return liner.next(null, (Text) value);
    }

    public float getProgress()
        throws IOException {
        return liner.getProgress();
    }

    public byte[] next()
        throws IOException {
        return null;
    }

    public boolean next(NativeBuffer nativeBuffer)
        throws IOException {
        boolean gotRec = false;
        NativeBuffer.NativeTextBuffer nativeTextBuffer = nativeBuffer.getTextBuffer();
        // If the next function returns a true (meaning we got a record) we
        // append the newline character to the NFBuffer.  Otherwise false
        // is returned and the caller is told no more records.
        if ( liner.next(null,nativeTextBuffer) ) {
           nativeTextBuffer.append(Constants.NEWLINE, 0, Constants.NEWLINE.length);
           // rowArraySize counts the records appended to the buffer, one per line read.
           nativeBuffer.rowArraySize += 1;
           gotRec = true;
        }
        return gotRec;
    }

}
