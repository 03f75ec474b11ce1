package com.ralnoro.hadoop.ep.hdmd.schema;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads and writes a Boolean element as text: "true" in any case is true, any other text false,
 * and an absent element stays null.
 */
public class BooleanAdapter extends XmlAdapter<String, Boolean> {

	@Override
	public Boolean unmarshal(String value) {
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	@Override
	public String marshal(Boolean value) {
		return value == null ? null : value.toString();
	}
}
