/*
 * Pairs each metadata setting with two strings: a dotted configuration key and the XML tag that
 * names the same setting, read back through getConfigParm and getXmlTag. The first group covers
 * input-level settings such as directories, separators, record format and table location. The
 * second covers column entries named like ColumnMetadataInfo properties. In most column entries
 * the key and tag are equal, but COLUMN_CTYPE uses "c_type" as its tag.
 */
package com.ralnoro.access.hadoop.ep.metadata;

	/**
	 * Configuration parameter names and the matching XML tags
	 * used for EP metadata.
	 */
	public enum MetadataConfigParms {
		HDMD_TAG("hdmd", "hdmd"),
		INPUT_META_BIGENDIAN("sas.ep.input.meta.bigendian", "bigendian"),
		INPUT_META_INPUTDIR("sas.ep.input.meta.inoutdir", "inputDir"),
		INPUT_META_OUTPUTDIR("sas.ep.input.meta.outputdir", "outputDir"),
		INPUT_META_OUTPUTMETADIR("sas.ep.input.meta.outputmetadir", "metaDir"),
		INPUT_META_RETURNCODE("sas.ep.input.meta.returncode", "returnCode"),
		INPUT_META_MRTEMPDIR("sas.ep.input.meta.mrtempdir", "mrTempDir"),
		INPUT_META_NUMTASKS("sas.ep.input.meta.numtasks", "numTasks"),
		INPUT_META_MANAGEDDATA("sas.ep.input.meta.manageddata", "managedData"),
		INPUT_META_KEYSEP("sas.ep.input.meta.keysep", "keysep"),		
		INPUT_META_KEYLEN("sas.ep.input.meta.keylen", "keylen"),
		INPUT_META_RECFM("sas.ep.input.meta.recfm", "recfm"),
		INPUT_META_RECLEN("sas.ep.input.meta.reclen", "reclen"),
		INPUT_META_FIELDSEP("sas.ep.input.meta.fieldsep", "fieldsep"),
		INPUT_META_TEXTQUAL("sas.ep.input.meta.textqual", "textqual"),
		INPUT_META_ENCODING("sas.ep.input.meta.encoding", "encoding"),
		INPUT_META_HEADERLINES("sas.ep.input.meta.headerlines", "headerLines"),
		INPUT_META_EPINPUTFORMAT("sas.ep.input.meta.epinputformat", "epInputFormat"),
		INPUT_META_EPOUTPUTFORMAT("sas.ep.input.meta.epoutputformat", "epOutputFormat"),
		INPUT_META_USERINPUTFORMAT("sas.ep.input.meta.userinputformat", "userInputFormat"),
		INPUT_META_USEROUTPUTFORMAT("sas.ep.input.meta.useroutputformat", "userOutputFormat"),
		INPUT_META_USEROUTPUTVALUECLASS("sas.ep.input.meta.useroutputvalueclass", "userOutputValueClass"),
		INPUT_META_RECORDTAG("sas.ep.input.meta.recordTag", "recordTag"),
		INPUT_META_RECORDENDTAG("sas.ep.input.meta.recordEndTag", "recordEndTag"),
		INPUT_META_EOL("sas.ep.input.meta.eol", "eol"),
		INPUT_META_FILETYPE("sas.ep.input.meta.fileType", "fileType"),
		INPUT_META_WHERE_EXPRESSION("sas.ep.input.meta.whereExpression", "whereExpression"),
		INPUT_META_EXPECT_FILE("sas.ep.input.meta.expectfile", "expectFile"),
		INPUT_META_TABLE_NAME("sas.ep.input.meta.tablename", "tableName"),
		INPUT_META_SCHEMA_NAME("sas.ep.input.meta.schemaname", "schemaName"),
		INPUT_META_DATABASE_NAME("sas.ep.input.meta.databasename", "databaseName"),
		INPUT_META_DATA_HOST("sas.ep.input.meta.datahost", "datahost"),
	
		/**
		 * Column-level entries: COLUMNS and COLUMN name the enclosing elements, and the rest name
		 * single column attributes.
		 */
		COLUMNS("columns", "columns"),
		COLUMN("column", "column"),
		COLUMN_NAME("name", "name"),
		COLUMN_TYPE("type", "type"),
		COLUMN_CTYPE("ctype", "c_type"),
		COLUMN_TAG("tag", "tag"),
		COLUMN_OFFSET("offset", "offset"),
	
		/**
		 * Both key and tag are "cei", matching the getCEI and setCEI accessors of
		 * ColumnMetadataInfo rather than its encoding field.
		 */
		COLUMN_ENCODING("cei", "cei"),
		COLUMN_CHARLENGTH("charlength", "charlength"),
		COLUMN_BYTELENGTH("bytelength", "bytelength"),
		COLUMN_FORMAT("format", "format"),
		COLUMN_DROPPED("dropped", "dropped"),
		COLUMN_INFORMAT("informat", "informat")
		;
		
		/**
		 * Enum constructors are implicitly private; each constant's two strings are fixed here and
		 * never change.
		 */
		private MetadataConfigParms(String configParm, String xmlTag){
			_configParm = configParm;
			_xmlTag=xmlTag;
		}
		
		public String getConfigParm(){
			return _configParm;
		}
		public String getXmlTag(){
			return _xmlTag;
		}
		/**
		 * Declared after the constructor, which Java allows; each is assigned once per constant.
		 */
		private String _configParm;
		private String _xmlTag;
	}
