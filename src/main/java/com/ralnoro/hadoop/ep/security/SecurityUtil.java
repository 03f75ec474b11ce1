package com.ralnoro.hadoop.ep.security;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * SecurityUtil utility class to get UserGroupInformation.
 */
public class SecurityUtil {

	/**
	 * method to get UserGroupInformation instance.
	 * 
	 * @param config - Configuration
	 * @param userName - User name
	 * @return - UserGroupInformation instance
	 * @throws IOException
	 */
	public static synchronized UserGroupInformation getUserGroupInformation(
			Configuration config, String userName) throws IOException {
		
		UserGroupInformation ugi;
		// A non-empty name gives a remote user for that name without any login. Null or empty
		// falls back to the current user.
		if (userName != null && userName.length() > 0) {
			ugi = UserGroupInformation.createRemoteUser(userName);
		} else {
			if (config != null) {
				// The configuration is applied before getCurrentUser so the login uses it; the
				// method is synchronized because this sets static state.
				UserGroupInformation.setConfiguration(config);
			}
			ugi = UserGroupInformation.getCurrentUser();
		}
		
		return ugi;
	}
}
