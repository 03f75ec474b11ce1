package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Wraps a JobConf together with the EP properties read from, or to be written to, an XML config
 * file. Properties set through this class go into both the JobConf and _EP_CONFIG, so
 * writeEPConfiguration emits what the job sees.
 */
public class EpConfiguration {

    private static final Logger      logger                              = Logger.getLogger(EpConfiguration.class);
    public static final FsPermission FILE_PERMISSION_0644                = FsPermission.createImmutable((short) 0644);
    public static final FsPermission FILE_PERMISSION_0755                = FsPermission.createImmutable((short) 0755);

    /**
     * Static, so every instance in the JVM shares one monitor and only one thread at a time can
     * test and set the augmented flag.
     */
    private static final byte[]      lock                                = new byte[0];
    private JobConf                  jobConf;

    /**
     * Property name to value, filled by the parser and the augment methods; this is what
     * writeEPConfiguration serializes.
     */
    HashMap<String, String>          _EP_CONFIG;

    /**
     * Leaves the JobConf untouched and the map empty; used when no config file exists yet.
     */
    private EpConfiguration(JobConf jobConf) {
        this.jobConf = jobConf;
        _EP_CONFIG = new HashMap<String, String>();
    }
    
    /** EP Configuration is augmented once and setBoolean is called in lock for setting */
    private EpConfiguration(JobConf jobConf, String configFileName) {
        this.jobConf = jobConf;
        _EP_CONFIG = new HashMap<String, String>();
        // The flag test and the flag set sit in one critical section; otherwise two threads could
        // both see false and prepend the classpath and library entries twice.
        synchronized (lock) {
            // When the flag is already true the file is not read, so _EP_CONFIG stays empty for
            // this instance.
            if (!jobConf.getBoolean(InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm(), false)){
                
                // Parsing must come first because augmentJobConfigEPProperties copies from the map
                // it fills.
                parseConfiguration(configFileName);
        
                augmentJobConfigEPProperties();
        
                augmentJobConfigApplicationClassPath();
        
                augmentJobConfigLibraryVariables();
            }
            // Reached only if the steps above return normally; if parsing throws, the flag stays
            // false and a later construction retries.
            jobConf.setBoolean(InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm(), true);
        }
    }

    /**
     * Reads the file named by the SAS_EP_CONFIG_FILE parameter, defaulting to
     * /sas/ep/config/ep-config.xml.
     */
    public static EpConfiguration getEPConfiguration(JobConf jobConf) throws MapperException {
        if (null == jobConf) {
            throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("reader.configuration.required.error.txt"));
        }
        //Get this name of this file from ep configuration, else use default
        String configFileName = jobConf.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), "/sas/ep/config/ep-config.xml");

        return new EpConfiguration(jobConf, configFileName);
    }
    public static EpConfiguration getEPConfiguration(JobConf jobConf, String configFileName) throws MapperException {
        if (null == jobConf) {
            throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("reader.configuration.required.error.txt"));
        }
        return new EpConfiguration(jobConf, configFileName);
    }
    /* Create EPConfiguration for writing EP config file */
    public static EpConfiguration createEPConfiguration(JobConf jobConf, String configFileName) throws IOException {
        if (null == jobConf) {
            throw new MapperException(MapperUtil.getResourceBundle(jobConf).getString("reader.configuration.required.error.txt"));
        }
        FileSystem fs = FileSystem.get(jobConf);
        Path configPath = new Path(configFileName);
        if (fs.exists(configPath)) {
            return new EpConfiguration(jobConf, configFileName);
        } else {
            //No config file yet, start with an empty configuration
            return new EpConfiguration(jobConf);
        }
    }

    public void writeEPConfiguration(String configFileName) throws IOException {
        
        FileSystem fs = FileSystem.get(jobConf);
        Path configPath = new Path(configFileName);
        // backup the EP config file if exist 
        if (fs.exists(configPath)){
            // The random UUID keeps each backup name unique, e.g. ep-config.xml.<uuid>.bak, so
            // repeated writes never overwrite an earlier backup.
            UUID uuid = UUID.randomUUID();
            //the file name includes a extra uuid
            fs.rename(configPath, new Path(configFileName+"." + uuid +".bak"));
        }
        
        // The new file gets mode 0755, not the 0644 constant.
        FSDataOutputStream out = FileSystem.create(fs, configPath, new FsPermission(FILE_PERMISSION_0755));
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        try {
          Document doc = getXMLDocument();
          // Use a Transformer for output
          DOMSource source = new DOMSource(doc);
          StreamResult result = new StreamResult(writer);
    
          TransformerFactory transFactory = TransformerFactory.newInstance();
          Transformer transformer = transFactory.newTransformer();
          transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          // Two spaces per nesting level; this key is the Xalan extension that the JDK's built-in
          // transformer honours.
          transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
          transformer.transform(source, result);
        } catch (TransformerException te) {
            // dump the stack and rethrow as an IOException
            te.printStackTrace();
            throw new IOException( te );
        } finally {
          // Closing the writer also closes the HDFS stream. This runs even when getXMLDocument or
          // the transform fails.
          writer.close();
        }
      }
    
    /**
     * Builds <configuration> with one <property><name/><value/></property> per map entry, the
     * layout EPConfigParser reads. Entries come in HashMap order, so property order can differ
     * between writes.
     */
    private Document getXMLDocument() throws IOException {
        Document theDocument = null;
        try {
          theDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch( ParserConfigurationException pe ) {
          throw new IOException(pe);
        }
        // The pattern yields the weekday, month/day/year, a 12-hour time with AM/PM, and the time
        // zone.
        DateFormat dateFormat = new SimpleDateFormat("E MM/dd/yyyy 'at' hh:mm:ss a zzz");
        Date date = new Date();
        Comment comment = theDocument.createComment(" Autogenerated by SAS Embedded Process for Hadoop version 94.3.0 on " + dateFormat.format(date) + " ");
        Element configurationElement = theDocument.createElement("configuration");
        theDocument.appendChild(configurationElement);
    	
        
        // Inserted before the root, so the comment sits at document level ahead of
        // <configuration>.
        configurationElement.getParentNode().insertBefore(comment, configurationElement);
        Iterator<Map.Entry<String,String>> it = _EP_CONFIG.entrySet().iterator();
        while( it.hasNext()) {
          Map.Entry<String,String> entry = it.next();
          String name = entry.getKey();
          String value = entry.getValue();
          Element propertyNode = theDocument.createElement("property");
          configurationElement.appendChild(propertyNode);
          Element nameNode = theDocument.createElement("name");
          nameNode.appendChild(theDocument.createTextNode(name));
          propertyNode.appendChild(nameNode);
          Element valueNode = theDocument.createElement("value");
          valueNode.appendChild(theDocument.createTextNode(value));
          propertyNode.appendChild(valueNode);
        }
        return theDocument;
      }
    
    /**
     * Throws MapperException if the file is missing or cannot be read or parsed, always naming the
     * file.
     */
    private void parseConfiguration(String configFile) throws MapperException {
        InputStream inputXML = null;
        // A blank name falls back first to the job parameter and then to the fixed default, so a
        // whitespace-only parameter value still ends at the default.
        if (configFile == null || configFile.length() == 0) {
            configFile = jobConf.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(), "/sas/ep/config/ep-config.xml");
        }
        try {
            FileSystem fs = FileSystem.get(jobConf);
            if (null == configFile || configFile.trim().length() == 0) {
                configFile = "/sas/ep/config/ep-config.xml";
            }
            Path configPath = new Path(configFile);
            // Checked up front so that a missing file gives the "cannot find" message rather than
            // an IOException from open.
            if (!fs.exists(configPath)) {
                String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.find.config.file.fmt.txt"), configFile);
                logger.error(msg);
                throw new MapperException(msg);
            }

            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // With external entities off, the parsed file cannot pull in other files or URLs.
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxFactory.newSAXParser();

            inputXML = fs.open(configPath);
            if (null == inputXML) {
                throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.find.config.file.fmt.txt"), configFile));
            }

            EPConfigParser parser = new EPConfigParser();

            saxParser.parse(inputXML, parser);

        } catch (SAXException e) {
            e.printStackTrace();
            throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.parse.config.file.fmt.txt"), configFile), e);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.parse.config.file.fmt.txt"), configFile), e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("parser.cannot.parse.config.file.fmt.txt"), configFile), e);
        } finally {
            // A close failure is logged and swallowed so it cannot replace an exception already
            // being thrown.
            try {
                if (inputXML != null) {
                    inputXML.close();
                }
            } catch (Exception ex) {
                String msg = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("client.io.close.error.fmt.txt"), "InputStream");
                logger.error(msg);
            }
        }
    }

    /**
     * Copies file properties into the JobConf without overriding. A key whose job value is
     * non-empty keeps it; null or empty counts as unset. Entries with blank names or null values
     * are skipped.
     */
    public void augmentJobConfigEPProperties() {

        Iterator<Map.Entry<String,String>> it = _EP_CONFIG.entrySet().iterator();
        while( it.hasNext()) {
          Map.Entry<String,String> entry = it.next();
          String name = entry.getKey();
          String value = entry.getValue();
          if (null != name && name.trim().length() > 0  && null != value) {
              //------------------
              // Ignore the property if it is already set in the jobConf
              //------------------
              String stringValueFromConf = jobConf.get(name.trim());
              if (null == stringValueFromConf || stringValueFromConf.length() == 0) {
                  jobConf.setStrings(name.trim(), value.trim());
                  // Stores the trimmed value so the map matches what was set in the JobConf.
                  _EP_CONFIG.put(name.trim(),value.trim());
              }
          }
        }
    }

    /**
     * Prepends the EP playpen and classpath to mapreduce.application.classpath, separated by
     * commas. With playpen /p, classpath /c and existing value X, the result is "/p,/c,X". A
     * second call would prepend again; the augmented flag prevents that.
     */
    public void augmentJobConfigApplicationClassPath() {
        StringBuffer buffer = new StringBuffer();

        //------------
        // MapReduce Application Classpath
        //------------
        String epJavaPlaypen = jobConf.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), null);
        String epClassPath = jobConf.get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), null);

        StringBuffer classPathBuffer = new StringBuffer();
        if (null != epJavaPlaypen && epJavaPlaypen.length() > 0) {
            classPathBuffer.append(epJavaPlaypen + ",");
        }
        if (null != epClassPath && epClassPath.length() > 0) {
            classPathBuffer.append(epClassPath);
        }
        //------------------
        // Prepend the EP playpen and classpath to the existing application classpath.
        //------------------        
        String[] appClassPathProps =
                        {
                                        "mapreduce.application.classpath"
                        };
        for (int i = 0; i < appClassPathProps.length; i++) {
            String propValue = jobConf.get(appClassPathProps[i], null);
            buffer.delete(0, buffer.length());
            buffer.append(classPathBuffer.toString());
            if (null != propValue && propValue.length() > 0) {
                buffer.append(",");
                buffer.append(propValue);
            }
            jobConf.set(appClassPathProps[i], buffer.toString());
            _EP_CONFIG.put(appClassPathProps[i],buffer.toString());
        }
    }

    /**
     * Builds LD_LIBRARY_PATH as "<TK playpen>:<TKPATH>" joined with a colon, unlike the
     * comma-separated env lists.
     */
    public void augmentJobConfigLibraryVariables() {
        StringBuffer buffer = new StringBuffer();

        //------------
        // Library Path / LD_PRELOAD
        // Get  SAS_EP_TKPATH, SAS_EP_TK_PLAYPEN, SAS_EP_LD_PRELOAD
        //------------
        String epTKPath = jobConf.get(InputParms.SAS_EP_TKPATH.getConfigParm(), null);
        String epTKPlaypen = jobConf.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), null);

        /**
         * LD_LIBRARY_PATH is <SAS_EP_TK_PLAYPEN>:<SAS_EP_TKPATH>
         */
        StringBuffer ldLibraryBuffer = new StringBuffer();
        if (null != epTKPlaypen && epTKPlaypen.length() > 0) {
            ldLibraryBuffer.append(epTKPlaypen + ":");
        }
        if (null != epTKPath && epTKPath.length() > 0) {
            ldLibraryBuffer.append(epTKPath);
        }
        String epLDPreloadPath = jobConf.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), null);

        /**
         * Add LD_PRELOAD to yarn.nodemanager.env-whitelist when a preload path is set
         */
        String[] whiteListProps =
                        {
                                        "yarn.nodemanager.env-whitelist"
                        };
        for (int i = 0; i < whiteListProps.length; i++) {
            buffer.delete(0, buffer.length());
            String propValue = jobConf.get(whiteListProps[i], null);
            if (null != propValue) {
                buffer.append(propValue);
            }
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            // Any non-null preload value, even an empty one, adds LD_PRELOAD and triggers the env
            // settings below.
            if (null != epLDPreloadPath) {
                buffer.append("LD_PRELOAD");
            }
            jobConf.set(whiteListProps[i], buffer.toString());
            _EP_CONFIG.put(whiteListProps[i], buffer.toString());
        }

        if (null != epLDPreloadPath) {
            /**
             * Set LD_PRELOAD and LD_LIBRARY_PATH in the child, map and reduce environments
             */
            String[] childEnvProps =
                            {
                                            "mapred.child.env"
                                            , "mapreduce.map.env"
                                            , "mapreduce.reduce.env"
                            };
            for (int i = 0; i < childEnvProps.length; i++) {
                String propValue = jobConf.get(childEnvProps[i], null);
                buffer.delete(0, buffer.length());
                // With preload /x.so, playpen /pp, TK path /tk and existing env A=1, the result is
                // "LD_PRELOAD=/x.so,LD_LIBRARY_PATH=/pp:/tk,A=1".
                buffer.append("LD_PRELOAD=" + epLDPreloadPath);
                buffer.append(",");
                buffer.append("LD_LIBRARY_PATH=");
                buffer.append(ldLibraryBuffer.toString());
                if (null != propValue && propValue.length() > 0) {
                    buffer.append(",");
                    buffer.append(propValue);
                }
                jobConf.set(childEnvProps[i], buffer.toString());
                _EP_CONFIG.put(childEnvProps[i], buffer.toString());
            }
        }
    }

    //------------------
    // jobConf getter functions
    //------------------

    public int getVersionMajor() {
        return jobConf.getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(), 0);
    }

    public int getVersionMinor() {
        return jobConf.getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(), 0);
    }

    public int getVersionDelta() {
        return jobConf.getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(), 0);
    }

    /**
     * Packs the parts as decimal digits: 9, 4, 3 gives (9*10+4)*10+3 = 943. A part above 9 carries
     * into the next digit, so 1, 12, 0 and 2, 2, 0 both give 220.
     */
    public int getVersion() {
        return (getVersionMajor() * 10 + getVersionMinor()) * 10 + getVersionDelta();
    }
    
    /**
     * Add property to the job configuration and the internal EP configuration.
     */
    public void addProperty(String name, String value){
        jobConf.set(name, value);
        _EP_CONFIG.put(name,value);
    }
    public JobConf getJobConf(){
        return jobConf;
    }
  //------------------
    // property
    //<property>
    // <name>property_name</name>
    // <value>property_value</value>
    //</property>
    private class EPConfigParser extends DefaultHandler {
        
        private String name;
        private String value;
        private StringBuffer valueBuffer;
        private boolean isProperty = false;
        private boolean isName = false;
        private boolean isValue = false;

        public EPConfigParser () {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equalsIgnoreCase("property")) {
                isProperty = true;
                name = "";
                value = "";
                valueBuffer = new StringBuffer();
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
                // Trimmed here, so names match the trimmed keys used in
                // augmentJobConfigEPProperties.
                name = new String(ch, start, length).trim();
            } else if (isProperty && isValue) {
                // Value text may arrive in several callbacks, so it is accumulated rather than
                // overwritten.
                valueBuffer.append(ch, start, length);
            }

        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The property is stored at </value>, not </property>. An empty <value/> stores an
            // empty string, and a later property with the same name replaces an earlier one.
            if (qName.equalsIgnoreCase("value")) {
                if (valueBuffer.length() > 0) {
                    value = valueBuffer.toString().trim();
                }
               if (isProperty && null != name && name.length() > 0 && null != value) {
                     _EP_CONFIG.put(name, value);
                 }
            } else if (qName.equalsIgnoreCase("property")) {
                    isProperty = false;
            } else if (qName.equalsIgnoreCase("name")) {
                isName = false;
           }
        }
    }
}
