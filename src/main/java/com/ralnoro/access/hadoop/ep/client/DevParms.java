package com.ralnoro.access.hadoop.ep.client;

/**
 * Developer options of the EP job driver: the configuration property name and the command line
 * option (the same name with a leading dash), as in InputParms.
 */
public enum DevParms {
	DEBUG ("sas.ep.debug", "-sas.ep.debug"),
	HOST ("sas.ep.host", "-sas.ep.host"),
	JUNIT ("sas.ep.junit", "-sas.ep.junit"),
	NOSERVER ("sas.ep.noserver", "-sas.ep.noserver"),
	NOWRITE ("sas.ep.nowrite", "-sas.ep.nowrite"),
	RETRIES ("sas.ep.retries", "-sas.ep.retries"),
	WAIT ("sas.ep.wait", "-sas.ep.wait");

	private String _configParm;
	private String _inputParm;

	DevParms(String configParm, String inputParm) {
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
