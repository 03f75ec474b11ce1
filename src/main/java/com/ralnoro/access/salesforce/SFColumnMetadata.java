package com.ralnoro.access.salesforce;

import com.ralnoro.access.core.ColumnMetadata;

/**
 * Oversees field metadata for Salesforce tables
 * 
 */
public class SFColumnMetadata extends ColumnMetadata {

	/**
	 * The Salesforce type of the column
	 */	
	public String sfType = "";
	/**
	 * The name of the referenced object, if it is a reference type.
	 */
	public String parentRef = "";
	
	/**
	 * Starts empty rather than null, like the other string fields here.
	 */
	public String parentTable = "";
	
	/**
	 * The XML type of the column
	 */	
	public String xmlType = "";
	/**
	 * The inferred size of the column
	 */	
	public int inferredSize = 18;

	/**
	 * The SOAP column type
	 */	
	public String soapType = "";

	public String getSfType() {
		return sfType;
	}

	public void setSfType(String sfType) {
		this.sfType = sfType;
	}

	public String getParentRef() {
		return parentRef;
	}

	public void setParentRef(String parentRef) {
		this.parentRef = parentRef;
	}

	public String getParentTable() {
		return parentTable;
	}

	public void setParentTable(String parentTable) {
		this.parentTable = parentTable;
	}

	public void setXmlType(String xmlType) {
		this.xmlType = xmlType;
	}

	public void setInferredSize(int inferredSize) {
		this.inferredSize = inferredSize;
	}

	public String getSoapType() {
		return soapType;
	}

	public void setSoapType(String soapType) {
		this.soapType = soapType;
	}
}
