/*
 * Holds connection and behaviour settings with defaults, filled by parseString from
 * newline-separated lines of tab-separated key/value pairs, each passed to setOption. Keys are
 * matched case-insensitively, and unknown keys are ignored. SHOWMETADATA and SHOWRECYCLED also
 * rewrite metadataColumns when set to true, and setting them back to false does not restore the
 * list.
 */
package com.ralnoro.access.salesforce;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SFOptions {

    // Default values
    public String authEndpoint = SFDictionary.API_DOMAIN + "/" + SFDictionary.API_SUFFIX;
    public String user;
    public boolean useMutualAuth = false;
    public String certPath;
    public String proxyHost;
    public int proxyPort = 8080;
    public String proxyUser;
    public boolean useBulkload = false;
    public int msBulkTimeout = SFDictionary.DEFAULT_BULK_TIMEOUT_MS;
    public int msBulkRefresh = SFDictionary.DEFAULT_BULK_REFRESH_MS;
    /**
     * Refers to the shared default list rather than a copy; processRecycled copies it before
     * removing anything.
     */
    public List<String> metadataColumns = SFDictionary.METADATA_COLUMNS;
    public boolean showMetadata = false;
    public boolean showRecycled = false;

    public SFOptions() {
    }

    public SFOptions(String opts) {
        this.parseString(opts);
    }

    public void setOption(String key, String value) {
        // Integer options use parseInt, so a non-numeric value throws NumberFormatException.
        switch (key.toUpperCase()) {
            case "USER":
                this.user = value;
                break;
            case "AUTHENDPOINT":
                this.authEndpoint = validateEndpoint(value);
                break;
            case "USEMUTUALAUTH":
                this.useMutualAuth = getBool(value);
                break;
            case "CERTPATH":
                this.certPath = value;
                break;
            case "PROXYHOST":
                this.proxyHost = value;
                break;
            case "PROXYPORT":
                this.proxyPort = Integer.parseInt(value);
                break;
            case "PROXYUSER":
                this.proxyUser = value;
                break;
            case "SHOWMETADATA":
                this.showMetadata = getBool(value);
                processMetadata();
                break;
            case "SHOWRECYCLED":
                this.showRecycled = getBool(value);
                processRecycled();
                break;
            case "USEBULKLOAD":
                this.useBulkload = getBool(value);
                break;
            case "MSBULKTIMEOUT":
                this.msBulkTimeout = Integer.parseInt(value);
                break;
            case "MSBULKREFRESH":
                this.msBulkRefresh = Integer.parseInt(value);
                break;
        }

    }

    /**
     * Null or empty input falls back to the default API domain.
     */
    public String validateEndpoint(String baseUrl) {
        if (baseUrl == null || baseUrl.length() <= 0) {
            return formAPIEndpoint(SFDictionary.API_DOMAIN);
        }
        return formAPIEndpoint(baseUrl);
    }

    private String formAPIEndpoint(String baseURL) {
        try {
            if (!baseURL.contains("://")) {
                baseURL = "https://" + baseURL;
            }
            URI uri = new URL(baseURL).toURI();
            String path = uri.getPath().replaceAll("/+$", "");
            String qualifiedEndpoint = path.endsWith("/" + SFDictionary.API_SUFFIX) ? path
                    : path.concat("/").concat(SFDictionary.API_SUFFIX);
            return uri.resolve(qualifiedEndpoint).normalize().toString();
        } catch (Exception e) {
            return SFDictionary.API_DOMAIN + "/" + SFDictionary.API_SUFFIX;
        }
    }

    private void processMetadata() {
        if (this.showMetadata) {
            // The empty list is immutable, which is why processRecycled copies before removing.
            this.metadataColumns = Collections.emptyList();
        }
    }

    private void processRecycled() {
        if (this.showRecycled) {
            // copy so the shared default list is not modified
            this.metadataColumns = new ArrayList<>(this.metadataColumns);
            this.metadataColumns.remove("IsDeleted");
        }
    }

    public void parseString(String optList) {
        String[] options = optList.split("\n");
        if (options.length < 1) {
            return;
        }
        for (String option : options) {
            // A value containing a tab, or an empty value (trailing empty parts are dropped by
            // split), does not give exactly two parts and is skipped.
            String[] keyValPair = option.split("\t");
            // skip malformed pairs and pairs whose key or value is the literal "null"
            if (keyValPair.length != 2 || keyValPair[0].equals("null") || keyValPair[1].equals("null")) {
                continue;
            }
            setOption(keyValPair[0], keyValPair[1]);
        }
    }

    // true only for a case-insensitive "true"
    public Boolean getBool(String val) {
        return val.equalsIgnoreCase("true");
    }
}
