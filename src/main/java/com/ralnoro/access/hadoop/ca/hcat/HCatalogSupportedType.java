package com.ralnoro.access.hadoop.ca.hcat;

import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

/**
 * A enum representation of the HCatalog supported types, convertible from both Hive 0.12 field types and
 * Hive 0.13 primitive type infos. This enum is used when constructing the HDMD.
 */
public enum HCatalogSupportedType
{
    ARRAY,
    BIGINT,
    BINARY,
    BOOLEAN,
    CHAR,
    DATE,
    DECIMAL,
    DOUBLE,
    FLOAT,
    INT,
    LONG,
    MAP,
    SMALLINT,
    SHORT,
    STRING,
    STRUCT,
    TIMESTAMP,
    TINYINT,
    VARCHAR,
    BYTE,
    UNKNOWN,
    VOID;

    /**
     * The category name, upper-cased, must exactly match a constant here, or valueOf throws
     * IllegalArgumentException.
     */
    public static HCatalogSupportedType fromSchemaType(PrimitiveTypeInfo type) {
        return HCatalogSupportedType.valueOf(type.getPrimitiveCategory().toString().toUpperCase());
    }

    /**
     * The same rule applies to Hive 0.12 field type names: each must equal a constant name once
     * upper-cased.
     */
    public static HCatalogSupportedType fromSchemaType(HCatFieldSchema.Type type) {
        return HCatalogSupportedType.valueOf(type.toString().toUpperCase());
    }
}
