/*
 * Reads a keep list from an XML file on HDFS whose path comes from a job configuration parameter.
 * getKeepList resolves that path, checks that the file exists, and then streams it through a SAX
 * parser that skips external entities. The nested handler collects the text of the value belonging
 * to a property whose name equals that same parameter key. The handler tracks which element it is
 * inside with flags set in startElement and cleared in endElement, and its buffer becomes the
 * returned string once parsing ends.
 */
package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeepListConfiguration {

	private static final Logger logger = Logger.getLogger(KeepListConfiguration.class);

	/**
	 * Manual entry point: points the job at a fixed namenode and keep list path, then prints the
	 * resulting string with its length.
	 */
	public static void main(String[] args) {
		// test
		String fileName = "/user/exampleuser/hpa/temp/ds1_big0138479_2014-01-02-10-42-54-237-01/keeplist.xml";

		Configuration config = new Configuration();
		config.set("fs.default.name", "hdfs://namenode.example:8020");
		JobConf jobConf = new JobConf(config);
		jobConf.set(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm(), fileName);
		String keepList = getKeepList(jobConf);
		System.out.println(keepList.length() + " => " + keepList);

	}

	/**
	 * Returns the trimmed keep list with a trailing NUL character appended, or null when the
	 * parameter is unset or blank or the file holds no matching non-empty value; a missing file
	 * and parse or I/O failures all surface as MapperException with a localized message.
	 */
	public static String getKeepList(JobConf jobConf) throws MapperException {

		String keepList = null;
		String keepListConfigFile = null;
		InputStream inputXML = null;
		FileSystem hdfs = null;

		if (null == jobConf) {
			throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("reader.configuration.required.error.txt"));
		}

		keepListConfigFile = jobConf.get(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm());

		if (null != keepListConfigFile && keepListConfigFile.trim().length() != 0) {

			try {

				// The file system is resolved from the job configuration, so the default file
				// system set there decides where the path is looked up.
				hdfs = FileSystem.get(jobConf);

				if ( logger.isDebugEnabled() ) {
					logger.debug("Config file location was specified as a Configuration parameter. Checking if " + keepListConfigFile + " is located somewhere on HDFS.....");
				}
				Path path = new Path(keepListConfigFile);
				// Checking existence first gives a specific "cannot find" message instead of the
				// generic I/O message the open call would otherwise produce.
				if (!hdfs.exists(path)) {
					if ( logger.isDebugEnabled() ) {
						logger.debug("Config file " + path + " was not found in the HDFS.");
					}
					throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.find.config.file.fmt.txt"), keepListConfigFile));
				} else {
					if ( logger.isDebugEnabled() ) {
						logger.debug("Config file found at HDFS location " + path + ".....");
					}
					if ( logger.isInfoEnabled() ) {
						logger.info(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("mapper.configure.config.file.hdfs.fmt.txt"), keepListConfigFile));
					}
				}

				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				// Turning off external general and parameter entities stops the parser from
				// loading files or URLs that a DTD in the document refers to.
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = saxFactory.newSAXParser();

				inputXML = hdfs.open(new Path(keepListConfigFile));

				KeepListParser parser = new KeepListParser();
				saxParser.parse(inputXML, parser);
				keepList = parser.getValues();

			} catch (SAXException e) {
				throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.parse.config.file.fmt.txt"), keepListConfigFile), e);
			} catch (ParserConfigurationException e) {
				throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.parse.config.file.fmt.txt"), keepListConfigFile), e);
			} catch (IOException e) {
				throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.parse.config.file.fmt.txt"), keepListConfigFile), e);
			} finally {
				// Closing here releases the HDFS stream on success and after each failure; a close
				// error is only logged, so it cannot replace the returned value or an exception
				// already thrown.
				try {
					if (null != inputXML) {
						inputXML.close();
					}
				} catch (Exception ex) {
					String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("client.io.close.error.fmt.txt"), "InputStream");
					logger.error(msgDetail);
				}
			}

		} else {
			if ( logger.isDebugEnabled() ) {
				logger.debug("Keep list config file location was not specified as a Configuration parameter.");
			}
		}

		return keepList;
	}

	private static class KeepListParser extends DefaultHandler {

		/**
		 * Text of the current property's name element, cleared at each property start so that a
		 * value is never matched against an earlier property's name.
		 */
		private String name;
		/**
		 * Accumulates matching value text in document order across all matching properties and
		 * across the several characters callbacks one text node may produce.
		 */
		private StringBuffer bufferedValue = new StringBuffer();
		private boolean isProperty = false;
		private boolean isName = false;
		private boolean isValue = false;

		public KeepListParser() {
		}

		public String getValues() {
			String values = null;
			if (bufferedValue.length() > 0) {
				values = bufferedValue.toString().trim() + '\0';			// the keep list is returned null-terminated
			}
			return values;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// For a property containing name KEY and value a,b, the flags move from property to
			// name to value, so a,b is buffered if KEY matches; any other element clears all three
			// flags.
			if (qName.equalsIgnoreCase("property")) {
				isProperty = true;
				name = null;
			} else if (qName.equalsIgnoreCase("name")) {
				isName = true;
				isValue = false;
			} else if (qName.equalsIgnoreCase("value")) {
				isName = false;
				isValue = true;
			} else {
				isProperty = false;
				isName = false;
				isValue = false;
			}

		}

		public void characters(char[] ch, int start, int length) throws SAXException {

			if (isProperty && isName) {
				name = new String(ch, start, length);
			} else if (isProperty && isValue) {
				// Only text under a property whose name equals the keep list parameter key is
				// kept; the values of all other properties are dropped.
				if ( null != name && name.equals(InputParms.SAS_EP_DS2_KEEP_LIST.getConfigParm()) ) {
					bufferedValue.append(new String(ch, start, length));
				}
			}

		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Each end tag clears only its own flag, so isProperty stays set from the name element
			// through the value element of the same property.
			if (qName.equalsIgnoreCase("property")) {
				isProperty = false;
			} else if (qName.equalsIgnoreCase("value")) {
				isValue = false;
			} else if (qName.equalsIgnoreCase("name")) {
				isName = false;
			}
		}

	}
}
