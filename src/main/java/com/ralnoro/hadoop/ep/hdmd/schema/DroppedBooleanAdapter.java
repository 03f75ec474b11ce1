package com.ralnoro.hadoop.ep.hdmd.schema;

/**
 * The dropped element of a column: as BooleanAdapter, but an empty element means true, as the SAX
 * parser in FileMetadata reads it.
 */
public class DroppedBooleanAdapter extends BooleanAdapter {

	@Override
	public Boolean unmarshal(String value) {
		if (value != null && value.trim().isEmpty()) {
			return Boolean.TRUE;
		}
		return super.unmarshal(value);
	}
}
