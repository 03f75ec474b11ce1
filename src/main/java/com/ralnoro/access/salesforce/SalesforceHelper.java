/*
 * Builds an SFConnection from login, certificate, proxy and bulk-load settings: getConnection
 * writes every setting except the three passwords into one text of tab-separated name/value lines,
 * hands it to SFOptions, and passes the passwords to SFConnection separately.
 */
package com.ralnoro.access.salesforce;

public class SalesforceHelper {

	public SFConnection getConnection(String user, String pass, String authEndpoint, boolean useMutualAuth,
			String certPath, String certPass, String proxyHost, String proxyPort, String proxyUser,
			String proxyPass, boolean showMetadata, boolean showRecycled, boolean useBulkload,
			int msBulkTimeout, int msBulkRefresh) throws SFException{
		// Each line has the form name, tab, value, newline, e.g. "proxyPort\t8080\n"; a null
		// string argument is written as the text "null".
		StringBuilder sb = new StringBuilder();

		sb.append("user\t");
		sb.append(user);
		sb.append("\nauthEndpoint\t");
		sb.append(authEndpoint);
		sb.append("\nuseMutualAuth\t");
		sb.append(useMutualAuth);
		sb.append("\ncertPath\t");
		sb.append(certPath);
		sb.append("\nproxyHost\t");
		sb.append(proxyHost);
		sb.append("\nproxyPort\t");
		sb.append(proxyPort);
		sb.append("\nproxyUser\t");
		sb.append(proxyUser);
		sb.append("\nshowMetadata\t");
		sb.append(showMetadata);
		sb.append("\nshowRecycled\t");
		sb.append(showRecycled);
		sb.append("\nuseBulkload\t");
		sb.append(useBulkload);
		sb.append("\nmsBulkTimeout\t");
		sb.append(msBulkTimeout);
		sb.append("\nmsBulkRefresh\t");
		sb.append(msBulkRefresh);
		sb.append("\n");

		SFOptions options = new SFOptions(sb.toString());

		// The passwords are passed straight to the connection and never appear in the options
		// text.
		return new SFConnection(options, pass, certPass, proxyPass);
	}


	public static void main(String[] args) {
	}

	public void close() {
	}
}
