/*
 * Holds the location of one metadata file as a mutable string, which stays null until
 * setFileLocation is called.
 */
package com.ralnoro.access.hadoop.ep.metadata;

/**
 * Location of a metadata file.
 */
public class FileInfo {

	private String fileLocation;

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
}
