/*
 * Builds a metadata description (an Hdmd object written as XML) of an HCatalog table stored as
 * delimited text, and prepares the Hive and job configuration used alongside it. generateHDMD
 * picks a temp path, records it in the JobConf and delegates to getHdmdFromHCatalog. That method
 * reads the table properties, an optional column template and the HCatalog schema, then maps each
 * kept column through hive12 or hive13. Those mappers turn the column's type into a metadata type
 * and length, using generateStringHDMD, generateTextHDMD and setColumnLength for text types, where
 * table properties keyed by the column name can override lengths, types, offsets, formats and
 * tags. The kept fields are also stored in the configuration as the HCatalog output schema, so
 * that schema and the metadata columns list the same fields in the same order.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.client.RecordFormat;
import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd.Columns;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd.Columns.Column;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd.Fieldsep;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.ObjectFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.api.HCatClient;
import org.apache.hive.hcatalog.api.HCatTable;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema.Type;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class HCatWrapperUtil {
    /**
     * Fallback character length for CHAR columns in hive13, used when the type info reports no
     * non-negative length.
     */
    private static final int DEFAULT_CHAR_LENGTH = 255;
    private static final Logger logger = Logger.getLogger(HCatWrapperUtil.class);
    /**
     * Read once when the class loads, so a log level changed later does not switch the debug
     * messages in hive12 and hive13 on or off.
     */
    private static boolean debugEnabled = logger.isDebugEnabled();

    /**
     * Returns a HiveConf derived from the given configuration. Only when hive-site.xml is not on
     * this class loader's path and Kerberos authentication is set does it lay the caller's values
     * over the base conf; otherwise the base conf is returned as built.
     */
    public static HiveConf buildHiveConf(Configuration config) throws IOException {
         // Try to load hive-site.xml from the CA jars, if it's available.

        URL hiveSiteURL = HCatWrapperInputFormat.class.getClassLoader().getResource("hive-site.xml");
        HiveConf baseConf = HCatUtil.getHiveConf(config);

        // The setting is trimmed and compared ignoring case; a missing setting defaults to the
        // empty string, so isKerberos is false and the base conf is returned unchanged.
        boolean isKerberos = config.get("hive.server2.authentication", "").trim().equalsIgnoreCase("KERBEROS");

        if ((hiveSiteURL == null || hiveSiteURL.toString().isEmpty()) && isKerberos) {
            // Only keys the base conf already holds are copied, so a key present in config but
            // absent from baseConf is not added. Keys are cast to String, so a non-String key
            // throws ClassCastException.
            for (Object o : baseConf.getAllProperties().keySet()) {
                String key = (String) o;
                String configValue = config.get(key);
                if (configValue != null) {
                    baseConf.set(key, configValue);
                }
            }
            // A fresh HiveConf is built from the merged base conf rather than returning baseConf
            // itself.
            return HCatUtil.getHiveConf(baseConf);
        } else {
            return baseConf;
        }

    }

    /**
     * Copies into the job's configuration the properties from the given set that are missing from the
     * configuration or whose values have changed.
     *
     * @param conf the JobConf that should be assigned the given properties
     * @param oldProperties the previously known properties
     * @param unionProperties the properties to copy from
     */
    public static void copyChangedProperties(JobConf conf, Properties oldProperties, Properties unionProperties) {
        // Net effect of the three checks: a key is written only when its union value is non-null
        // and either conf lacks the key or the union value differs from the old one. Example: old
        // a=1, union a=2, conf a=1 sets a=2; old a=1, union a=1, conf without a sets a=1; old a=1,
        // union a=1, conf a=5 leaves a=5. getProperty yields null for non-String values, so those
        // entries are skipped.
        for (Object o : unionProperties.keySet()) {
            String key = (String) o;
            String oldValue = oldProperties.getProperty(key);
            String unionValue = unionProperties.getProperty(key);
            String configValue = conf.get(key);

            // skip any property already in conf whose value has not changed
            if (configValue != null && StringUtils.equals(oldValue, unionValue)) {
                continue;
            }

            // skip any property without a value
            if (unionValue == null) {
                continue;
            }

            // skip any properties whose value hasn't changed
            if (StringUtils.equals(oldValue, unionValue) && StringUtils.equals(configValue, unionValue)) {
                continue;
            }

            // otherwise, set the property into conf
            conf.set(key, unionValue);
        }

    }

    /**
     * Writes the table's metadata XML to a new file under the temp directory and records that path
     * in conf. databaseName and tableName only shape the file name; the table actually described
     * is the one named by the HCatalog database and table parameters already in conf, which
     * getHdmdFromHCatalog reads.
     */
    public static void generateHDMD(JobConf conf, String databaseName, String tableName) throws IOException, JAXBException {
        FSDataOutputStream fsDataOutputStream = null;
        try {
            FileSystem fileSystem = FileSystem.get(conf);

            // An empty or whitespace-only temp-dir parameter falls back to hadoop.tmp.dir.
            String tempdir = conf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "");
            if (tempdir.trim().length() == 0) {
                tempdir = conf.get("hadoop.tmp.dir");
            }
            // The current time in milliseconds keeps repeated runs for one table apart: tempdir
            // /tmp, database sales, table orders at 1700000000000 gives
            // /tmp/sales.orders_1700000000000 plus the fixed extension.
            String uniqueTimeStamp = Long.toString(System.currentTimeMillis());
            String inputMetadata = tempdir + "/" + databaseName + "." + tableName + "_" + uniqueTimeStamp + ".sashdmd";
            // The path is stored before anything is written, so conf points at it even if building
            // the metadata later throws.
            conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), inputMetadata);

            Path inputMetadataPath = new Path(inputMetadata);
            // A file left at the same path is deleted recursively and a warning logged, so create
            // starts from an empty file.
            if (fileSystem.exists(inputMetadataPath)) {
                fileSystem.delete(inputMetadataPath, true);
                logger.warn(inputMetadataPath + " existed. File was deleted before HDMD was generated.");
            }

            fsDataOutputStream = fileSystem.create(inputMetadataPath);

            // The metadata is built only after the output file is opened; if building throws, the
            // finally block still closes the stream.
            Hdmd hdmdInfo = getHdmdFromHCatalog(conf);

            byte[] hdmdXMLBytes = HdmdFactory.createXml(hdmdInfo);
            fsDataOutputStream.write(hdmdXMLBytes);
        }
        finally {
            if (fsDataOutputStream != null) {
                fsDataOutputStream.close();
            }
        }
    }

    /**
     * Looks up the table in HCatalog and builds its metadata: encoding, input and output
     * directories, managed flag, delimited record and file type, and one column entry per field
     * the template does not drop. The configuration must already hold the HCatalog input job info,
     * because HCatInputFormat.getTableSchema reads the schema from it. As a side effect, the
     * output schema key in configuration is overwritten with the kept fields.
     */
    private static Hdmd getHdmdFromHCatalog(Configuration configuration) throws IOException {
        String dbName = configuration.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "");
        String tableName = configuration.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "");

        // A blank database name becomes default; a blank table name is passed to getTable as is.
        if (dbName.trim().length() == 0) {
            dbName = "default";
        }

        HCatClient client = null;
        try {
            client = HCatClient.create(configuration);
            HCatTable tableInfo = client.getTable(dbName, tableName);

            Map<String, String> tableProperties = tableInfo.getTblProps();

            ObjectFactory objectFactory = new ObjectFactory();

            // An optional template metadata file supplies, by position, a replacement name and a
            // dropped flag for each table column. It must list at least as many columns as the
            // table has, since it is indexed with the table's column index.
            String templateHdmdLocation = configuration.get(CodeAcceleratorParms.HCAT_TEMPLATE_HDMD.getConfigParm(), "").trim();
            List<Column> templateFieldMetadataInfo = null;
            if (templateHdmdLocation.length() > 0) {
                FileSystem fileSystem = FileSystem.get(configuration);
                FSDataInputStream inputStream = null;
                try {
                    inputStream = fileSystem.open(new Path(templateHdmdLocation));
                    Hdmd templateMetadataInfo = HdmdFactory.createHdmd(new InputSource(inputStream));
                    templateFieldMetadataInfo = templateMetadataInfo.getColumns().getColumn();
                } catch (JAXBException e) {
                    throw new CodeAcceleratorException(e);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }

            Hdmd hdmdInfo = objectFactory.createHdmd();

            Fieldsep fieldsep = objectFactory.createHdmdFieldsep();
            fieldsep.setCtrl(1);
            hdmdInfo.setFieldsep(fieldsep);

            // A cei value must parse as an integer or Integer.valueOf throws
            // NumberFormatException. The encoding element is created only when at least one of the
            // two properties exists, so a table with neither gets no encoding.
            String ceiValue = tableProperties.get("cei");
            String encodingValue = tableProperties.get(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag());

            if (ceiValue != null || encodingValue != null){
                Hdmd.Encoding encoding = objectFactory.createHdmdEncoding();
                if (ceiValue != null) {
                    encoding.setCei(Integer.valueOf(ceiValue));
                }

                if (encodingValue != null) {
                    encoding.setValue(encodingValue);
                }

                hdmdInfo.setEncoding(encoding);
            }

            hdmdInfo.setInputDir(tableInfo.getLocation());
            // setOutputDir receives null when the output parameter is unset.
            hdmdInfo.setOutputDir(configuration.get(InputParms.SAS_EP_OUTPUT.getConfigParm()));
            // The table counts as managed only when its type string equals MANAGED_TABLE exactly.
            hdmdInfo.setManagedData(tableInfo.getTabletype().equals("MANAGED_TABLE"));

            hdmdInfo.setRecfm(RecordFormat.DELIMITED);

            hdmdInfo.setFileType(FileType.DELIMITED);

            HCatSchema schema = HCatInputFormat.getTableSchema(configuration);
            List<HCatFieldSchema> allTableFields = schema.getFields();

            List<HCatFieldSchema> filteredFields = new ArrayList<HCatFieldSchema>();

            // A table with no fields fails with a message from the resource bundle that includes
            // the schema text.
            if (allTableFields == null || allTableFields.size() == 0) {
                throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(configuration).getString("ca.hcat.columns.missing"), schema.toString()));
            }

            int colCount = allTableFields.size();

            Columns hdmdColumnInfo = objectFactory.createHdmdColumns();
            List<Column> listOfColumns = hdmdColumnInfo.getColumn();
            hdmdInfo.setColumns(hdmdColumnInfo);

            // An unset value uses 32767, and the clamp below keeps the value within 1 to 32767: a
            // configured 0 becomes 1 and 50000 becomes 32767.
            int dbMaxTextLength = configuration.getInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), 32767);
            // Ensure dbMaxText is at least 1 character
            dbMaxTextLength = Math.max(Math.min(32767, dbMaxTextLength), 1);
            // The type accessor is looked up once and reused for every column. When isHive12 is
            // true each column goes to hive12, which casts the accessor's result to
            // HCatFieldSchema.Type; otherwise hive13 casts it to PrimitiveTypeInfo.
            Method getFieldSchemaMethod = CodeAcceleratorHelper.getFieldMethod();
            boolean runningOnIBM = CodeAcceleratorHelper.isHive12();
            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                Column hdmdColumn = objectFactory.createHdmdColumnsColumn();
                Column templateHdmdColumn = templateFieldMetadataInfo != null ? templateFieldMetadataInfo.get(colIndex) : null;

                if (templateHdmdColumn != null && templateHdmdColumn.isDropped()) {
                    // we should ignore this field because we have a template specified where this column is marked drop.
                    // Note this column is also not added to the filteredFields collection
                    continue;
                }

                HCatFieldSchema colFieldSchema = allTableFields.get(colIndex);

                // filteredFields and listOfColumns grow together, so position i in the output
                // schema matches position i in the metadata columns.
                filteredFields.add(colFieldSchema);
                // The template name, when present, replaces the HCatalog name and becomes the
                // prefix for every per-column table property lookup in the mappers.
                String shortName = templateHdmdColumn == null ? colFieldSchema.getName() : templateHdmdColumn.getName();
                listOfColumns.add(hdmdColumn);

                if(runningOnIBM){
                    hive12(getFieldSchemaMethod, colFieldSchema, hdmdColumn, tableProperties, dbMaxTextLength, configuration, shortName);
                }else{
                    hive13(getFieldSchemaMethod, colFieldSchema, hdmdColumn, tableProperties, dbMaxTextLength, configuration, shortName);
                }

            } // end loop over all columns
            // store the schema of the kept fields in the configuration as the HCatalog output schema
            HCatSchema outputSchema = new HCatSchema(filteredFields);
            // Job.getInstance works on a copy of configuration, so the output schema set on the
            // job has to be copied back by key to reach the caller's configuration.
            Job job = Job.getInstance(configuration);
            HCatInputFormat.setOutputSchema(job, outputSchema);
            String os = job.getConfiguration().get("mapreduce.lib.hcat.output.schema");
            configuration.set("mapreduce.lib.hcat.output.schema", os);
            return hdmdInfo;
        }
        finally {
            // The client is closed on both the normal and the exception path.
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Maps one column's PrimitiveTypeInfo to a metadata type and length, then applies optional
     * per-column offset, format and tag from table properties. Unlike hive12 it accepts CHAR,
     * VARCHAR, DATE and TIMESTAMP; an unsupported category throws with a message naming it.
     */
    private static void hive13(Method getFieldSchemaMethod, HCatFieldSchema colFieldSchema, Column hdmdColumn, Map<String, String> tableProperties,
                                       int dbMaxTextLength, Configuration configuration, String shortName) {

        if (debugEnabled) {
            logger.debug("Using HIVE 0.13 types");
        }
            hdmdColumn.setName(shortName);
            HCatalogSupportedType colType = null;
            PrimitiveTypeInfo result = null;
            try {
                // Both the reflective call and fromSchemaType sit in this try, so a category name
                // with no matching enum constant raises IllegalArgumentException from valueOf and
                // is wrapped like the reflection failures.
                result = (PrimitiveTypeInfo) getFieldSchemaMethod.invoke(colFieldSchema);
                colType = HCatalogSupportedType.fromSchemaType(result);
            } catch (IllegalArgumentException e) {
                throw new CodeAcceleratorException(e);
            } catch (IllegalAccessException e) {
                throw new CodeAcceleratorException(e);
            } catch (InvocationTargetException e) {
                throw new CodeAcceleratorException(e);
            }

            // Every integer and floating type takes 8 bytes except SMALLINT (2) and TINYINT (1);
            // DATE and TIMESTAMP get a character length of 22 instead of a byte length.
            switch (colType) {
                // decimal, float, and double all map to double.
            case INT :
                hdmdColumn.setType(EpDataTypes.INT);
                hdmdColumn.setBytelength(8);
                break;
            case DOUBLE:
            case DECIMAL:
            case FLOAT:
                hdmdColumn.setType(EpDataTypes.DOUBLE);
                hdmdColumn.setBytelength(8);
                break;
            case BIGINT:
            case LONG:
                hdmdColumn.setType(EpDataTypes.BIGINT);
                hdmdColumn.setBytelength(8);
                break;
            case CHAR:
                // CHAR starts from 255 and VARCHAR from dbMaxTextLength; generateTextHDMD replaces
                // either with the declared length, and a format property can replace it again.
                generateTextHDMD(EpDataTypes.CHAR, DEFAULT_CHAR_LENGTH, hdmdColumn, tableProperties, shortName, result);
                break;
            case STRING:
                generateStringHDMD(hdmdColumn, tableProperties, dbMaxTextLength, shortName);
                break;
            case VARCHAR:
                generateTextHDMD(EpDataTypes.VARCHAR, dbMaxTextLength, hdmdColumn, tableProperties, shortName, result);
                break;
            case SMALLINT:
            case SHORT:
                hdmdColumn.setType(EpDataTypes.SMALLINT);
                hdmdColumn.setBytelength(2);
                break;
            case TIMESTAMP:
                hdmdColumn.setType(EpDataTypes.TIMESTAMP);
                hdmdColumn.setCharlength(22);
                break;
            case DATE:
                hdmdColumn.setType(EpDataTypes.DATE);
                hdmdColumn.setCharlength(22);
                break;
            case BYTE:
            case TINYINT:
                hdmdColumn.setType(EpDataTypes.TINYINT);
                hdmdColumn.setBytelength(1);
                break;
            case ARRAY:
            case BINARY:
            case BOOLEAN:
            case MAP:
            case STRUCT:
            case UNKNOWN:
            case VOID:
                throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(configuration).getString("ca.hcat.unsupported.type"), colType));
            }
            // These keys are matched exactly, case included, via Map.get, unlike the
            // case-insensitive format lookup. An offset must be an integer string or
            // NumberFormatException is thrown; for a column amt, the property amt.offset=4 sets
            // offset 4.
            String offsetKey = shortName + ".offset";
            String colCharOffSet = tableProperties.get(offsetKey);
            if (colCharOffSet != null) {
                hdmdColumn.setOffset(Integer.valueOf(colCharOffSet));
            }
            String fmtKey = shortName + ".format";
            String colCharFormat = tableProperties.get(fmtKey);
            if (colCharFormat != null) {
                hdmdColumn.setFormat(colCharFormat);
            }
            String tagKey = shortName + ".tag";
            String colCharTag = tableProperties.get(tagKey);
            if (colCharTag != null) {
                hdmdColumn.setTag(colCharTag);
            }

    }

    /**
     * Same mapping as hive13 for a column whose reflected type is a HCatFieldSchema.Type, but only
     * numeric types and STRING are accepted; DATE, TIMESTAMP, CHAR and VARCHAR throw the
     * unsupported-type error along with the complex and unknown types.
     */
    private static void hive12(Method getFieldSchemaMethod, HCatFieldSchema colFieldSchema, Column hdmdColumn, Map<String, String> tableProperties,
                                       int dbMaxTextLength, Configuration configuration, String shortName) {

            if(debugEnabled){
            logger.debug("Using HIVE 0.12 types");
                }

            hdmdColumn.setName(shortName);
            HCatalogSupportedType colType = null;
            try {
                Type result = (Type) getFieldSchemaMethod.invoke(colFieldSchema);
                colType = HCatalogSupportedType.fromSchemaType(result);
            } catch (IllegalArgumentException e) {
                throw new CodeAcceleratorException(e);
            } catch (IllegalAccessException e) {
                throw new CodeAcceleratorException(e);
            } catch (InvocationTargetException e) {
            throw new CodeAcceleratorException(e);
            }

            switch (colType) {
                // decimal, float, and double all map to double.
            case INT :
                hdmdColumn.setType(EpDataTypes.INT);
                hdmdColumn.setBytelength(8);
                break;
            case DOUBLE:
            case DECIMAL:
            case FLOAT:
                hdmdColumn.setType(EpDataTypes.DOUBLE);
                hdmdColumn.setBytelength(8);
                break;
            case BIGINT:
            case LONG:
                hdmdColumn.setType(EpDataTypes.BIGINT);
                hdmdColumn.setBytelength(8);
                break;
            case STRING:
                generateStringHDMD(hdmdColumn, tableProperties, dbMaxTextLength, shortName);
                break;
            case SMALLINT:
            case SHORT:
                hdmdColumn.setType(EpDataTypes.SMALLINT);
                hdmdColumn.setBytelength(2);
                break;
            case BYTE:
            case TINYINT:
                hdmdColumn.setType(EpDataTypes.TINYINT);
                hdmdColumn.setBytelength(1);
                break;
            case DATE:
            case TIMESTAMP:
            case CHAR:
            case VARCHAR:
            case ARRAY:
            case BINARY:
            case BOOLEAN:
            case MAP:
            case STRUCT:
            case UNKNOWN:
            case VOID:
                throw new CodeAcceleratorException(MessageFormat.format(MapperUtil.getResourceBundle(configuration).getString("ca.hcat.unsupported.type"), colType));
            }

            // The same exact-key overrides as in hive13 are applied after the type is set.
            String colCharOffsetKey = shortName + ".offset";
            String colCharOffSet = tableProperties.get(colCharOffsetKey);
            if (colCharOffSet != null) {
                hdmdColumn.setOffset(Integer.valueOf(colCharOffSet));
            }

            String fmtKey = shortName + ".format";
            String colCharFormat = tableProperties.get(fmtKey);
            if (colCharFormat != null) {
                hdmdColumn.setFormat(colCharFormat);
            }
            String tagKey = shortName + ".tag";
            String colCharTag = tableProperties.get(tagKey);
            if (colCharTag != null) {
                hdmdColumn.setTag(colCharTag);
            }

    }

    /**
     * Sets the character length from the number in parentheses in the column's format property;
     * without that property, or without a '(' after its first character, the passed default is
     * kept. A fractional length is truncated, so CHAR(12.5) gives 12, and a missing ')' takes the
     * rest of the string, so CHAR(30 gives 30. A non-numeric length throws NumberFormatException,
     * and the result is not capped by the default.
     */
    public static void setColumnLength(Map<String, String> tableProperties, Column hdmdColumn, String shortName, int dbMaxTextLength) {
        String key = "SASFMT:" + shortName;
        String sasfmt = null;

        // The first key equal to the built key ignoring case wins; if several keys match, which
        // one wins depends on the map's iteration order.
        for (Map.Entry<String, String> entry : tableProperties.entrySet()){
            if (entry.getKey().equalsIgnoreCase(key)){
                sasfmt = entry.getValue();
                break;
            }
        }

        int charLength = dbMaxTextLength;

        if (sasfmt != null) {
            int openParenIndex = sasfmt.indexOf('(');
            // A '(' at index 0 is ignored, leaving the default length.
            if (openParenIndex > 0) {
                int closeParenIndex = sasfmt.indexOf(')');

                String fieldLength = null;
                if (closeParenIndex > -1) {
                    fieldLength = sasfmt.substring(openParenIndex + 1, closeParenIndex);
                }
                else {
                    fieldLength = sasfmt.substring(openParenIndex + 1);
                }
                charLength = Double.valueOf(fieldLength).intValue();
            }
        }
        hdmdColumn.setCharlength(charLength);
    }

    /**
     * Sets the given type name, then derives the length: the declared length from the type info's
     * getLength, found by reflection, replaces the default when non-null and non-negative, and
     * setColumnLength may then replace it from the format property. A varchar(100) column with no
     * format property ends with length 100. Any reflection failure, including a type info without
     * getLength, is wrapped in CodeAcceleratorException.
     */
    private static void generateTextHDMD(String nodeText, int defaultCharValue, Column hdmdColumn, Map<String, String> tableProperties, String shortName, PrimitiveTypeInfo result) {
        hdmdColumn.setType(nodeText);
        try {
            Method m = result.getClass().getMethod("getLength");
            Integer lengthValue = (Integer) m.invoke(result);
            if (lengthValue != null && lengthValue >= 0) {
                defaultCharValue = lengthValue;
            }

        } catch (SecurityException e) {
            throw new CodeAcceleratorException(e);
        } catch (NoSuchMethodException e) {
            throw new CodeAcceleratorException(e);
        } catch (IllegalArgumentException e) {
            throw new CodeAcceleratorException(e);
        } catch (IllegalAccessException e) {
            throw new CodeAcceleratorException(e);
        } catch (InvocationTargetException e) {
            throw new CodeAcceleratorException(e);
        }
        setColumnLength(tableProperties, hdmdColumn, shortName, defaultCharValue);
    }

    /**
     * Chooses a type and character length for a string column from its format property, such as
     * VARCHAR(40). The name before '(' picks the type: DATETIME becomes TIMESTAMP with length 22,
     * VARCHAR or CHAR becomes VARCHAR, and any other name is kept as the type with length 22. With
     * no usable format the type is VARCHAR at dbMaxTextLength.
     */
    private static void generateStringHDMD(Column hdmdColumn, Map<String, String> tableProperties, int dbMaxTextLength, String shortName) {
        String key = "SASFMT:" + shortName;
        String sasfmt = null;

        for (Map.Entry<String, String> entry : tableProperties.entrySet()){
            if (entry.getKey().equalsIgnoreCase(key)){
                sasfmt = entry.getValue();
                break;
            }
        }

        String nodeText = null;
        String fieldLength = null;

        if (sasfmt != null){
            int openParenIndex = sasfmt.indexOf('(');
            // Only a '(' after the first character splits the value; a format without '(' leaves
            // nodeText null, which falls back to VARCHAR even when the value names another type,
            // e.g. plain DATETIME.
            if (openParenIndex > 0) {
                nodeText = sasfmt.substring(0, openParenIndex);
                int closeParenIndex = sasfmt.indexOf(')');
                if (closeParenIndex > -1) {
                    fieldLength = sasfmt.substring(openParenIndex + 1, closeParenIndex);
                }
                else {
                    fieldLength = sasfmt.substring(openParenIndex + 1);
                }
            }
        }

        // Set the default length depending on max text length of the field, and set the field type.
        int colLen = dbMaxTextLength;
        if (nodeText == null || nodeText.trim().isEmpty()) {
            nodeText = EpDataTypes.VARCHAR;
        } else {
            // Upper-casing makes the type name case-insensitive, so datetime(20) is handled as
            // DATETIME.
            nodeText = nodeText.toUpperCase().trim();
        }

            if ("DATETIME".equals(nodeText)) {
		        nodeText = EpDataTypes.TIMESTAMP;
                colLen = 22;
            }
            else if (EpDataTypes.VARCHAR.equals(nodeText) || EpDataTypes.CHAR.equals(nodeText)) {
                // Without a length in the format, a property named shortName plus .length, matched
                // ignoring case, supplies it; with neither, the length stays at dbMaxTextLength.
                if (fieldLength == null) {
                key = shortName + ".length";
                for (Map.Entry<String, String> entry : tableProperties.entrySet()){
                    if (entry.getKey().equalsIgnoreCase(key)){
                        fieldLength = entry.getValue();
                break;
            }
        }
                }
                if (fieldLength != null) {
                    // The length is truncated and capped at dbMaxTextLength: with a maximum of
                    // 32767, VARCHAR(40.9) gives 40 and VARCHAR(40000) gives 32767. CHAR is stored
                    // as VARCHAR either way.
                    colLen = Math.min((int) Double.parseDouble(fieldLength), dbMaxTextLength);
                }
                nodeText = EpDataTypes.VARCHAR;
            }
            else {
                // Any other named format keeps its upper-cased name as the type, so MYFMT(8)
                // yields type MYFMT with length 22; the number in parentheses is not used here.
                colLen = 22;
            }

        hdmdColumn.setCharlength(colLen);
        hdmdColumn.setType(nodeText);
    }
}
