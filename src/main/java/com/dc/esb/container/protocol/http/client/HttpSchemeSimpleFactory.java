/*
 * Builds the scheme that the HTTP client uses to open connections. It gives a plain socket on port
 * 80 for "http" and an SSL socket factory on port 443 for "https". For https, the SecurityConfig
 * decides whether a client key store is loaded and whether its trust store is used. Otherwise the
 * private createSSLContext helpers build a context whose trust manager accepts any certificate
 * chain. Hostname checks use the allow-all verifier in both https branches.
 */
package com.dc.esb.container.protocol.http.client;

import com.dc.esb.container.protocol.http.SecurityConfig;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 
 * HTTP模式创建器
 * 
 *
 */
public class HttpSchemeSimpleFactory {

	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_HTTPS = "https";
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private final static HttpSchemeSimpleFactory instance = new HttpSchemeSimpleFactory();

	private HttpSchemeSimpleFactory() {

	}

	public static HttpSchemeSimpleFactory getInstance() {
		return instance;
	}

	/**
	 * The config must be non-null even for "http", because it is read first. The name is matched
	 * ignoring case, and any other name such as "ftp" returns null.
	 */
	public Scheme createScheme(String schemeName, SecurityConfig config)
			throws Exception {
		boolean trustDisable = config.isTrustStoreDisable();

		SSLSocketFactory sslSocketFactory = null;

		Scheme scheme = null;

		if (schemeName.equalsIgnoreCase(PROTOCOL_HTTP)) {
			scheme = new Scheme(PROTOCOL_HTTP,
					PlainSocketFactory.getSocketFactory(), 80);
		}
		if (schemeName.equalsIgnoreCase(PROTOCOL_HTTPS)) {
			// Set up key manager factory to use our key store
			KeyStore keyStore = null;
			KeyStore trustStore = null;
			// The key pass is used both to open the store file and, later, as the password of the
			// private key.
			if (config.isBidirectional()) {
				if (config.getKeyStore() == null) {
					throw new IllegalArgumentException(
							"No KeyStore has been defined.");
				}
				keyStore = KeyStore.getInstance(config.getKeyStore().getType());
				FileInputStream fis = new FileInputStream(config.getKeyStore()
						.getPath());
				keyStore.load(fis, config.getKeyStore().getKeyPass()
						.toCharArray());
				fis.close();
				fis = null;
			}
			// Set up trust store factory to use our trust store
			if (config.getTrustStore() != null && !trustDisable) {
				trustStore = KeyStore.getInstance(config.getTrustStore()
						.getType());
				FileInputStream fis = new FileInputStream(config
						.getTrustStore().getPath());
				trustStore.load(fis, config.getTrustStore().getKeyPass()
						.toCharArray());
				fis.close();
				fis = null;
				sslSocketFactory = new SSLSocketFactory(config.getProtocol(),
						keyStore, config.getKeyStore() == null ? null : config.getKeyStore().getKeyPass(),
						trustStore, new SecureRandom(),
						SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			} else {
				 // 未配置或禁用信任库时接受任意证书
				 sslSocketFactory = new SSLSocketFactory(keyStore == null ? createSSLContext(config.getProtocol())
						 : createSSLContext(config.getProtocol(), keyStore, config.getKeyStore().getKeyPass()));
				 // A verifier is set here because the SSLContext constructor takes none.
				 sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			}

			scheme = new Scheme(PROTOCOL_HTTPS, sslSocketFactory, 443);
		}
		return scheme;
	}

	/**
	 * Logs the stack trace and returns null if the protocol name is unknown or initialisation
	 * fails.
	 */
	private SSLContext createSSLContext(String protocol) {
		SSLContext sslcontext = null;
        try {
			sslcontext = SSLContext.getInstance(protocol);
			sslcontext.init(null, new TrustManager[]{new TrustAnyTrustManager()}, new java.security.SecureRandom());

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sslcontext;
	}

	/**
	 * Uses the platform default KeyManagerFactory algorithm; unlike the single-argument version,
	 * any failure propagates to createScheme.
	 */
	private SSLContext createSSLContext(String protocol, KeyStore keyStore, String keyPass) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, keyPass.toCharArray());
		SSLContext sslcontext = SSLContext.getInstance(protocol);
		sslcontext.init(kmf.getKeyManagers(), new TrustManager[]{new TrustAnyTrustManager()}, new SecureRandom());
		return sslcontext;
	}
	
	/**
	 * Both check methods return without throwing, and the accepted issuer list is empty.
	 */
	private static class TrustAnyTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }


        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {};
        }
    }
}
