/*
 * Packs column values into a byte buffer and writes it in chunks to a named pipe. Each chunk is a
 * 16-byte header followed by value bytes, and possibly by bytes from a separate overflow buffer.
 * The header holds the data byte count (without the header), the row count, the overflow byte
 * count and the header size. The put methods append values, call a hard flush first when a value
 * would not fit, and advance byteTransferCount. flush sends the chunk and resets the counters. A
 * caller must call openPipe before any flush that writes, and incrementRowTransferCount once per
 * row so the header row count is right.
 */
package com.ralnoro.access.hadoop.hive;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.Arrays;

class PipeInfo
{
   // pipe
   BufferedOutputStream pipe;
   
   /**
    * Volatile so that a cancelReads call made on one thread is seen by isStopped on another.
    */
   private volatile boolean mStop;

   // sasByteArray
   byte [] sasByteArray;
   private final int pipeHeaderSize = 16;
   /**
    * Capacity checked by the put methods; every constructor sets it to the same value as
    * sasByteArray.length.
    */
   private int sasByteArraySize;

   /**
    * Next write offset in sasByteArray; it starts at 16 so the header slots stay free until flush
    * fills them.
    */
   private int byteTransferCount;
   private int rowTransferCount;
   /**
    * Bytes appended to overflowArray since the last chunk was written; flush sends them right
    * after the main buffer and then resets this to zero.
    */
   private int overflowTransferCount;

   String colTypes;
   int colCount;
   String dbsastypeMap;
   int stringLengthLimit;

   // bind
   final int[] byteLength_padded;

   byte [] overflowArray; 

   /**
    * No constructor sets this, so it stays 0 until reallocOverflowArray grows the array and
    * records the new size.
    */
   int overflowArraySize;
   /**
    * Room that must remain in the overflow array for a soft flush to proceed without growing; only
    * the BindInfo constructor sets it, otherwise it is 0.
    */
   int overflowStride;
   
   int overflowArrayInitialMax ;
   int overflowArrayForeverMax ;

   private boolean checkTranscoding;


   private static final int PIPE_HEADER_SIZE = 16;

   /**
    * Four zero bytes written in place of a null string or byte value.
    */
   private static final byte[] CHAR_MISSING = new byte[4];
   private static final byte[] ERROR_BYTES = new byte[8];
   /**
    * Filled once in the static block from the platform checks; constructors require callers to
    * pass exactly these bytes.
    */
   private static final byte[] DOUBLE_MISSING = new byte[8];

   final int testCase;

   static final int TEST1 = 1;
   static final int TEST2 = 2;
   static final int TEST3 = 3;
   static final int TEST4 = 4;

   private static final int INTEGER_BYTES = 4;
   private static final int DOUBLE_BYTES = 8;

   /**
    * Chooses the missing-double byte pattern by checking the OS name first and only then the
    * native byte order, so Windows wins even on a little-endian CPU.
    */
   static
   {
      Arrays.fill(ERROR_BYTES,(byte)0xFF);
      Arrays.fill(CHAR_MISSING,(byte)0);

      // DEFAULT PLATFORM
      // 1. Windows
      // 2. Little Endian
      // 3. Otherwise BIG ENDIAN
      //
      if (System.getProperty("os.name").indexOf("Windows") >= 0)
      {
         // WINDOWS
         byte [] d = {0,0,0,0,0,(byte)0xd1,(byte)0xff,(byte)0xff};
         System.arraycopy(d,0,DOUBLE_MISSING,0,d.length);
      }
      else if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
      {
         byte [] d = {0,0,0,0,0,(byte)0xfe,(byte)0xff,(byte)0xff};
         System.arraycopy(d,0,DOUBLE_MISSING,0,d.length);
      }
      else // BIG ENDIAN
      {
         byte [] d = {(byte)0xff,(byte)0xff,(byte)0xfe,0,0,0,0,0};
         System.arraycopy(d,0,DOUBLE_MISSING,0,d.length);
      }
   }

   /**
    * Uses testCase 0 and still checks the caller's macMissing against the platform pattern.
    */
   public PipeInfo(int dataArraySize,int overflowArrayMin,int overflowArrayMax,
                   int charCols_projected,byte[] macMissing) {
      this(dataArraySize, overflowArrayMin, overflowArrayMax, charCols_projected,macMissing,
           0);
   }

   /**
    * Passes DOUBLE_MISSING itself, so the missing-value check in the delegated constructor always
    * passes.
    */
   public PipeInfo(int dataArraySize,int overflowArrayMin,int overflowArrayMax,
                   int charCols_projected,int testCase) {
      this(dataArraySize, overflowArrayMin, overflowArrayMax, charCols_projected,DOUBLE_MISSING,
           testCase);
   }

   /**
    * Throws a RuntimeException that prints both byte arrays when macMissing differs from the
    * platform pattern. colTypes, overflowStride and the other bind fields keep their defaults
    * here.
    */
   public PipeInfo(int dataArraySize,int overflowArrayMin,int overflowArrayMax,
                   int charCols_projected,byte[] macMissing,int testCase)
   {
      // bindPipeCursor/readPipeCursor
      if ( !Arrays.equals( DOUBLE_MISSING, macMissing))
      {
         throw new RuntimeException("MACMISSING check failed: expected= " + Arrays.toString( DOUBLE_MISSING) +
                                    ", actual= " + Arrays.toString( macMissing));
      }

      // Fetch Control
      mStop = false;
      byteTransferCount = PIPE_HEADER_SIZE;
      rowTransferCount = 0;

      // One entry per projected character column; this constructor leaves every entry at 0.
      byteLength_padded = new int[charCols_projected];

      // sasByteArray
      sasByteArraySize = dataArraySize; // Set this to fill the pipe
      sasByteArray = new byte[dataArraySize];

      // overflowArray
      overflowArrayInitialMax = overflowArrayMin;
      overflowArrayForeverMax = overflowArrayMax;
      // The array starts at the minimum size, while overflowArrayForeverMax caps any later growth.
      overflowArray = new byte[overflowArrayMin];

      this.testCase = testCase;
   }

   public PipeInfo(int dataArraySize,int overflowArrayMin,int overflowArrayMax,
                   int charCols_projected,byte[] macMissing, BindInfo bindinfo) throws UnsupportedEncodingException
   {
      this(dataArraySize,overflowArrayMin,overflowArrayMax,charCols_projected,macMissing,0,bindinfo);
   }

   /**
    * Same checks and buffer setup as the other constructor, plus the column layout copied from
    * bindInfo. colTypes and dbsastypeMap are decoded from bytes as UTF-8.
    */
   public PipeInfo(int dataArraySize,int overflowArrayMin,int overflowArrayMax,
                   int charCols_projected,byte[] macMissing, int testCase, BindInfo bindInfo) throws UnsupportedEncodingException
   {
      // bindPipeCursor/readPipeCursor
      if ( !Arrays.equals( DOUBLE_MISSING, macMissing))
      {
         throw new RuntimeException("MACMISSING check failed: expected= " + Arrays.toString( DOUBLE_MISSING) +
                                    ", actual= " + Arrays.toString( macMissing));
      }

      // Fetch Control
      mStop = false;
      byteTransferCount = PIPE_HEADER_SIZE;
      rowTransferCount = 0;

      byteLength_padded = new int[charCols_projected];
      // Copies the padded lengths into an array sized by charCols_projected; arraycopy throws if
      // bindInfo supplies more entries than that.
      System.arraycopy(bindInfo.getPaddedByteLength(),0,byteLength_padded,0,bindInfo.getPaddedByteLength().length);

      // sasByteArray
      sasByteArraySize = dataArraySize; // Set this to fill the pipe
      sasByteArray = new byte[dataArraySize];

      // overflowArray
      overflowArrayInitialMax = overflowArrayMin;
      overflowArrayForeverMax = overflowArrayMax;
      overflowArray = new byte[overflowArrayMin];

      checkTranscoding = bindInfo.getCheckTranscoding();

      overflowStride = bindInfo.getOverflowStride();

      colTypes = new String(bindInfo.getColTypes(),"UTF-8");
      dbsastypeMap = new String(bindInfo.getDbSastypeMap(),"UTF-8");
      colCount = bindInfo.getColCount();
      stringLengthLimit = bindInfo.getStringLengthLimit();

      this.testCase = testCase;
   }

   
   
   /**
    * Plain array lookup; an index outside the cache throws ArrayIndexOutOfBoundsException.
    */
   @Deprecated public static PipeInfo getPipeInfo(PipeInfo[] PipeInfoCache, int index)
   {
      return PipeInfoCache[index];
   }

   //
   // Cancel support
   //
   /**
    * Assign TRUE to mStop, cancelling reads.
    */
   @UsedByNativeCode
   public void cancelReads()
   {
      mStop = true;
   }

   /**
    * Assign FALSE to mStop, preparing for reads.
    */
   @UsedByNativeCode
   public void renewReads()
   {
      mStop = false;
   }

   /**
    * Opens the named pipe for buffered writing.
    */
   @UsedByNativeCode
   public BufferedOutputStream openPipe( String pipeName, int pipeSize) throws IOException {
      // Replaces any earlier stream without closing it; pipeSize is the size of the
      // BufferedOutputStream buffer.
      pipe = new BufferedOutputStream(new FileOutputStream(pipeName),pipeSize);
      return pipe;
   }
   
   /**
    * Throws NullPointerException if openPipe was never called.
    */
   public void closePipe() throws IOException {
      pipe.close();
   }

   /**
    * Grows the overflow array straight to overflowArrayForeverMax in one step and keeps the bytes
    * already written. It returns false when it is already at that size or when the allocation
    * throws, and flush then falls back to a hard flush.
    */
   public boolean reallocOverflowArray()
   {
      if (overflowArraySize == overflowArrayForeverMax)
      {
         return false;
      }

      byte [] bigger_array;

      // Catching Throwable also covers OutOfMemoryError, so a failed grow becomes a false return
      // and not a crash.
      try
      {
         bigger_array = new byte[overflowArrayForeverMax];
      }
      catch (Throwable e)
      {
         return false;
      }

      System.arraycopy(overflowArray, 0, bigger_array, 0, overflowTransferCount);

      overflowArray = bigger_array;
      overflowArraySize = overflowArrayForeverMax;

      return true;
   }

   /**
    * Does not grow the array; the caller must make sure dataLen bytes fit after
    * overflowTransferCount, or arraycopy throws.
    */
   public void overflowWriteBytes(byte[] data, int dataLen)
   {
      System.arraycopy(data, 0, overflowArray, overflowTransferCount, dataLen);
      overflowTransferCount += dataLen;
   }

   /**
    * Does not check for room; callers check capacity and flush first.
    */
   void putRaw(byte[] data)
   {
      int dataLen = data.length;

      System.arraycopy(data, 0, sasByteArray, byteTransferCount, dataLen);
      byteTransferCount += dataLen;
   }

   void putRaw(byte[] data,int dataLen)
   {
      System.arraycopy(data, 0, sasByteArray, byteTransferCount, dataLen);
      byteTransferCount += dataLen;
   }

   /**
    * Advances the offset without writing, so the skipped bytes keep whatever the reused buffer
    * already held.
    */
   public void pipeBufferSkipBytes(int skipAmt)
   {
      byteTransferCount += skipAmt;
   }

    static final int PIPEFLUSH_SOFT = 0;
   static final int PIPEFLUSH_HARD = 1;
   /**
    * A soft flush (0) writes only when the buffer is exactly full; a hard flush (1) writes
    * whatever has been buffered.
    */
   public void flush(int flush_intensity) throws IOException
   {
      // Only the header slots are in use, so there is nothing to send and no empty chunk is
      // written.
      if (byteTransferCount == PIPE_HEADER_SIZE)
      {
         // nothing to flush
         return;
      }

      // On a soft flush with pending overflow bytes, the overflow room is checked first. When it
      // cannot be made large enough, the flush is forced hard.
      if (overflowTransferCount != 0 
          && flush_intensity != PIPEFLUSH_HARD
          )
      {
         // Because overflowArraySize is 0 before the first grow, the first soft flush with
         // overflow data always tries to grow to the maximum.
         if (overflowArraySize - overflowTransferCount < overflowStride)
         {
            if (!reallocOverflowArray())
            {
               flush_intensity = PIPEFLUSH_HARD;
            }
         }
      }

      // For example, with 116 bytes buffered the header count becomes 100 and 116 bytes are
      // written. Afterwards the buffer starts again at offset 16.
      if (flush_intensity == PIPEFLUSH_HARD || byteTransferCount == sasByteArray.length )
      {
         // Byte count sent excludes the header
         byteTransferCount -= PIPE_HEADER_SIZE;

         // Set the prefix bytes
         System.arraycopy(JdbcHelper.toByteArray(byteTransferCount,INTEGER_BYTES),0,sasByteArray,0,INTEGER_BYTES);
         // Header layout is four 4-byte ints: data bytes, rows, overflow bytes, header size.
         System.arraycopy(JdbcHelper.toByteArray(rowTransferCount,INTEGER_BYTES),0,sasByteArray,INTEGER_BYTES,INTEGER_BYTES);
         System.arraycopy(JdbcHelper.toByteArray(overflowTransferCount,INTEGER_BYTES),0,sasByteArray,2*INTEGER_BYTES,INTEGER_BYTES);
         System.arraycopy(JdbcHelper.toByteArray(PIPE_HEADER_SIZE,INTEGER_BYTES),0,sasByteArray,3*INTEGER_BYTES,INTEGER_BYTES);

         // The overflow bytes follow their chunk directly in the stream; overflowArray keeps its
         // current size after the write.
         pipe.write(sasByteArray,0,byteTransferCount+PIPE_HEADER_SIZE);

         if (overflowTransferCount != 0)
         {
            pipe.write(overflowArray,0,overflowTransferCount);
            overflowTransferCount = 0;
         }

         // The row count is reset here as well, so the header of each chunk counts only the rows
         // sent since the previous write.
         byteTransferCount = PIPE_HEADER_SIZE;
         rowTransferCount = 0;
      }
   }

   //
   // dbifastdt 
   //
   public void dbifastdt( final int sas_date_type,
                          final int year, final int month, final int day,
                          final int hour,  final int minute, final double second)
   {
      // Given YYYY_MM_DD and HH_mm_ss writes an 8 byte SAS date, time or datetime to the pipe buffer

      long try_sas_date;
      // Seconds for time and datetime values, days for dates. The result is written as 8 raw bytes
      // with no room check, so the caller must leave 8 bytes free.
      double sasdate_double;

      if (sas_date_type == SAS_DATETIME_TYPE || sas_date_type == SAS_DATE_TYPE)
      {
         // Validate year
         if (year < 1582 || year > 20000)
         {
            // Years outside 1582 to 20000 give the missing-double pattern and not a computed
            // value.
            putRaw(DOUBLE_MISSING,DOUBLE_BYTES);
            return;
        }

         // Counts whole years since year 1, starting from the day number of 01jan0001, then adds
         // whole 4000-, 400- and 100-year blocks. Example for 01jan1960: 1959 years gives 4 blocks
         // of 400, 3 blocks of 100 and 59 left over.
         int years_to_account = year - YEAR_0001;

         // start from the SAS date of 01jan0001
         try_sas_date = SASDATE_01JAN0001;

         // Compute how many "4000years" from 01jan0001
         int periods = years_to_account / 4000;
         // For 1960 this adds 0 here, then 584388 and 109572 in the next two steps, so the running
         // total reaches -21550.
         try_sas_date += periods * DAYS_4000YRS;
         years_to_account -= periods * 4000;

         // Compute how many "400years" periods from 4000years
         periods = years_to_account / 400;
         try_sas_date += periods * DAYS_400YRS;
         years_to_account -= periods * 400;

         // Compute how many "100years" periods are left
         periods = years_to_account / 100;
         try_sas_date += periods * DAYS_100YRS;
         years_to_account -= periods * 100;

         // Add remaining years
         try_sas_date += years_to_account * 365; // add how many of the remaining years (1 leap, 3 normal)
         // Each full 4-year group inside the leftover adds one leap day. For 1960, 59*365 = 21535
         // plus 14 leap days gives -1.
         int leap_days = years_to_account / 4;
         try_sas_date += leap_days; // add how many leap days

         // The month tables are indexed from 1, where index 1 is 0 and index 2 is 31. The leap
         // table applies only to a year divisible by 4 and not by 100, or divisible by 400 and not
         // by 4000.
         if (year % 4 != 0) // not 4-divisible therefore never a leap year
         {
            try_sas_date += normal_month_days_cumulative[month];
         }
         else
         {
            if (year % 100 != 0) // 4-divisible, 100 is not therefore a leap year
            {
               try_sas_date += leap_month_days_cumulative[month];
            }
            else if (year % 400 != 0) // 100 is divisible but 400 is NOT divisible therefore NOT a leap year
            {
               try_sas_date += normal_month_days_cumulative[month];
            }
            else if ( year % 4000 != 0) // 400 is divisible but 4000 is NOT divisible therefore YES leap year
            {
               try_sas_date += leap_month_days_cumulative[month];
            }
            else // year%4000 == 0
            {
               try_sas_date += normal_month_days_cumulative[month];
            }
         }

         // Adding day 1 to -1 gives 0 for 01jan1960.
         try_sas_date += day;

         if (sas_date_type == SAS_DATETIME_TYPE)
         {
            // Midnight of the day number plus hours and minutes as whole seconds; the fractional
            // second is added as a double afterwards.
            try_sas_date = (try_sas_date * 86400) + ((hour*60 + minute)*60);
            sasdate_double = try_sas_date + second;
         }
         else // SAS_DATE_TYPE
         {
            sasdate_double = try_sas_date * 1.0;
         }
      }
      else // any other type is treated as SAS_TIME_TYPE
      {
         // Any type that is neither date nor datetime is seconds since midnight, and the date
         // fields are ignored.
         try_sas_date = ((hour*60 + minute)*60);
         sasdate_double = try_sas_date + second;
      }

      putRaw(JdbcHelper.toByteArray(Double.doubleToLongBits(sasdate_double),DOUBLE_BYTES),DOUBLE_BYTES);
   }

   static final int SAS_DATE_TYPE = 1;
   static final int SAS_TIME_TYPE = 2;
   static final int SAS_DATETIME_TYPE = 3;

   // Initialize constants
   static final int normal_month_days_cumulative[] = { 0,0,
                                                       31,
                                                       31+28,
                                                       31+28+31,
                                                       31+28+31+30,
                                                       31+28+31+30+31,
                                                       31+28+31+30+31+30,
                                                       31+28+31+30+31+30+31,
                                                       31+28+31+30+31+30+31+31,
                                                       31+28+31+30+31+30+31+31+30,
                                                       31+28+31+30+31+30+31+31+30+31,
                                                       31+28+31+30+31+30+31+31+30+31+30,
   };
   /**
    * Same layout as the normal table, but with 29 days in February, so the entries from March
    * onward are one larger.
    */
   static final int leap_month_days_cumulative[] = { 0,0,
                                                     31,
                                                     31+29,
                                                     31+29+31,
                                                     31+29+31+30,
                                                     31+29+31+30+31,
                                                     31+29+31+30+31+30,
                                                     31+29+31+30+31+30+31,
                                                     31+29+31+30+31+30+31+31,
                                                     31+29+31+30+31+30+31+31+30,
                                                     31+29+31+30+31+30+31+31+30+31,
                                                     31+29+31+30+31+30+31+31+30+31+30,
   };

   /**
    * Day counts per block under this code's rule that years divisible by 4000 are not leap years:
    * 146097*10 - 1.
    */
   static final long DAYS_4000YRS = 1460969;
   static final long DAYS_400YRS = 146097;
   static final long DAYS_100YRS = 36524;
   /**
    * Day number that dbifastdt assigns to 01jan0001 before adding whole years.
    */
   static final int SASDATE_01JAN0001 = -715510;
   static final int YEAR_0001 = 1;

   /**
    * After a hard flush the offset is back at 16, so the buffer must hold at least 24 bytes for
    * the write to fit.
    */
   public void putDouble(double dbl,boolean wasNull) throws IOException
   {
      // Ensure space available for raw data
      if ((byteTransferCount + DOUBLE_BYTES) > sasByteArraySize)
      {
         flush(PIPEFLUSH_HARD);
      }

      if (wasNull)
      {
         putRaw(DOUBLE_MISSING, DOUBLE_BYTES);
      }
      else
      {
         putRaw(JdbcHelper.toByteArray(Double.doubleToLongBits(dbl),DOUBLE_BYTES));
      }
   }

   /**
    * A null is written as four zero bytes. Otherwise a 4-byte length precedes the UTF-8 bytes; for
    * example "héllo" gives length 6 and writes 10 bytes in all.
    */
   public void putString(String strVal,boolean wasNull) throws IOException
   {
      if (wasNull)
      {
         // Ensure space available for raw data
         if ((byteTransferCount + CHAR_MISSING.length) > sasByteArraySize)
         {
            flush(PIPEFLUSH_HARD);
         }
         putRaw(CHAR_MISSING);
      }
      else
      {
         byte[] bytes = strVal.getBytes("UTF-8");
      
         int strLen = bytes.length;

         // Longer UTF-8 byte arrays are cut to this many bytes, and the length prefix holds the
         // cut length.
         if (strLen > 98301)
         {
            strLen = 98301;
         }

         // The room check uses the cut length, so a long string still fits as long as the buffer
         // can hold the prefix and the truncated bytes.
         if ((byteTransferCount + INTEGER_BYTES + strLen) > sasByteArraySize)
         {
            flush(PIPEFLUSH_HARD);
         }

         putRaw(JdbcHelper.toByteArray(strLen,INTEGER_BYTES));
         putRaw(bytes,strLen);
      }
   }

   /**
    * Writes an 8-byte value with every byte set to 0xFF.
    */
   public void putError() throws IOException
   {
      // Ensure space available for raw data
      if ((byteTransferCount + ERROR_BYTES.length) > sasByteArraySize)
      {
         flush(PIPEFLUSH_HARD);
      }
      putRaw(ERROR_BYTES);
   }

   /**
    * Same framing as putString, but there is no UTF-8 encoding and no length cap. An array bigger
    * than the buffer minus 20 bytes cannot fit even after a flush.
    */
   public void putBytes(byte[] bytes, boolean wasNull) throws IOException
   {
      if (wasNull)
      {
         // Ensure space available for raw data
         if ((byteTransferCount + CHAR_MISSING.length) > sasByteArraySize)
         {
            flush(PIPEFLUSH_HARD);
         }
         putRaw(CHAR_MISSING);
      }
      else
      {
         // Ensure space available for raw data
         if ((byteTransferCount + INTEGER_BYTES + bytes.length) > sasByteArraySize)
         {
            flush(PIPEFLUSH_HARD);
         }
         putRaw(JdbcHelper.toByteArray(bytes.length,INTEGER_BYTES));
         putRaw(bytes);
      }
   }

   /**
    * Must be called once per finished row; the count goes into the next chunk header and is reset
    * when that chunk is written.
    */
   void incrementRowTransferCount()
   {
      rowTransferCount++;
   }

   int getRowTransferCount()
   {
      return rowTransferCount;
   }

   int getOverflowTransferCount()
   {
      return overflowTransferCount;
   }

   boolean isStopped()
   {
      return mStop;
   }

   boolean checkTranscoding()
   {
      return checkTranscoding;
   }

   /**
    * Replaces the value that the BindInfo constructor copied in; checkTranscoding() reads it back.
    */
   public void setCheckTranscoding(boolean checkTranscoding)
   {
      this.checkTranscoding = checkTranscoding;
   }
}
