package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.log4j.Logger;

/**
 * Input path filter, registered when sas.ep.apply.special.character.filter is true. It rejects
 * files and folders whose names hold a character that the split distribution map (comma separated
 * text), a Hadoop path (colon) or an input path glob cannot carry, or a control character.
 */
public class SpecialCharFileNameFilter implements PathFilter {

	private static Logger logger = Logger.getLogger(SpecialCharFileNameFilter.class);

	private static final String SPECIAL_CHARACTERS = ",:*?[]{}\\";

	public boolean accept(Path path) {
		String name = path.getName();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (SPECIAL_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c)) {
				logger.info("Skipping input path with a special character in its name: " + path);
				return false;
			}
		}
		return true;
	}
}
