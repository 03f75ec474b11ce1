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
}
