/*
 * Defines the fixed set of Embedded Process settings. Each one pairs a dotted configuration key
 * with a second string; for every entry except SAS_EP_HOME, that second string is the same key
 * with a leading hyphen. While the enum class initializes, each constant's constructor registers
 * itself in a shared static map under its dotted key. This lets getInputParms turn a key read from
 * a Hadoop configuration back into its constant, and the accessors return the two strings fixed at
 * construction.
 */
package com.ralnoro.access.hadoop.ep.client;

import java.util.HashMap;
import java.util.Map;

/**
 * List of EP input parameters.
 */
public enum InputParms
{

   /**
    * Each constant gives the dotted key first and the hyphen-prefixed form second; the dotted keys
    * become the map keys, so two constants declared with the same key would leave only the later
    * one reachable through getInputParms.
    */
   SAS_EP_INPUT ("sas.ep.input", "-sas.ep.input"), 
   SAS_EP_OUTPUT ("sas.ep.output", "-sas.ep.output"),
   SAS_EP_INPUT_FILE_TYPE ("sas.ep.input.file.type", "-sas.ep.input.file.type"),
   SAS_EP_INPUT_METADATA ("sas.ep.input.metadata", "-sas.ep.input.metadata"),
   SAS_EP_OUTPUT_METADATA ("sas.ep.output.metadata", "-sas.ep.output.metadata"),
   SAS_EP_DS2_FILE ("sas.ep.ds.file", "-sas.ep.ds.file"),
   SAS_EP_FORMAT_FILE ("sas.ep.format.file", "-sas.ep.format.file"),
   SAS_EP_CONFIG_FILE ("sas.ep.config.file", "-sas.ep.config.file"),
   SAS_EP_CONFIG_TIMESTAMP("sas.ep.config.timestamp", "-sas.ep.config.timestamp"),
   SAS_EP_GRIDPARMS_FILE ("sas.ep.gridparms.file", "-sas.ep.gridparms.file"),
   SAS_EP_OUTPUT_DELIMITER ("sas.ep.output.delimiter", "-sas.ep.output.delimiter"),
   SAS_EP_OUTPUT_TEXT_QUALIFIER ("sas.ep.output.text.qualifier", "-sas.ep.output.text.qualifier"),
   SAS_EP_FORCE_OVERWRITE ("sas.ep.force.overwrite", "-sas.ep.force.overwrite"),
   SAS_EP_WRITE_METADATA_FILE ("sas.ep.write.meta", "-sas.ep.write.meta"),
   SAS_EP_LITTLE_ENDIAN ("sas.ep.little.endian", "-sas.ep.little.endian"),
   SAS_EP_HPA_MODE ("sas.ep.hpa.mode", "-sas.ep.hpa.mode"),
   SAS_EP_DEBUG_RECORDS ("sas.ep.debug.records", "-sas.ep.debug.records"),
   SAS_EP_TRACE_LOG ("sas.ep.server.trace.log", "-sas.ep.server.trace.log"),
   SAS_EP_TRACE_LEVEL ("sas.ep.server.trace.level", "-sas.ep.server.trace.level"),
   SAS_EP_DEBUG_OUTPUT_BYTES ("sas.ep.debug.output.bytes", "-sas.ep.debug.output.bytes"),
   SAS_EP_NUM_WRITE_BACK_TASKS ("sas.ep.num.write.back.tasks", "-sas.ep.num.write.back.tasks"),
   SAS_EP_TEMP_DIR ("sas.ep.tempdir", "-sas.ep.tempdir"),
   SAS_EP_USER_LOCALE_LANGUAGE ("sas.ep.user.locale.language", "-sas.ep.user.locale.language"),
   SAS_EP_USER_LOCALE_COUNTRY ("sas.ep.user.locale.country", "-sas.ep.user.locale.country"),
   SAS_EP_DS2_KEEP_LIST ("sas.ep.ds2.keep.list", "-sas.ep.ds2.keep.list"),
   SAS_EP_DS2_KEEP_LIST_FILE ("sas.ep.ds2.keep.list.file", "-sas.ep.ds2.keep.list.file"),
   SAS_EP_SUPERREADER_SPLIT_DISTRIBUTION_MAP ("sas.ep.superreader.split.distribution.map", "-sas.ep.superreader.split.distribution.map"),
   SAS_EP_INPUT_THREADS ("sas.ep.input.threads", "-sas.ep.input.threads"),
   SAS_EP_OUTPUT_THREADS ("sas.ep.output.threads", "-sas.ep.output.threads"),
   SAS_EP_COMPUTE_THREADS ("sas.ep.compute.threads", "-sas.ep.compute.threads"),
   SUPER_READER_TASKS_PER_NODE ("sas.ep.superreader.tasks.per.node", "-sas.ep.superreader.tasks.per.node"),
   SAS_EP_INPUT_BUFFERS ("sas.ep.input.buffers", "-sas.ep.input.buffers"),
   SAS_EP_OUTPUT_BUFFERS ("sas.ep.output.buffers", "-sas.ep.output.buffers"),
   SAS_EP_SUPERREADER_OUTPUT_FILE_PREFIX ("sas.ep.superreader.output.file.prefix", "-sas.ep.superreader.output.file.prefix"),
   SAS_EP_OUTPUT_RECORD_FORMAT ("sas.ep.output.record.format", "-sas.ep.output.record.format"),
   SAS_EP_OUTPUT_FORMAT_CLASS ("sas.ep.output.format.class", "-sas.ep.output.format.class"),   
   SPD_MDF_FILE ("sas.ep.spd.mdf.file", "-sas.ep.spd.mdf.file"),
   SPD_OUT_FILE_NAME ("sas.ep.spd.output.file.name", "-sas.ep.spd.output.file.name"),
   SPD_OUTPUT_METADATA ("sas.ep.spd.output.metadata", "-sas.ep.spd.output.metadata"),
   SPD_OUTPUT_MDREAD_MAX_RETRIES ("sas.ep.spd.output.md.max.retries", "-sas.ep.spd.output.md.max.retries"),
   SPD_OUTPUT_MDREAD_RETRY_MILLIS ("sas.ep.spd.output.md.retry.millis", "-sas.ep.spd.output.md.retry.millis"),
   /**
    * Unlike the other entries, the second string here is a sentence rather than a hyphen-prefixed
    * key, so getInputParm returns that text for this constant.
    */
   SAS_EP_HOME ("sas.ep.home", "The Embedded Process home folder."),
   SAS_SESSION_ENCODING ("sas.ep.sas.session.encoding", "-sas.ep.sas.session.encoding"),
   SAS_EP_APPLY_SPECIAL_CHARACTER_FILTER ("sas.ep.apply.special.character.filter", "-sas.ep.apply.special.character.filter"),
   SAS_EP_READER_FRAMEWORK_VERSION("sas.ep.reader.framework.version","-sas.ep.reader.framework.version"),
   SAS_EP_TKPATH ("sas.ep.tkpath", "-sas.ep.tkpath"),
   SAS_EP_TK_PLAYPEN("sas.ep.tk.playpen", "-sas.ep.tk.playpen"),
   SAS_EP_JAVA_PLAYPEN ("sas.ep.java.playpen", "-sas.ep.java.playpen"),
   SAS_EP_DEBUG ("sas.ep.debug", "-sas.ep.debug"),
   SAS_EP_CLASSPATH ("sas.ep.classpath", "-sas.ep.classpath"),
   SAS_EP_LD_PRELOAD ("sas.ep.ld.preload", "-sas.ep.ld.preload"),
   SAS_EP_CONFIG_AUGMENTED ("sas.ep.config.augmented", "-sas.ep.config.augmented"),
   SAS_EP_VERSION_MAJOR("sas.ep.version.major","-sas.ep.version.major"),
   SAS_EP_VERSION_MINOR("sas.ep.version.minor","-sas.ep.version.minor"),
   SAS_EP_VERSION_DELTA("sas.ep.version.delta","-sas.ep.version.delta"),
   SAS_EP_MAX_MEMORY("sas.ep.max.memory","-sas.ep.max.memory"),
   SAS_EP_MAP_ALLOW_MULTIPLE_COMPUTE_THREADS("sas.ep.map.allow.multiple.threads","-sas.ep.map.allow.multiple.threads"),
   SAS_EP_REDUCE_ALLOW_MULTIPLE_COMPUTE_THREADS("sas.ep.reduce.allow.multiple.threads","-sas.ep.reduce.allow.multiple.threads"),
   SAS_EP_ITEM_STORE_FILE("sas.ep.item.store.file", "-sas.ep.item.store.file");

   /**
    * Has no initializer because enum constants are constructed before any static field initializer
    * runs; an initializer here would execute after every constructor and replace the filled map
    * with an empty one, so the first constructor creates it instead.
    */
   private static Map<String, InputParms> _INPUT_PARMS_MAP;
   private String _configParm;
   private String _inputParm;
   
   InputParms(String configParm, String inputParm) {
      _configParm = configParm;
      _inputParm = inputParm;
      // Registration runs once per constant, in declaration order, during class initialization.
      populateInputParametersMap(configParm);
   }
   private void populateInputParametersMap(String key) {
      // The first constant's call finds the map null and creates it, and each later constant adds
      // to that same map, with the check and the put done together under the class lock.
      synchronized(InputParms.class) {
         if(_INPUT_PARMS_MAP == null) {
            _INPUT_PARMS_MAP = new HashMap<String, InputParms>();
         }
         _INPUT_PARMS_MAP.put(key, this);
      }
   }
   
   /**
    * Matches only the exact dotted key: "sas.ep.input" gives SAS_EP_INPUT, while "-sas.ep.input",
    * a different letter case, an unknown key or null all give null, which callers must handle.
    */
   public static InputParms getInputParms(String configParm) {
      return _INPUT_PARMS_MAP.get(configParm);
   }

   public String getConfigParm() {
      return _configParm;
   }
   public String getInputParm() {
      return _inputParm;
   }
}
