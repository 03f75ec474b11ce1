package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.ClassCreationHelper;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * This class provides some helper methods to use while reading files in CustomFileInputFormat and CustomSequenceFileInputFormat.
 *
 */
public class CustomFileUtils {
	
	private static Logger logger = Logger.getLogger(CustomFileUtils.class);
	
	/**
	 * This method is used to create a an instance of a user defined input format. It requires the InputFormat implements
	 * org.apache.hadoop.mapred.InputFormat. It then returns a Object of type that needs to be cast to InputFormat.
	 * @param jobConf JobConf object used in the jar
	 * @return Object of className that needs to be typedcast to InputFormat
	 * @throws IOException
	 */
	public static Object createUserInputFormat(JobConf jobConf) throws IOException{
		// The class name comes from the job configuration first. If it is empty, the metadata file
		// is parsed and the key is read again. A name from the file is picked up only if that
		// parse stores it in jobConf.
		String userInputFormatClassStr = jobConf.get(MetadataConfigParms.INPUT_META_USERINPUTFORMAT.getConfigParm());
		if (userInputFormatClassStr == null || userInputFormatClassStr.length() == 0) {
			if(logger.isDebugEnabled()){
			logger.debug("User input format class string from JobConf is null. Parsing metadata file....");
			}
			MapperUtil.getMetadataFromFile(jobConf);
			userInputFormatClassStr = jobConf.get(MetadataConfigParms.INPUT_META_USERINPUTFORMAT.getConfigParm());
		}
		// Any subclass of org.apache.hadoop.mapred.InputFormat is accepted here. Callers cast the
		// result to the type they need.
		return CustomFileUtils.createUserInputFormat(jobConf,userInputFormatClassStr,InputFormat.class.getName());
	}
	
	/**
	 * This method is used to create a an instance of a user defined input format class provided by className parameter.
	 * It requires that the user input format class is inherited from class provided in superClass parameter.
	 * @param jobConf JobConf object used in the jar
	 * @param className name of the class that should be instantiated
	 * @param superClass superClass that the className should extend
	 * @return Object of className that needs to be typedcast to superClass
	 * @throws IOException
	 */
	public static Object createUserInputFormat(JobConf jobConf, String className, String superClass) throws IOException {
		Object userInputFormat = null;
        if(logger.isDebugEnabled()){
		logger.debug("User input format class string from JobConf " + className);
        }
		// A null or empty name is rejected with a localized message before any class loading is tried.
		if (className == null || className.length() == 0) {
			throw new IOException(MapperUtil.getResourceBundle(jobConf).getString("reader.cannot.create.input.format.class.txt"));
		}
		if(logger.isDebugEnabled()){
		logger.debug("Creating user input format class instance " + className);
		}
		// A null result from the helper becomes an IOException naming the class, so callers never
		// receive null.
		userInputFormat = ClassCreationHelper.createUserInputFormat(jobConf,className,superClass);
		if (userInputFormat == null) {
			String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reader.create.input.format.class.fail.fmt.txt"), className);
			throw new IOException(msg);
		}
		return userInputFormat;
	}

}
