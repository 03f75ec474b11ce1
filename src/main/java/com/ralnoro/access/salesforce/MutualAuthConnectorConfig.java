package com.ralnoro.access.salesforce;

import javax.net.ssl.SSLContext;

import com.sforce.ws.ConnectorConfig;

/**
 * A connector config whose connections use the given SSL context (client certificate).
 */
public class MutualAuthConnectorConfig extends ConnectorConfig {

	public MutualAuthConnectorConfig(SSLContext sslContext) {
		setSslContext(sslContext);
	}
}
