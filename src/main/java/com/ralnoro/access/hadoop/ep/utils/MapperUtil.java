package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.DevParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.access.hadoop.ep.metadata.FileInfo;
import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * This class provides utility methods on file processing 
 */
public class MapperUtil {

	/** Logger for class MapperUtil */
	private static Logger logger = Logger.getLogger(MapperUtil.class);
	
	/**
	 * Retrieves the resource bundle for the specified language and country
	 * @return the resource bundle
	 */
	public static ResourceBundle getResourceBundle(Configuration jobConf) {
		// Without a configuration, the default locale is used.
		if (jobConf != null) {
			String language = jobConf.get(InputParms.SAS_EP_USER_LOCALE_LANGUAGE.getConfigParm());
			String country = jobConf.get(InputParms.SAS_EP_USER_LOCALE_COUNTRY.getConfigParm());
			return MapperUtil.getResourceBundle(country,language);
		} else {
			return MapperUtil.getResourceBundle((Locale)null);
		}
	}
	
	/**
	 * Retrieves the resource bundle for the specified language and country
	 * @return the resource bundle
	 */
	public static ResourceBundle getResourceBundle(String country, String language) {
		Locale locale = null;
		
		try {
			// Language is lower-cased and country upper-cased, so "EN" and "us" give en_US. A
			// country without a language is ignored and the default locale is used.
			if (language != null && language.length() > 0) {
				if (country != null && country.length() != 0) {
					locale = new Locale(language.toLowerCase(), country.toUpperCase());
				} else {
					locale = new Locale(language.toLowerCase());
				}
			}
		} catch (Exception e) {
			// Ignore and fall through (and we'll use the default locale)
			logger.debug("The application is unable to determine the user locale from the configuration.", e);
		}
		
		return MapperUtil.getResourceBundle(locale);
	}

	public static ResourceBundle getResourceBundle(Locale locale) {
		
		ResourceBundle rb = null;
		if (locale != null) {
			// Try to get the resource bundle for the locale provided
			try {
				rb = ResourceBundle.getBundle("com.ralnoro.access.hadoop.ep.client.Resources", locale);
			} catch (Exception e) {
				logger.debug("The application is unable to use the requested locale " + locale.toString() + ".  Switching to default locale.", e);
			}
		}
		
		if (rb == null) {
			// If we don't have a resource bundle yet (either because the specified
			// locale was invalid or because we didn't get one) try to get the
			// resource bundle for the default locale
			
			locale = Locale.getDefault(); 
			try {
				rb = ResourceBundle.getBundle("com.ralnoro.access.hadoop.ep.client.Resources", locale);
			} catch (Exception e) {
				logger.debug("The application is unable to use the default locale " + locale.toString() + ".  Defaulting to en_US.", e);
				// This last lookup is not guarded, so if the en_US bundle also fails, the
				// exception reaches the caller.
				locale = new Locale("en", "US");
				rb = ResourceBundle.getBundle("com.ralnoro.access.hadoop.ep.client.Resources", locale);
			}
		}
		
		return rb;
	}
	
    /**
     * Retrieves the resource bundle for the job-specified language and country
     * @return the resource bundle
     */
    public static ResourceBundle getResourceBundle(FileSystem fs) {
        //Get configuration object to configured job.
        Configuration conf = fs.getConf();
        return MapperUtil.getResourceBundle(conf);
    }
	
	
	/**
	 * Reads from an InputStream until the buffer is full, or until the InputStream returns < 0. 
	 * This is useful for cases where we can't tell the length of a record before reading it, and must
	 * do a speculative read.
	 * 
	 * @param buffer Buffer to be filled
	 * 
	 * @param in InputStream from which to read the data
	 * 
	 * @return Count of bytes read, which is the size of the buffer when it was filled.
	 *         Returns < 0 if the end of the stream was reached before the buffer was filled.
	 * @throws IOException
	 *             If reading from the stream fails.
	 */
	public static int fillBuffer(byte[] buffer, InputStream in) throws IOException {
		// Bytes read in current pass
		int bytesRead = 0;
		// Total bytes read
		int bytesCount = 0;

		// Keep reading until we have filed the buffer or we have reached EOF
		while (bytesCount < buffer.length) {
			bytesRead = in.read(buffer, bytesCount, buffer.length - bytesCount);
			// At end of stream the negative value is returned even if some bytes were already
			// copied, so the caller cannot tell how much of the buffer is valid. A zero-length
			// buffer returns 0 without reading.
			if (bytesRead < 0) {
				return bytesRead;
			}
			bytesCount += bytesRead;
		}

		return bytesCount;
	}
	
    /**
     * Puts an integer to byte array in Big-Endian way.
     * @param bytes Destination Byte array
     * @param value Integer value 
     */
    public final static byte[] intToByteArray( byte[] bytes, int value) {
        // bytes must hold at least four elements, and the same array is returned. Example:
        // 0x01020304 gives {1, 2, 3, 4}.
        bytes[0] = (byte)(value >>> 24);
        bytes[1] = (byte)(value >>> 16);
        bytes[2] = (byte)(value >>> 8);
        bytes[3] = (byte)value;
        return bytes;
    }
    
    /**
     * Puts an integer to byte array in Big-Endian way.
     * @param bytes Destination Byte array
     * @param value Integer value 
     * @param offset Starting offset  
     */
    public final static byte[] intToByteArray( byte[] bytes, int value, int offset) {
        // Writes bytes[offset] through bytes[offset + 3], so the array needs offset + 4 elements.
        bytes[offset] = (byte)(value >>> 24);
        bytes[offset+1] = (byte)(value >>> 16);
        bytes[offset+2] = (byte)(value >>> 8);
        bytes[offset+3] = (byte)value;
        return bytes;
    }
    
    /**
     * Converts 4 bytes of the input byte array to an integer. 
     * @param b Input Byte Array.
     * @return converted integer.
     */
    public final static int byteArrayToInt(byte[] b){
        // The first byte is left unmasked on purpose, because its sign extension supplies the sign
        // of the result. Example: FF FF FF FE gives 0xFFFFFFFE, which is -2. Addition acts like OR
        // here because the four parts never overlap.
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }
    
    /**
     * Converts a char value to byte array
     * @param value Input char value.
     * @return converted bytes.
     */
    public final static byte[] charToBytes(char value){        
    	String temp = new String(new char[]{value});
        // Encodes with the platform default charset, so one char may give more than one byte.
        return temp.getBytes();
    }
    
    /**
     * Converts byte array to Hex string.
     * @param buffer Input byte array.
     * @return Output String values of byte array in Hex format separated with spaces. etc. e.g. "FF 01 12 "
     */
    public static final String getHexBytes(byte[] buffer){
        if(buffer == null){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<buffer.length;i++){
            // Each byte becomes two characters from HEX_CHAR plus a space, so n bytes give 3n
            // characters, ending in a space.
            sb.append((char)Constants.HEX_CHAR[(buffer[i] & 0xF0)>> 4]).append((char)Constants.HEX_CHAR[(buffer[i] & 0x0F)]).append(" ");
        }
        
        return sb.toString();
    }
    
    /**
     * Converts a byte array content to String
     * 
     * @param byteArray byte array buffer.
     * @param len effective byte length of array.
     * @param removeTrailingNull
     *            Flag to drop the last byte (a trailing null)
     * @return Return a String
     */
    public static String convertBufferToString(byte[] byteArray, int len, boolean removeTrailingNull) {

        // A len of 0 returns before the decrement, so the flag never pushes len below zero on this
        // path.
        if (len == 0) { 
            return ""; 
        }
        // The last byte is dropped without checking that it is a null. With len 1 and the flag
        // set, the result is an empty string. len must not exceed byteArray.length.
        if (removeTrailingNull == true) {
            len--;
        }
                
        byte[] msg = new byte[len];
        
        for (int i = 0; i < len; i++){
            msg[i] = byteArray[i];
        }
  
        // Decodes with the platform default charset.
        String value = new String(msg);
        
        return value;
    }
    
    /**
     * Generate a unique file name
     * @param fileName Prefix of the file name
     * @return Unique file name
     */
    public static String createUniqueFileName(String fileName) {
        UUID uuid = UUID.randomUUID();
        // A UUID string has 36 characters including four hyphens, so 32 hex digits are appended to
        // the prefix.
        String randomUUIDString = remove(uuid.toString(), "-");
        randomUUIDString = remove(randomUUIDString, ":");

        String newFileName = fileName + randomUUIDString;

        if (logger.isDebugEnabled()) {
            logger.debug("Unique file name is " + newFileName);
        }
        return newFileName;
    }
    
    /**
     * Removes all occurrences of one string in another string. 
     * 
     * @param str String to search
     * @param pattern String to search for
     * 
     * @return String result
     */
    public static String remove(String str, String pattern) {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();

        // pattern must not be empty, because an empty pattern matches at s on every pass and s
        // never advances. A null str or pattern throws NullPointerException.
        while ((e = str.indexOf(pattern, s)) >= 0) {
            result.append(str.substring(s, e));
            s = e + pattern.length();
        }
        result.append(str.substring(s));
        return result.toString();
    }
    
    /**
     * Determine whether we are in a logging mode.
     * @param conf Configuration
     * @return Whether we are in a logging mode
     */
    public static boolean isDebugMode(Configuration conf) {
    	// Any non-empty value turns debug mode on, including "false".
    	if ( conf.get(DevParms.DEBUG.getConfigParm()) != null && 
    		conf.get(DevParms.DEBUG.getConfigParm()).length() > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }    
    
	/**
	 * Convert long value in a byte array to an integer - little endian  
	 * @param buf byte array buffer
	 * @param offset offset index of the buffer to read the long value
	 * @return a long integer
	 */
    public static long getSwappedLongFromBuf(byte[] buf, int offset)
	{
		long value;
			
        // This is little-endian, so buf[offset] is the lowest byte. Only the top byte skips the
        // 0xFF mask, since shifting it by 56 pushes its sign-extension bits out. Example: 01 00 00
        // 00 00 00 00 00 reads as 1. This is not the inverse of putLongInBuf, which writes
        // big-endian.
        value  =  (( long )  buf [offset + 7]) << 56 |
        		  (( long )(buf[offset + 6] & 0xFF)) << 48 |
                  (( long )(buf[offset + 5] & 0xFF)) << 40 |
                  (( long )(buf[offset + 4] & 0xFF)) << 32 |
                  (( long )(buf[offset + 3] & 0xFF)) << 24 |
                  (( long )(buf[offset + 2] & 0xFF)) << 16 |
                  (( long )(buf[offset + 1] & 0xFF)) << 8 |
                  (( long )(buf[offset] & 0xFF)) << 0;
		
		return value;					
	}
    
    /**
     * Convert a long integer to byte array in big-endian order
     * 
     * @param buf
     *            a byte array
     * @param offset
     *            offset index of the buffer for the data
     * @param value
     *            the long integer
     */
    public static void putLongInBuf( byte[] buf, int offset, long value )
    {
        // Big-endian: the highest byte goes to buf[offset]. Read it back with getLongFromBuf, not
        // getSwappedLongFromBuf.
        buf[offset++] = (byte) ( value >>> 56 );
        buf[offset++] = (byte) ( value >>> 48 );
        buf[offset++] = (byte) ( value >>> 40 );
        buf[offset++] = (byte) ( value >>> 32 );
        buf[offset++] = (byte) ( value >>> 24 );
        buf[offset++] = (byte) ( value >>> 16 );
        buf[offset++] = (byte) ( value >>> 8 );
        buf[offset  ] = (byte) ( value >>> 0 );
    }
        
	/**
	 * Convert long value in a byte array to an integer - big endian  
	 * @param buf byte array buffer
	 * @param offset offset index of the buffer to read the long value
	 * @return a long integer
	 */
    public static long getLongFromBuf(byte[] buf, int offset)
	{
		long value;
			
        // Java evaluates operands left to right, so each offset++ reads the next byte in order,
        // from buf[offset] to buf[offset + 7]. This is the inverse of putLongInBuf.
        value = ((long)buf[offset++]) << 56 |
        		(((long)buf[offset++] & 0xFF) << 48) |
        		(((long)buf[offset++] & 0xFF) << 40) |
                (((long)buf[offset++] & 0xFF) << 32) |
                (((long)buf[offset++] & 0xFF) << 24) |
                (((long)buf[offset++] & 0xFF) << 16) |
                (((long)buf[offset++] & 0xFF) << 8) |
                (((long)buf[offset  ] & 0xFF) << 0);        
        
        return value;					
	}

    /**
     * Removes any trailing null characters from the string.
     *
     * @param str The string.
     * @return String with no trailing NULLs.
     */
    public static String removeTrailingNull(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        char[] chars = str.toCharArray();
        int length = str.length();
        int index = length - 1;

        // A string made only of nulls ends with index -1 and comes back empty.
        while (index >= 0 && chars[index] == 0) {
            index--;
        }

        // Returns the same instance when there was no trailing null.
        return ((index == (length - 1)) ? str : str.substring(0, index + 1));
    }

    /**
     * Retrieves all of the metadata information from the file specified on the
	 * EP configuration.
	 * 
	 * @param jobConf
	 *            The current job configuration
	 * 
	 * @return the metadata information read from the input metadata file.
	 */
	public static MetadataInfo getMetadataFromFile(JobConf jobConf)
	{
		MetadataInfo metadataInfo = null;
		String metadataFileInputParm = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		
		// HPA output mode with no input metadata is the only case that yields an empty
		// MetadataInfo. Any other missing or unreadable metadata ends in a RuntimeException.
		if (isHPAOutputMode(jobConf) && (metadataFileInputParm == null || metadataFileInputParm.length() == 0)) {
			// We're in HPA Output mode and no input metadata exists, so this is SAS_EP_OUTPUT mode
			if (logger.isDebugEnabled()) {
				logger.debug("HPA mode is SAS_EP_OUTPUT. No input metadata available.");
			}

			// In SAS_EP_OUTPUT mode we have no input metadata file, so return an empty metadata object.
			metadataInfo = new MetadataInfo();
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Reading metadata XML file " + metadataFileInputParm);
			}
			if (metadataFileInputParm != null && metadataFileInputParm.length() > 0) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFileLocation(metadataFileInputParm);
				FileMetadata fileMeta = new FileMetadata();
				// Retrieve the metadata
				try {
					metadataInfo = fileMeta.getMetadata(fileInfo, jobConf);
				} catch (MetadataException e) {
					String msgDetail = MessageFormat.format(
							getResourceBundle(jobConf).getString("metadata.read.failed.fmt.txt"),
							new Object[] { metadataFileInputParm });
					throw new RuntimeException(msgDetail);
				}
				
				// A null result is treated the same as a read failure.
				if (metadataInfo == null) {
					String msgDetail = MessageFormat.format(
							getResourceBundle(jobConf).getString("metadata.read.failed.fmt.txt"),
							new Object[] { metadataFileInputParm });
					throw new RuntimeException(msgDetail);
				}
			} else {
				// Metadata information is expected.
				String msgDetail = getResourceBundle(jobConf)
						.getString("communication.output.metadata.file.name.error.txt");
				throw new RuntimeException(msgDetail);
			}
		}
		
		return metadataInfo;
	}
    
    /**
     * Get a type of the delimited file.
     * @param jobConf
     * @return String
     */
    public static String getOutputDelimiter(JobConf jobConf) {
    	char defaultOutputDelimiter = 0x00;
    	String outputDelimiter = Character.toString(defaultOutputDelimiter);
    	// Throws NullPointerException if the record format is unset. validateConfiguration stores
    	// it lower-cased with a default of "delimited", which is why the comparison ignores case.
    	// Without DELIMITED, or with no delimiter configured, the result is a one-character string
    	// holding NUL, not an empty string.
    	if (jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm()). equalsIgnoreCase("DELIMITED")) {
    		String delimiter = jobConf.get(InputParms.SAS_EP_OUTPUT_DELIMITER.getConfigParm());
    		if (delimiter != null && delimiter.length() > 0) {
    			outputDelimiter = delimiter;
    	    	logger.debug("Output delimiter specified in JobConf is [" + outputDelimiter + "]");
    		}
    	}
    	return outputDelimiter;
    }
    
    /**
     * Get a text qualifier of the delimited file.
     * @param jobConf
     * @return String
     */
    public static String getOutputTextQualifier(JobConf jobConf) {
    	char defaultTextQualifier = 0x00;
    	String outputTextQualifier = Character.toString(defaultTextQualifier);
    	// The same rules as getOutputDelimiter apply: the result is a NUL-character string unless
    	// the record format is DELIMITED and a qualifier is set.
    	if (jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm()). equalsIgnoreCase("DELIMITED")) {
    		String textQualifier = jobConf.get(InputParms.SAS_EP_OUTPUT_TEXT_QUALIFIER.getConfigParm());
    		if (textQualifier != null && textQualifier.length() > 0) {
    			outputTextQualifier = textQualifier;
    	    	logger.debug("Output text qualifier specified in JobConf is [" + outputTextQualifier + "]");
    		}
    	}
    	return outputTextQualifier;
    }
    
    /**
     * Evaluates a string value and returns a boolean depending on whether the value matching the string "true" or not.
     * @param sValue String value being evaluated.
     * @param defaultValue  This is the default value that will return on null or empty string value. 
     * @return  Returns true or false depending on the string value.
     */
    public static boolean evaluateBooleanProperty(String sValue, boolean defaultValue){
    	boolean returnedValue = false;
    	// Any non-empty value other than "true" in any case gives false, not defaultValue, so
    	// "yes" yields false.
    	if (sValue == null || sValue.equals("")) {
    		returnedValue = defaultValue;
    	} else if (sValue.toUpperCase().equals("TRUE")) {
    		returnedValue = true;
    	}
    	return returnedValue;
    }
	
    /**
     * Evaluates a string value and returns a integer depending on whether the value matching the integer or not.
     * @param sValue String value being evaluated.
     * @param defaultValue  This is the default value that will return on invalid integer string value. 
     * @return  Returns the parsed integer, or the default value if the string is not a valid integer.
     */
    public static int evaluateIntegerProperty(String sValue, int defaultValue){
    	int value = defaultValue;
    	try {
    		// Null, padded or out-of-range strings all throw NumberFormatException here and fall
    		// back to defaultValue; " 5" gives the default.
    		value = Integer.valueOf(sValue);
    	} catch(Exception e) {
    		// ignore exception and return default value.
    		value = defaultValue;
    	}
    	return value;
    }
    
    /**
     * Evaluates a string value and returns a string depending on whether the value matching the string or not.
     * @param sValue String value being evaluated.
     * @param defaultValue  This is the default value that will return on empty string value. 
     * @return Returns string depending on the string value.
     */
    public static String evaluateStringProperty(String sValue, String defaultValue){
    	String returnedValue = defaultValue;
    	// Only null and "" fall back to the default; a whitespace-only value is kept.
    	if (sValue == null || sValue.equals("")) {
    		returnedValue = defaultValue;
    	} else {
    		returnedValue = sValue;
    	}
    	return returnedValue;
    }
    
    /**
     * fillTailWith a character
     * @param character fill character
     * @param name string name
     * @param maxSize expected size
     * @return String with the fill character appended to name, or name truncated if 
     * name length is greater then maxSize
     */
    public static String fillTailWith(char character, String name, int maxSize) {
    	// Truncation keeps the leading characters. Example: fillTailWith('0', "ab", 5) gives
    	// "ab000", and with maxSize 1 it gives "a". A negative maxSize makes substring throw.
    	if (name.length() > maxSize) {
			name = name.substring(0, maxSize);
		} else if (name.length() < maxSize) {
			int leftSpace = maxSize - name.length();
			char[] leftSpaces = new char[leftSpace];
			Arrays.fill(leftSpaces, character);
			name += String.valueOf(leftSpaces);
		}
    	return name;
    }
    
    /**
     * fillHeadWith a character
     * @param character fill character
     * @param name string name
     * @param maxSize expected size
     * @return String with the fill character prepended to name, or name truncated if 
     * name length is greater then maxSize
     */
    public static String fillHeadWith(char character, String name, int maxSize) {
    	// Truncation keeps the leading characters here too; only padding goes at the head.
    	// Example: fillHeadWith('0', "ab", 5) gives "000ab", and "abcdef" with 3 gives "abc".
    	if (name.length() > maxSize) {
			name = name.substring(0, maxSize);
		} else if (name.length() < maxSize) {
			int leftSpace = maxSize - name.length();
			char[] leftSpaces = new char[leftSpace];
			Arrays.fill(leftSpaces, character);			
			name = String.valueOf(leftSpaces) + name;
		}
    	return name;
    }
	
	/**
	 * Validate mapper input parameters
	 * 
	 * @param jobConf
	 *            Represents a Map Reduce job configuration
	 * 
	 * @throws IOException
	 */
	public static synchronized void validateInputParameters(JobConf jobConf) throws IOException {
		
		// Add SAS EP configuration if any
		EpConfiguration.augment(jobConf);
		// The flag lives in the configuration, so repeated calls on the same JobConf skip
		// validation, but augment still runs every time. augment runs first so the values it adds
		// are seen by the validation.
		if (jobConf.getBoolean(Constants.INPUT_PARAMETERS_VALIDATED, false)) {			
			return;
		}
		
		validateConfiguration(jobConf);
		jobConf.setBoolean(Constants.INPUT_PARAMETERS_VALIDATED, true);
	}
	
	
	private static void validateConfiguration(JobConf jobConf) throws IOException {
		String input = null;
		String output = null;
		
        // Obtained up front for the metadata existence check further down.
        FileSystem fs = FileSystem.get(jobConf);
		String hpaMode = jobConf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
		if (hpaMode != null) {
			logger.info(MessageFormat.format(getResourceBundle(jobConf).getString("mapper.configure.hpa.mode.fmt.txt"),
					new Object[] { hpaMode }));
		}
		
		input = jobConf.get(InputParms.SAS_EP_INPUT.getConfigParm());
		// Input lookup order is the EP parameter, then mapreduce.input.dir, then mapred.input.dir.
		// With none of them set, an HCatalog input table still lets validation pass.
		if (input == null || input.length() == 0) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("validateInputParameters(): Input file/folder parameter is null. Reading mapreduce.input.dir instead.");
        	}
        	// User might use mapreduce.input.dir instead of sas.ep.input
        	input = jobConf.get("mapreduce.input.dir");
        	if (logger.isDebugEnabled()) {
        		logger.debug("validateInputParameters(): \"mapreduce.input.dir\" is set to " + input);
        	}
        	
        	if (input == null || input.length() == 0) {
        		// User might use "mapred.input.dir" configuration for older version of Hadoop.
        		input = jobConf.get("mapred.input.dir");
        		if ((input == null || input.length() == 0)
        				&& jobConf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim().length() == 0) {
        			String msgDetail = getResourceBundle(jobConf).getString("mapper.configure.no.input.file.error.txt");
        			throw new IOException(msgDetail);
        		}
        	}
        } else {
			// Copy the SAS EP input to "mapreduce.input.dir" so the standard getter can be used.
			jobConf.set("mapreduce.input.dir", input);
		}
		logger.info(MessageFormat.format(getResourceBundle(jobConf).getString("mapper.configure.map.input.file.fmt.txt"),
				new Object[] { input }));
		
		// Check for output folder
		output = jobConf.get(InputParms.SAS_EP_OUTPUT.getConfigParm());
		if (output == null || output.length() == 0) {
			if (logger.isDebugEnabled()) {
        		logger.debug("validateInputParameters(): Output file/folder parameter is null. Reading mapreduce.output.dir instead.");
        	}
			// User might use mapreduce.output.dir instead of sas.ep.output
			output = jobConf.get("mapreduce.output.dir");
			if (logger.isDebugEnabled()) {
        		logger.debug("validateInputParameters(): \"mapreduce.output.dir\" is set to " + output);
        	}
			if (output == null || output.length() == 0) {
				// User might use "mapred.output.dir" configuration for older version of Hadoop.
				output = jobConf.get("mapred.output.dir");
				if (logger.isDebugEnabled()) {
	        		logger.debug("validateInputParameters(): \"mapred.output.dir(deprecated)\" is set to " + output);
	        	}
				// A value found only under mapred.output.dir is copied to mapreduce.output.dir.
				// With none set, an HCatalog output table lets validation pass and output stays
				// null.
				if (output == null || output.length() == 0) {
					if (jobConf.get(CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(), "").trim().length() == 0) {
						String msgDetail = getResourceBundle(jobConf).getString("mapper.configure.no.output.file.error.txt");
						throw new IOException(msgDetail);
					}
				} else {
					jobConf.set("mapreduce.output.dir", output);
				}
			}			
		} else {
			// Copy the SAS EP output to "mapreduce.output.dir" so the standard getter can be used.
			jobConf.set("mapreduce.output.dir", output);
		}
		logger.info(MessageFormat.format(getResourceBundle(jobConf).getString("mapper.configure.output.folder.fmt.txt"),
				new Object[] { output }));
		
		// Get input file type 
		String inputFileType = jobConf.get(InputParms.SAS_EP_INPUT_FILE_TYPE.getConfigParm(), "DELIMITED")
				.toLowerCase();
		// Written back lower-cased with a default of "delimited", so later readers see one
		// normalized value.
		jobConf.set(InputParms.SAS_EP_INPUT_FILE_TYPE.getConfigParm(), inputFileType);

		logger.info(MessageFormat.format(getResourceBundle(jobConf).getString("mapper.configure.input.file.type.fmt.txt"),
				new Object[] { inputFileType }));

		// Get record format
		// Default is DELIMITED
			String outRecordFormat = jobConf.get(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(),
					"DELIMITED").toLowerCase();
		// Stored lower-cased. getOutputDelimiter and getOutputTextQualifier rely on this key being
		// present and compare it ignoring case.
		jobConf.set(InputParms.SAS_EP_OUTPUT_RECORD_FORMAT.getConfigParm(), outRecordFormat);

		logger.info(MessageFormat.format(
				getResourceBundle(jobConf).getString("mapper.configure.output.record.format.fmt.txt"),
				new Object[] { outRecordFormat }));

		// Check for metadata files
		String metadataFile = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		// A given input metadata file must exist on the file system. When none is given, it is
		// still required unless in HPA output mode or an HCatalog input table is named.
		if (metadataFile != null && metadataFile.length() != 0) {
			Path inputPath = new Path(metadataFile);
			if (!fs.exists(inputPath)) {
				throw new IOException(
						MessageFormat.format(getResourceBundle(jobConf).getString("mapper.configure.input.metadata.error.txt"),
								new Object[] { metadataFile }));
			}
			logger.info(MessageFormat.format(getResourceBundle(jobConf).getString("mapper.configure.metadata.file.fmt.txt"),
					new Object[] { metadataFile }));
		} else {
			// HPA output mode does not need input metadata,
			// but other cases need input metadata.
			if (!isHPAOutputMode(jobConf)) {
				// Also need to allow for passing metadata info in the form of a HCatalog table name
				if (jobConf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim().length() == 0) {
					String msgDetail = getResourceBundle(jobConf).getString("mapper.configure.no.input.metadata.file.txt");
					throw new IOException(msgDetail);
				}
			}
		}
		
		// Output metadata is mandatory unless in HPA input mode.
		if (!isHPAInputMode(jobConf)) {
			String outputMetadata = jobConf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
			if (outputMetadata == null || outputMetadata.length() == 0){
				String msgDetail = getResourceBundle(jobConf).getString("mapper.configure.no.output.metadata.file.txt");
				throw new IOException(msgDetail);
			}
			logger.info(MessageFormat.format(
					getResourceBundle(jobConf).getString("mapper.configure.output.metadata.folder.fmt.txt"),
					new Object[] { outputMetadata }));
		} else {
			logger.info(getResourceBundle(jobConf).getString("mapper.configure.hpa.input.mode.fmt.txt"));
		}
		
		if (isHPAOutputMode(jobConf)) {
			logger.info(getResourceBundle(jobConf).getString("mapper.configure.hpa.output.mode.fmt.txt"));
		}
		
		String formats = jobConf.get(InputParms.SAS_EP_FORMAT_FILE.getConfigParm());
		if (formats != null) {
			logger.info(MessageFormat.format(
					getResourceBundle(jobConf).getString("mapper.configure.formats.fmt.txt"),
					new Object[] { formats }));
		}

		String gridParms = jobConf.get(InputParms.SAS_EP_GRIDPARMS_FILE.getConfigParm());
		if (gridParms != null) {
			logger.info(MessageFormat.format(
					getResourceBundle(jobConf).getString("mapper.configure.grid.parms.fmt.txt"),
					new Object[] { gridParms }));
		}
	}

	/**
	 * Mode values compare ignoring case. One parameter holds the mode, so input and output mode
	 * never both hold.
	 */
	public static boolean isHPAInputMode(JobConf conf) {
		String hpaMode = conf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
		return (hpaMode != null && hpaMode.equalsIgnoreCase(Constants.HPA_MODE_INPUT));
	}

	public static boolean isHPAOutputMode(JobConf conf) {
		String hpaMode = conf.get(InputParms.SAS_EP_HPA_MODE.getConfigParm());
		return (hpaMode != null && hpaMode.equalsIgnoreCase(Constants.HPA_MODE_OUTPUT));
	}

}
