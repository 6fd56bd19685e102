/*
 * Builds Apache HttpClient clients whose TLS sockets use the system default SSL context with a
 * protocol list chosen by the caller. Their socket settings come from a Properties object.
 * getClient creates the SSL socket factory and gets a SocketConfig from getConfiguredSocketConfig,
 * which builds the builder filled by getSocketConfigBuilder. It then hands both to the HttpClients
 * builder. Only the keys in HttpClientConstants.ALL_KEYS are read.
 */
package org.altevo.http.utils;

import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.config.SocketConfig;
import org.apache.http.config.SocketConfig.Builder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.altevo.core.utils.PropertyUtils;

public class HttpClientUtils {
	
	private HttpClientUtils() {
		
	}

	/**
	 * The varargs prefixes arrive as an array and pass unchanged to the property lookup. A null
	 * properties object still yields a client, built with an unmodified socket config builder.
	 */
	public static CloseableHttpClient getClient(String[] supportedProtocols, Properties properties, String ... prefixes) {
		SSLConnectionSocketFactory factory = getSslConnectionSocketFactory(supportedProtocols);
		SocketConfig socketConfig = getConfiguredSocketConfig(properties, prefixes);
        return HttpClients.custom()
			.setDefaultSocketConfig( socketConfig )
			.setSSLSocketFactory(factory)
			.build();
	}
	
	/**
	 * The null third argument leaves the cipher suites unspecified. The cast on the last null
	 * picks which constructor overload receives it.
	 */
	private static synchronized SSLConnectionSocketFactory getSslConnectionSocketFactory(String[] supportedProtocols) {
		SSLContext sslcontext = SSLContexts.createSystemDefault();
        return new SSLConnectionSocketFactory(
    				sslcontext, 
    				supportedProtocols, 
					null, 
					(HostnameVerifier) null );
	}

	public synchronized static SocketConfig getConfiguredSocketConfig(Properties properties, String[] prefixes ) {
		return getSocketConfigBuilder(properties, prefixes).build();
	}
	
	public synchronized static Builder getSocketConfigBuilder(Properties properties, String[] prefixes ) {
		
		Builder builder = SocketConfig.custom();
		
		// With no properties, the fresh builder is returned untouched, so every socket option
		// keeps its builder default.
		if ( properties == null) {
			return builder;
		}
		
		// The parameter is replaced by what PropertyUtils returns for the known keys and the given
		// prefixes. Every check below reads from that result, not from the caller's object.
		properties = PropertyUtils.getProperties(properties, HttpClientConstants.ALL_KEYS, prefixes );

		// Each option is set only when isConfigured reports it. A missing key is therefore
		// skipped, and the builder's own value for it stays in place.
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.SO_TIMEOUT ) ) {
			builder.setSoTimeout(PropertyUtils.getInt(properties, HttpClientConstants.SO_TIMEOUT ) );
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.SO_REUSE_ADDRESS ) ) {
			builder.setSoReuseAddress(PropertyUtils.getBoolean(properties, HttpClientConstants.SO_REUSE_ADDRESS ) );
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.SO_LINGER ) ) {
			builder.setSoLinger(PropertyUtils.getInt(properties, HttpClientConstants.SO_LINGER));
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.SO_KEEP_ALIVE ) ) {
			builder.setSoKeepAlive(PropertyUtils.getBoolean(properties, HttpClientConstants.SO_KEEP_ALIVE ) );
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.TCP_NO_DELAY ) ) {
			builder.setTcpNoDelay(PropertyUtils.getBoolean(properties, HttpClientConstants.TCP_NO_DELAY ) );
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.SND_BUF_SIZE ) ) {
			builder.setSndBufSize(PropertyUtils.getInt(properties, HttpClientConstants.SND_BUF_SIZE ) );
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.RCV_BUF_SIZE ) ) {
			builder.setRcvBufSize(PropertyUtils.getInt(properties, HttpClientConstants.RCV_BUF_SIZE ) );
		}
		
		if ( PropertyUtils.isConfigured( properties , HttpClientConstants.BACKLOG_SIZE ) ) {
			builder.setBacklogSize(PropertyUtils.getInt(properties, HttpClientConstants.BACKLOG_SIZE ) );
		}
		
		return builder;
	}
	
}
