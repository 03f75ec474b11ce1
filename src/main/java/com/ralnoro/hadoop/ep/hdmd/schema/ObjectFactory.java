/*
 * Each method returns a new, empty instance of one HDMD schema class, from the Hdmd root down to a
 * nested column, for JAXB to use through the XmlRegistry annotation.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the JAXB classes of the HDMD schema.
 */
@XmlRegistry
public class ObjectFactory {

	public Hdmd createHdmd() {
		return new Hdmd();
	}

	public Hdmd.Fieldsep createHdmdFieldsep() {
		return new Hdmd.Fieldsep();
	}

	public Hdmd.Encoding createHdmdEncoding() {
		return new Hdmd.Encoding();
	}

	public Hdmd.Columns createHdmdColumns() {
		return new Hdmd.Columns();
	}

	public Hdmd.Columns.Column createHdmdColumnsColumn() {
		return new Hdmd.Columns.Column();
	}
}
