/*
 * Maps a free-form type name onto one of the EpDataTypes constants. It upper-cases and trims the
 * name, then compares it case-insensitively against each known name in turn, and falls back to
 * VARCHAR when none matches.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.metadata.EpDataTypes;

/**
 * Utility class to help with data type
 *
 */
public class DataTypesUtil {

    /**
     * Returns the constant itself rather than the input, so callers always get one of the
     * EpDataTypes values. Surrounding spaces are ignored, any unrecognised or empty name yields
     * VARCHAR, and a null type throws NullPointerException at toUpperCase.
     */
    public static String getEpDataType(String type) {
        type = type.toUpperCase().trim();
        if (EpDataTypes.BIGINT.equalsIgnoreCase(type)) {
            return EpDataTypes.BIGINT;
        } else if (EpDataTypes.CHAR.equalsIgnoreCase(type)) {
            return EpDataTypes.CHAR;
        } else if (EpDataTypes.DATE.equalsIgnoreCase(type)) {
            return EpDataTypes.DATE;
        } else if (EpDataTypes.DOUBLE.equalsIgnoreCase(type)) {
            return EpDataTypes.DOUBLE;
        } else if (EpDataTypes.INT.equalsIgnoreCase(type)) {
            return EpDataTypes.INT;
        } else if (EpDataTypes.REAL.equalsIgnoreCase(type)) {
            return EpDataTypes.REAL;
        } else if (EpDataTypes.SMALLINT.equalsIgnoreCase(type)) {
            return EpDataTypes.SMALLINT;
        } else if (EpDataTypes.TIME.equalsIgnoreCase(type)) {
            return EpDataTypes.TIME;
        } else if (EpDataTypes.TIMESTAMP.equalsIgnoreCase(type)) {
            return EpDataTypes.TIMESTAMP;
        } else if (EpDataTypes.TINYINT.equalsIgnoreCase(type)) {
            return EpDataTypes.TINYINT;
        } else if (EpDataTypes.VARCHAR.equalsIgnoreCase(type)) {
            return EpDataTypes.VARCHAR;
        } else return EpDataTypes.VARCHAR;
    }
}
