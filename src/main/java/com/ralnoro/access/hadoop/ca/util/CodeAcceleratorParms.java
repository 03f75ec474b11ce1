/*
 * Each constant pairs the property key read from the JobConf with the same key prefixed by a dash.
 * CodeAcceleratorMapper, for example, reads HCAT_TABLE's config key to choose the HCatalog
 * delegate.
 */
package com.ralnoro.access.hadoop.ca.util;

/**
 * Job settings of the code accelerator: the configuration property name and the same name with a
 * leading dash, as in InputParms.
 */
public enum CodeAcceleratorParms {
	HCAT_DBNAME ("sas.ep.ca.hcat.dbname", "-sas.ep.ca.hcat.dbname"),
	/**
	 * The mapper treats a value that is blank after trimming as unset, and then chooses one of the
	 * other delegates.
	 */
	HCAT_TABLE ("sas.ep.ca.hcat.table", "-sas.ep.ca.hcat.table"),
	HCAT_FILTER ("sas.ep.ca.hcat.filter", "-sas.ep.ca.hcat.filter"),
	HCAT_TEMPLATE_HDMD ("sas.ep.ca.hcat.template.hdmd", "-sas.ep.ca.hcat.template.hdmd"),
	HCAT_DBNAME_OUT ("sas.ep.ca.hcat.dbname.out", "-sas.ep.ca.hcat.dbname.out"),
	HCAT_TABLE_OUT ("sas.ep.ca.hcat.table.out", "-sas.ep.ca.hcat.table.out"),
	HCAT_OUTPUT_DIR ("sas.ep.ca.hcat.output.dir", "-sas.ep.ca.hcat.output.dir"),
	HCAT_INPUT_CONFIGURED ("sas.ep.ca.hcat.input.configured", "-sas.ep.ca.hcat.input.configured"),
	HCAT_OUTPUT_CONFIGURED ("sas.ep.ca.hcat.output.configured", "-sas.ep.ca.hcat.output.configured"),
	DBMAX_TEXT ("sas.ep.ca.dbmax.text", "-sas.ep.ca.dbmax.text"),
	MAP_KEEP_LIST_FILE ("sas.ep.ca.map.keep.list.file", "-sas.ep.ca.map.keep.list.file"),
	REDUCE_KEEP_LIST_FILE ("sas.ep.ca.reduce.keep.list.file", "-sas.ep.ca.reduce.keep.list.file"),
	REDUCE_CA_FILE ("sas.ep.ca.reduce.ca.file", "-sas.ep.ca.reduce.ca.file");

	/**
	 * Both fields are set once in the constructor and only read afterwards.
	 */
	private String _configParm;
	private String _inputParm;

	CodeAcceleratorParms(String configParm, String inputParm) {
		_configParm = configParm;
		_inputParm = inputParm;
	}

	public String getConfigParm() {
		return _configParm;
	}

	public String getInputParm() {
		return _inputParm;
	}
}
