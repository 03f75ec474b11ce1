package com.ralnoro.access.core;

import com.ralnoro.access.salesforce.SFException;

public abstract class Options {
	
    public abstract void setOption(String key, String value);
    
	public Options() {}
	
	public Options(String optList) throws SFException {
		parseString(optList);
	}

	/**
	 * Expects one key and value per line, separated by a tab. Lines without exactly two fields, or
	 * with a literal "null" key or value, are skipped. For example, "a\tb\nc" sets a to b and
	 * ignores c.
	 */
	public void parseString(String optList){
		String [] options = optList.split("\n");
		if(options.length < 1){
			return;
		}
		for(String option: options){
			String [] keyValPair = option.split("\t");
			if(keyValPair.length == 2
					&& !keyValPair[0].equals("null")
					&& !keyValPair[1].equals("null")){
				setOption(keyValPair[0], keyValPair[1]);
			}
		}
	}
	
	/**
	 * @param val Value to be parsed.
	 * @return True if val equals "true" (case insensitive). False, otherwise.
	 */
	public Boolean getBool(String val) {
		// A null val throws NullPointerException.
		return val.toLowerCase().equals("true");
	}
}
