/*
 * Tests HttpClientUtils against a local HTTPS server that is started once for the class and shared
 * by every test. Setup generates a fresh key with the JDK keytool, makes that store the JVM
 * default trust store, and serves it over TLSv1.3 only, so protocol, trust and timeout settings in
 * the client can be checked end to end. The socket-config tests need no server and trace how
 * prefixed and plain property keys are resolved.
 */
package org.altevo.http.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class HttpClientUtilsTest {

	private static HttpsServer server;
	private static String url;

	/**
	 * A TLSv1.3-only server on localhost whose keytool-made key is the system default trust.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		File store = File.createTempFile( "localhost", ".p12" );
		// createTempFile only reserves a unique path; deleting the empty file lets keytool create
		// a new store there instead of trying to open the empty one.
		store.delete();
		Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "localhost",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", store.getPath(), "-storepass", "changeit" ).start();
		assertEquals( 0, keytool.waitFor() );
		// These properties must be set before anything creates the default SSLContext, or the
		// client would not trust the self-signed key.
		System.setProperty( "javax.net.ssl.trustStore", store.getPath() );
		System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );

		KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
		keyStore.load( new FileInputStream( store ), "changeit".toCharArray() );
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( keyStore, "changeit".toCharArray() );
		SSLContext context = SSLContext.getInstance( "TLS" );
		context.init( kmf.getKeyManagers(), null, null );

		// Port 0 lets the system pick a free port, which is read back when building the URL.
		server = HttpsServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( context ) {
			@Override
			public void configure(HttpsParameters params) {
				// Allowing only TLSv1.3 is what makes the TLSv1.2-only client fail its handshake.
				params.setProtocols( new String[] { "TLSv1.3" } );
			}
		} );
		server.createContext( "/", exchange -> {
			if ( exchange.getRequestURI().getPath().equals( "/slow" ) ) {
				try {
					// One second is well above the 200 ms socket timeout set in the timeout test,
					// so the client gives up before any bytes arrive.
					Thread.sleep( 1000 );
				} catch ( InterruptedException e ) {
					return;
				}
			}
			// The length 2 matches the two bytes of "ok" written below.
			exchange.sendResponseHeaders( 200, 2 );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( "ok".getBytes() );
			}
		} );
		// A thread pool keeps a sleeping request from blocking the handler for other requests.
		server.setExecutor( Executors.newCachedThreadPool() );
		server.start();
		url = "https://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop( 0 );
	}

	private static String get(String[] protocols, Properties properties, String path) throws Exception {
		// The "svc" prefix is why the timeout test sets "svc.soTimeout" rather than the plain key.
		try ( CloseableHttpClient client = HttpClientUtils.getClient( protocols, properties, "svc" ) ) {
			return EntityUtils.toString( client.execute( new HttpGet( url + path ) ).getEntity() );
		}
	}

	@Test
	public void clientSpeaksOnlyGivenProtocols() throws Exception {
		assertEquals( "ok", get( new String[] { "TLSv1.3" }, null, "" ) );
	}

	@Test(expected = SSLException.class)
	public void clientWithoutServersProtocolFailsHandshake() throws Exception {
		get( new String[] { "TLSv1.2" }, null, "" );
	}

	@Test(expected = SocketTimeoutException.class)
	public void clientUsesSocketTimeoutFromProperties() throws Exception {
		Properties properties = new Properties();
		properties.setProperty( "svc.soTimeout", "200" );
		get( new String[] { "TLSv1.3" }, properties, "slow" );
	}

	@Test
	public void allKeysLandWithFirstPrefixFirstThenPlainKey() {
		Properties properties = new Properties();
		properties.setProperty( "soTimeout", "1" );
		properties.setProperty( "b.soTimeout", "2" );
		properties.setProperty( "a.soTimeout", "3" );
		properties.setProperty( "soLinger", "4" );
		properties.setProperty( "b.soLinger", "5" );
		properties.setProperty( "a.soReuseAddress", "true" );
		properties.setProperty( "a.soKeepAlive", " true " );
		properties.setProperty( "a.tcpNoDelay", "false" );
		properties.setProperty( "a.sndBufSize", "6" );
		properties.setProperty( "a.rcvBufSize", "7" );
		properties.setProperty( "a.backlogSize", "8" );
		// The first prefix wins, then later prefixes, then the plain key: soTimeout takes a's 3
		// over b's 2 and the plain 1, while soLinger, absent under a, takes b's 5 over the plain
		// 4; " true " is trimmed before parsing.
		assertEquals( "[soTimeout=3, soReuseAddress=true, soLinger=5, soKeepAlive=true, tcpNoDelay=false, sndBufSize=6, rcvBufSize=7, backlogSize=8]",
				HttpClientUtils.getConfiguredSocketConfig( properties, new String[] { "a", "b" } ).toString() );
	}

	@Test
	public void builderIsReturnedUnbuilt() {
		Properties properties = new Properties();
		properties.setProperty( "a.soTimeout", "9" );
		// Because the builder is still open, the caller can add soLinger on top of the
		// property-driven soTimeout.
		SocketConfig config = HttpClientUtils.getSocketConfigBuilder( properties, new String[] { "a" } ).setSoLinger( 10 ).build();
		assertEquals( 9, config.getSoTimeout() );
		assertEquals( 10, config.getSoLinger() );
	}

	@Test
	public void blankOrNullPropertiesKeepDefaults() {
		Properties properties = new Properties();
		// A blank value counts as unset, so the defaults stay, just as with null properties below.
		properties.setProperty( "soTimeout", " " );
		assertEquals( SocketConfig.DEFAULT.toString(), HttpClientUtils.getConfiguredSocketConfig( properties, null ).toString() );
		assertEquals( SocketConfig.DEFAULT.toString(), HttpClientUtils.getConfiguredSocketConfig( null, null ).toString() );
	}

	@Test(expected = NumberFormatException.class)
	public void nonNumberForIntKeyThrows() {
		Properties properties = new Properties();
		properties.setProperty( "sndBufSize", "big" );
		// An empty prefix array still falls through to the plain key, whose value fails integer
		// parsing.
		HttpClientUtils.getConfiguredSocketConfig( properties, new String[0] );
	}
}
