package com.ralnoro.access.salesforce;

import javax.net.ssl.SSLContext;

import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.JdkHttpTransport;
import com.sforce.ws.transport.Transport;
import com.sforce.ws.transport.TransportFactory;

/**
 * Creates HTTPS transports that connect through the socket factory of a given SSL context, for
 * mutual (client certificate) authentication.
 */
public class ClientSSLTransportFactory implements TransportFactory {

	private final SSLContext sslContext;
	private final ConnectorConfig config;

	public ClientSSLTransportFactory(SSLContext sslContext) {
		this(sslContext, null);
	}

	/**
	 * ConnectorConfig.createTransport does not hand its config to a factory's transport, so the
	 * config is given here and set on each transport.
	 */
	public ClientSSLTransportFactory(SSLContext sslContext, ConnectorConfig config) {
		this.sslContext = sslContext;
		this.config = config;
	}

	@Override
	public Transport createTransport() {
		ConnectorConfig transportConfig = config;
		if (transportConfig == null) {
			transportConfig = new ConnectorConfig();
		}
		transportConfig.setSslContext(sslContext);
		return new JdkHttpTransport(transportConfig);
	}
}
