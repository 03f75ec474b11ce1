package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/** The record reader to be returned for the SequenceFile 
 *  for custom classes/avro etc.
 * 
 */
public class SuperCustomSequenceReader extends SuperReaderSuperClass<Writable, Writable> {
    
    
    private RecordReader<Writable,Writable> userRecordReader;
    
    /**
     * Set by setUserRecordReader: -2 for BytesWritable values, 50001 for Text values. Both next
     * methods branch on it.
     */
    private int valueDataType;
    /**
     * conf and split are not used. The reader has no source until setUserRecordReader is called,
     * and every other method uses it.
     */
    public SuperCustomSequenceReader(Configuration conf, FileSplit split,Reporter reporter) 
                       throws IOException {
        super(reporter);
    } 
    
    public RecordReader<Writable, Writable> getUserRecordReader() {
        return userRecordReader;
    }

    public void setUserRecordReader(RecordReader<Writable, Writable> _recordReader) throws IOException {
        // A value is created only to find its class.
        Writable value = _recordReader.createValue();
        this.userRecordReader=_recordReader;
        /** At this point we have created a valid key/value pair for the 
         *  input file. Incase we fail then we will die at this point.
         */
         
        if ( value instanceof  BytesWritable)
            this.valueDataType=-2;
        else  if ( value instanceof Text)
            this.valueDataType = 50001;
        else {
                // The user reader is already assigned at this point, so it stays set even when
                // this is thrown.
                throw new IOException("User specified record reader returns a Key/Value pair that"
                        + " is not supported by the framework.");

        }
    }

    public RecordReader<Writable, Writable> getRecordReader() {
        return this.userRecordReader;
    }

    /**
     * No type check is made here, so valueDataType keeps its previous value. If it was never set
     * it is 0, and next() takes the BytesWritable path.
     */
    public void setRecordReader(RecordReader<Writable, Writable> _recordReader) {
        this.userRecordReader=_recordReader; 
    }
    
    
    /** This method closes the recordReader
     *   
     */
    @Override
    public void close() throws IOException {
        this.userRecordReader.close();
    }


    /** Creates the key
     *   
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Writable createKey() {
        return this.userRecordReader.createKey();
    }
    
    
    /** Creates the value
     *   
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Writable createValue() {
        return this.userRecordReader.createValue();
    }
   

    /** Gets the position of the recordReader.
     *  
     */
    @Override
    public long getPos() throws IOException {
        return userRecordReader.getPos();
    }
    
    /** Gets the progress of the recordReader
     *  
     */
    @Override
    public float getProgress() throws IOException {
        return userRecordReader.getProgress();
    }

    /** Gives the the next record (byte[]) that needs to be fed 
     *  into the job. 
     *   
     */
    @Override
    @SuppressWarnings("rawtypes")
    public byte[] next() throws IOException {
        Writable k1=null,v1=null;
        byte[] b=null;
        boolean  hasNext=false;
        // New key and value objects are made on every call.
        v1=userRecordReader.createValue();
        k1=userRecordReader.createKey();
        hasNext=userRecordReader.next(k1,  v1); 
        if (!hasNext) return null;
        
        /** We got the next record. Find the pay load.
         *  Figure out if you would want to get the byte[].
         */
        
        if (this.valueDataType==50001) {
            // This is a delimited reader.
           Text t = (Text)v1;
           int ssize=t.getLength();
           byte[] bytes=t.getBytes();
           // getBytes returns the backing buffer, which may be longer than getLength. For example,
           // "abc" in an 8-byte buffer gives ssize 3 and index 2. An empty value gives index -1.
           int index = ( (bytes.length>=ssize)? (ssize-1) : (bytes.length-1));
           // A record ending in LF or CR is copied as it is. Otherwise one newline is appended, so
           // 3 bytes become 4. An empty record becomes a single newline.
           if (index < 0 || !((bytes[index]==Constants.NEWLINE[0]) ||
               (bytes[index]==Constants.CR[0]) )) {
              // The newline character is missing and needs to be added. 
              b = new byte[ssize+1];
              System.arraycopy(bytes,0,b,0,ssize);  
              System.arraycopy(Constants.NEWLINE,0,b,ssize,Constants.NEWLINE.length);
              return b;
           } else {
             b = new byte[ssize];
             System.arraycopy(bytes,0,b,0,ssize); 
             return b;
           }
        } 
        // This is the non delimited flow.
        BytesWritable bw = (BytesWritable)v1;
        int size = bw.getLength();
        b=bw.getBytes();
        // The backing buffer is returned directly only when it is exactly full. Otherwise it is
        // trimmed, so length 5 with capacity 8 gives a 5-byte copy.
        if (size == b.length)
            return b;
        byte[] temp=new byte[size];
        System.arraycopy(b,0,temp,0,size);
        return temp;
    }


    /** Gets the next key/value pair from the split for the map.
     *  
     */
    @Override
    public synchronized boolean next(Writable key, Writable value) throws IOException {
        // The key is ignored. The value must be of the class recorded in valueDataType, and it
        // receives the payload including any appended newline.
        byte[] b=next();
        if ( b == null) return false;
        if (this.valueDataType==50001 ) {
            Text t=(Text)value;
            t.set(b,0,b.length);
        } else {
            BytesWritable bw = (BytesWritable)value;
            bw.set(b,0,b.length); 
        }
        
        return true;
    }
    
}
