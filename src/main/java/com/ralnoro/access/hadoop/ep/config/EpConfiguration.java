package com.ralnoro.access.hadoop.ep.config;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.MapperException;
import com.ralnoro.access.hadoop.ep.utils.AdminUtil;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * This class adds the SAS Embedded Process configuration set to a given Hadoop Configuration
 * object and adds default SAS Embedded Process properties to a given Hadoop Configuration 
 * object.
 *
 */
public class EpConfiguration extends AbstractConfiguration
{
   private static final Logger logger = Logger.getLogger(EpConfiguration.class);

   /**
    * EpConfiguration object
    */
   private static EpConfiguration epConfiguration;
   /**
    * Input stream for XML configuration properties.
    */
   private InputStream inputXML = null;
   
   /**
    * When true, each merged value written to the master configuration is also stored in this
    * object, so this object holds the same merged result.
    */
   private boolean isCreation;

   private EpConfiguration()
   {
   }

   /**
    * This method loads the EP properties from the given masterConf object and 
    * adds default SAS Embedded Process settings to the masterConf object.
    * @param masterConf Hadoop based configuration object.
    * @return EpConfiguration object containing SAS Embedded Process configured properties. 
    * @throws IOException
    */
   public synchronized static EpConfiguration augment(Configuration masterConf) throws IOException
   {
      // The instance is a singleton. The properties loaded for the first master configuration are
      // reused for every later one.
      if (epConfiguration == null) {
         epConfiguration = new EpConfiguration();
         epConfiguration.loadIntoSelf(masterConf);
      }
      // This runs on every call, but the merge itself is guarded by the augmented flag stored in
      // the given configuration.
      epConfiguration.augmentExistingConfiguration(masterConf);
      return epConfiguration;
   }
   /**
    * This method loads the EP properties from the given masterConf object and
    * adds default SAS Embedded Process settings to the masterConf object.
    * @param masterConf Hadoop based configuration object.
    * @return EpConfiguration object containing SAS Embedded Process configured properties. 
    * @throws IOException
    */
   public synchronized static EpConfiguration create(Configuration masterConf, String[] properties) throws IOException {
      // If augment already built the instance, the properties are ignored, isCreation stays false
      // and the existing object is returned.
      if (epConfiguration == null) {
         epConfiguration = new EpConfiguration();
         epConfiguration.isCreation = true;
         if (properties != null && properties.length > 0) {
            epConfiguration.addInitialProperties(properties);
         }
         epConfiguration.augmentMasterConfiguration(masterConf);
         epConfiguration.augmentCLASSPATH(masterConf);
         epConfiguration.augmentLDLIBRARY(masterConf);
      }
      return epConfiguration;
   }
   /**
    * Initialize the EP configuration properties.
    * @param properties Array of properties and values.
    */
   private void addInitialProperties(String[] properties) {
      StringTokenizer tokens = null;
      String propertyName = null;
      String propertyValue = null;
      // The first two entries are skipped. Each later entry must be name=value: "a" or "a=" throws
      // NoSuchElementException on the second token. "a=b=c" sets a to "b".
      for (int i = 2; i < properties.length; i++) {
         tokens = new StringTokenizer(properties[i], "=");
         propertyName = tokens.nextToken().trim();
         propertyValue = tokens.nextToken().trim();
         this.set(propertyName, propertyValue);
      }
      DateFormat dateFormat = new SimpleDateFormat("E MM/dd/yyyy 'at' hh:mm:ss a zzz");
      Date date = new Date();
      String timestamp = dateFormat.format(date);
      setStrings(InputParms.SAS_EP_CONFIG_TIMESTAMP.getConfigParm(),
              timestamp);
   }
   
   /**
    * This method merges the EP properties, class path and library path into the
    * given configuration once and then closes the input XML stream.
    */
   private synchronized void augmentExistingConfiguration(Configuration masterConfig) throws IOException {
      // update the conf only one time
      if (!masterConfig.getBoolean(InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm(), false)) {
         //merge relevant Configuration properties 
         augmentMasterConfiguration(masterConfig);
         augmentCLASSPATH(masterConfig);
         augmentLDLIBRARY(masterConfig);
         // The flag is set after the merge, so later calls with the same configuration do not
         // prepend the paths a second time.
         masterConfig.setBoolean(InputParms.SAS_EP_CONFIG_AUGMENTED.getConfigParm(), true);
         //turn off ubertasks for hadoop jobs that are created with this conf
         masterConfig.setBoolean("mapreduce.job.ubertask.enable", false);
         // The trace level defaults to 4. Only 7 or higher turns on DEBUG task logging and the
         // classpath, environment and configuration dumps.
         short traceLevel  = (short)masterConfig.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), Constants.DEFAULT_TRACE_LEVEL);
         if (traceLevel >= Constants.TKHDP_TRACE_L2) {
            masterConfig.set("mapreduce.reduce.log.level", "DEBUG");
            masterConfig.set("mapreduce.map.log.level", "DEBUG");   
            //dump classes and paths for debug
            AdminUtil.dumpClassPath(getClassLoader());
            AdminUtil.dumpJVMProcessEnvironment(masterConfig);
            AdminUtil.dumpHadoopConfiguration(masterConfig);
         }
      }
      
      // Configuration parses an added stream lazily, on the first property read. size() performs
      // that read, also when the merge above was skipped, before the stream is closed here.
      size();
      close();
   }
   
   /**
    * This method loads XML contents from the Input XML file to the object.
    */
   private void loadIntoSelf(Configuration masterConf) throws IOException {
      // A sasep-site.xml on the classpath takes precedence. The filesystem file is read only when
      // that is absent.
      boolean isLoaded = UtilityFunctions.loadIntoConfigurationFromClasspath(
               this, Constants.SASEP_SITE_XML); 
      if (!isLoaded) {
         String configFile = masterConf.get(InputParms.SAS_EP_CONFIG_FILE.getConfigParm(),
                 Constants.SAS_EP_DEFAULT_CONFIG_FILE_NAME);
         FileSystem fs = FileSystem.get(masterConf);
         Path configPath = new Path(configFile);
         if (fs.exists(configPath)) {
             inputXML = fs.open(configPath);
             if (inputXML == null){
                throw new MapperException(MessageFormat.format(MapperUtil.getResourceBundle(masterConf).
                      getString("parser.cannot.find.config.file.fmt.txt"), 
                      configFile));
             }
             this.addResource(inputXML);
        }
        else {
          String msg = MessageFormat.format(MapperUtil.getResourceBundle(masterConf).
            getString("parser.cannot.find.config.file.fmt.txt"),
            configFile);
          // A missing file only logs a warning, and the instance then carries no loaded EP
          // properties.
          logger.warn(msg);
        }
      }
   }

   /**
    * This method copies the SAS Embedded Process settings in the EP Configuration object into
    * the given masterConf object, except mapreduce.application.classpath. The EP settings
    * replace existing values in masterConf.
    */
   private void augmentMasterConfiguration(Configuration masterConf) {
      Map.Entry<String, String> e = null;
      //get the epConfiguration properties
      Iterator<Map.Entry<String, String>> itc = this.iterator();
      String name=null;
      while (itc.hasNext()) {
         e = itc.next();
         name = e.getKey();
         // The application classpath is skipped here because augmentCLASSPATH prepends to it
         // instead of replacing it.
         if (!name.equals("mapreduce.application.classpath")) {
            masterConf.set(name.trim(), e.getValue().trim());
         }
      }
   }

   /**
    * Merge the value of mapreduce.application.classpath with the EP Java playpen
    * and class path, and set the result in the config.
    */
   private void augmentCLASSPATH(Configuration masterConf ) {
      StringBuffer buffer = new StringBuffer();
      StringBuffer classPathBuffer = new StringBuffer();
      
      String epJavaPlaypen = masterConf.get(InputParms.SAS_EP_JAVA_PLAYPEN.getConfigParm(), null);
      String epClassPath = masterConf.get(InputParms.SAS_EP_CLASSPATH.getConfigParm(), null);
      
      //Java playpen goes first
      if(epJavaPlaypen!=null && epJavaPlaypen.length()>0) {         
         // Example: playpen "/p", class path "/c" and existing application classpath "/x" give
         // "/p,/c,/x".
         classPathBuffer.append(epJavaPlaypen+",");
      }
      
      //Then the SAS Embedded Process class path
      if(epClassPath!=null && epClassPath.length()>0) {
         classPathBuffer.append(epClassPath);
      }
      
      String[] appClassPathProps = {"mapreduce.application.classpath"};
      for (int i=0; i<appClassPathProps.length; i++) {
         String propValue = masterConf.get(appClassPathProps[i], null);
      
         buffer.delete(0, buffer.length());
         buffer.append(classPathBuffer.toString());
         if (propValue != null && propValue.length() > 0) {
            buffer.append(",");
            buffer.append(propValue);
         }         
         masterConf.set(appClassPathProps[i], buffer.toString());
         if (isCreation) {
            set(appClassPathProps[i], buffer.toString());
         }
      }
      // The stored EP class path is replaced by the combined value, which now includes the
      // playpen.
      masterConf.set(InputParms.SAS_EP_CLASSPATH.getConfigParm(), classPathBuffer.toString());
      if (isCreation) {
         set(InputParms.SAS_EP_CLASSPATH.getConfigParm(), classPathBuffer.toString());
      }
 
   }
    
  /**
   * Merge the value of mapreduce.admin.user.env with the EP home, preload
   * and library path, and set the result in the config.
   */
  private void augmentLDLIBRARY(Configuration masterConfig ) {
    StringBuffer buffer = new StringBuffer();
    StringBuffer ldLibraryBuffer = new StringBuffer();
      
    String epTKPath = masterConfig.get(InputParms.SAS_EP_TKPATH.getConfigParm(), null);
    String epTKPlaypen = masterConfig.get(InputParms.SAS_EP_TK_PLAYPEN.getConfigParm(), null);

    //TK playpen goes first
    if(epTKPlaypen!=null && epTKPlaypen.length()>0) {
      // Example: playpen "/tp" and TK path "/tk" give "/tp:/tk". That combined value replaces the
      // stored TK path.
      ldLibraryBuffer.append(epTKPlaypen + ":");
    }
      
    //Then the SAS Embedded Process TK path
    if(epTKPath!=null && epTKPath.length()>0) {
      ldLibraryBuffer.append(epTKPath);
    }
    masterConfig.set(InputParms.SAS_EP_TKPATH.getConfigParm(), ldLibraryBuffer.toString());
    if (isCreation) {
      set(InputParms.SAS_EP_TKPATH.getConfigParm(), ldLibraryBuffer.toString());
    }
      
    // Both values are read from this object, not the master. "NOTFOUND" is written when either
    // value is absent.
    String epHome = this.get(InputParms.SAS_EP_HOME.getConfigParm(), "NOTFOUND");
    String epLDPreloadPath = this.get(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), "NOTFOUND");
    masterConfig.set(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), epLDPreloadPath);
    if (isCreation) {
      set(InputParms.SAS_EP_LD_PRELOAD.getConfigParm(), epLDPreloadPath);
    }
 
    String[] mapredAdminUserEnv = { "mapreduce.admin.user.env" };
    for (int i=0; i<mapredAdminUserEnv.length; i++) {
      String mergedLDLIBPATH = null;
      String propValue = masterConfig.get(mapredAdminUserEnv[i], null);
      // The whole environment value is replaced. Only its LD_LIBRARY_PATH entries survive:
      // "A=1,LD_LIBRARY_PATH=/x" becomes
      // "SAS_EP_HOME=<home>,LD_PRELOAD=<preload>,LD_LIBRARY_PATH=<tk>:/x".
      if (propValue != null) {
        mergedLDLIBPATH = mergeLDLIBRARYPATH(propValue);
      }
  
      buffer.delete(0, buffer.length());
      buffer.append("SAS_EP_HOME=" + epHome);
      buffer.append(",");
      buffer.append("LD_PRELOAD=" + epLDPreloadPath);
      buffer.append(",");
      buffer.append("LD_LIBRARY_PATH=");    
      buffer.append(ldLibraryBuffer.toString());
      if (mergedLDLIBPATH!=null && mergedLDLIBPATH.length()>0) {
        buffer.append(":"+mergedLDLIBPATH);
      }
      masterConfig.set(mapredAdminUserEnv[i], buffer.toString());
      if (isCreation) {
        set(mapredAdminUserEnv[i], buffer.toString());
      }
    }
  }

  /**
   * Joins the values of every exact "LD_LIBRARY_PATH=" entry with ':'. For example,
   * "LD_LIBRARY_PATH=/a,LD_LIBRARY_PATH=/b" gives "/a:/b". Entries with an empty value or an extra
   * '=' are skipped. Returns null when nothing matches.
   */
  private String mergeLDLIBRARYPATH(String variable) {
    StringBuffer buffer = new StringBuffer();
      
    StringTokenizer variables = new StringTokenizer(variable, ",");
    while (variables.hasMoreTokens()) {
      StringTokenizer nameValuePair = 
          new StringTokenizer(variables.nextToken(), "=");        
      if(nameValuePair.countTokens() == 2) {
        String name = nameValuePair.nextToken();
        String value = nameValuePair.nextToken();
        if (name.equals("LD_LIBRARY_PATH")) {
          if (buffer.length() > 0) {
            buffer.append(":");
          }
          buffer.append(value);
        }
      }
    }
    if (buffer.length() > 0) {
      return buffer.toString();
    }
    return null;
  }

   private void close() throws IOException {
      if (inputXML != null) {
         inputXML.close();
      }
   }
   
   public int getVersionMajor() {
       // Each version part defaults to 0 when the property is missing.
       return this.getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(), 0);
   }
   
   
   public int getVersionMinor() {
       return this.getInt(InputParms.SAS_EP_VERSION_MINOR.getConfigParm(), 0);
   }
   
   public int getVersionDelta() {
       return this.getInt(InputParms.SAS_EP_VERSION_DELTA.getConfigParm(), 0);
   }
   
   /**
    * Example: 9, 4, 3 gives 943. Parts above 9 overlap: 1, 12, 0 and 2, 2, 0 both give 220.
    */
   public int getVersion() {
      return getVersionMajor()  * 10 * 10 + getVersionMinor() * 10 + getVersionDelta();
    }
}
