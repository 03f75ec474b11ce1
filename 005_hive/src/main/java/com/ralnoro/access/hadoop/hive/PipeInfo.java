package com.ralnoro.access.hadoop.hive;

import java.io.BufferedOutputStream;

/**
 * Mutable state holder with no methods; its package-private fields are read and set directly by
 * code in this package.
 */
class PipeInfo
{ 
    BufferedOutputStream pipe;
    byte [] SasByteArray; /* byte array to writeto pipe*/
    int SasByteArraySize;
    int SasByteTransferCount;
    int RowTransferCount;
    int OverflowTransferCount;
    int LastRowSize;

    int Sizeof_PIPE_HEADER;

    /* Column metadata */
    String colTypes = null; 
    /**
     * Fields without an initializer start as zero, false or null.
     */
    int colCount;
    String dbsastypeMap;
    
    /* Upper limit on string length */
    int stringLengthLimit;

    int SasStride;

    boolean mStop;
    
    /* Byte length of columns after padding */
    int[] byteLength_padded;
    int totalPaddedCharSpace;
    
    /* variables dealing with overflow */
    byte [] overflowArray; /* byte array to writeto pipe*/
    int overflowArraySize;
    int overflowStride;
    
    int overflowArrayInitialMax;
    int overflowArrayForeverMax;
    
    int checkTranscoding;
}
