package com.ralnoro.hadoop.ep.superreader.in;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.hadoop.ep.superreader.SuperReaderSuperClass;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.Reporter;

/** The record retruner for EP. Extends SuperReaderSuperClass. 
 *  Implements RecordReader<LongWritable,Text>
 */
public class SuperDelimitedReader extends SuperReaderSuperClass<LongWritable, Text> {
    
    private LineRecordReader liner;
    

    public SuperDelimitedReader(Configuration conf, FileSplit split,Reporter reporter) 
                       throws IOException {
        super(reporter);
        this.liner= new LineRecordReader(conf,split);
        // Header lines are skipped only by the split that starts at offset 0, so each file drops
        // them once.
        if (split.getStart() == 0 ) {
            /** There may be dragons here. 
             *  We want to know how many lines need to be skipped.
             *  This call is only for the first split for a file.
             */
            int headerLines = conf.getInt(MetadataConfigParms.INPUT_META_HEADERLINES.getConfigParm(), 0);
            LongWritable lw = new LongWritable();
            Text te= new Text();
            // next()'s result is ignored. A count larger than the file's line count just exhausts
            // the reader, and zero or a negative count skips nothing.
            while(headerLines > 0) {
                this.liner.next(lw,te);
                headerLines--;
            }
        }
    }
    
    


    /** This method closes the recordReader
     *   
     */
    @Override
    public void close() throws IOException {
        this.liner.close();
    }


    /** Creates the key
     *   
     */
    @Override
    public LongWritable createKey() {
        return this.liner.createKey();
    }
    
    /** Creates the value
     *   
     */
    @Override
    public Text createValue() {
        return this.liner.createValue();
    }

    

    /** Gets the position of the recordReader.
     *  
     */
    @Override
    public long getPos() throws IOException {
        return liner.getPos();
    }
    
    @Override
    public synchronized boolean next(LongWritable key, Text value) throws IOException {
        // Unlike next(), this returns lines without an appended newline.
        return liner.next(key, value);
    }
    
    
    /** Gets the progress of the recordReader
     *  
     */
    @Override
    public float getProgress() throws IOException {
        return liner.getProgress();
    }
    
    /** Gives the the next record (byte[]) that needs to be fed 
     *  into the job. 
     *   
     */
    @Override
    public byte[] next() throws IOException {
        byte[] b=null;
        Text te = this.liner.createValue();
        LongWritable  lw = this.liner.createKey();
        // LineRecordReader strips the line terminator, so one newline is added back. At the end of
        // the split b stays null.
        if (next(lw,te)) {
        	
        	// Append the newline character to every record
        	te.append(Constants.NEWLINE, 0, Constants.NEWLINE.length);
        	
            // Only getLength bytes are copied, because the backing buffer may be longer.
            int size = te.getLength();
            byte[]  temp= te.getBytes();
            b = new byte[size];
            System.arraycopy(temp,0,b,0,size);
        }
        return b;
    }

}
