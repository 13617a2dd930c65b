/*
 * Holds the TLS settings that HttpSchemeSimpleFactory.createScheme reads when it builds an https
 * scheme. These are the protocol name, an optional key store for client authentication and an
 * optional trust store.
 */
package com.dc.esb.container.protocol.http;

import java.io.Serializable;

public class SecurityConfig implements Serializable {
    /**
     * Passed as the protocol name to the SSL socket factory or to SSLContext.getInstance.
     */
    private String protocol = "SSL";
    private KeyStoreConfig keyStore;
    private KeyStoreConfig trustStore;
    /**
     * When true, createScheme loads the key store and throws IllegalArgumentException if none is
     * set.
     */
    private boolean bidirectional;
    /**
     * When true, createScheme ignores the trust store even if one is configured.
     */
    private boolean trustStoreDisable = false;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public KeyStoreConfig getKeyStore() {
        return keyStore;
    }
    
    public void setTrustStoreDisable(boolean trustStoreDisable) {
		this.trustStoreDisable = trustStoreDisable;
	}
    
    public boolean isTrustStoreDisable() {
		return trustStoreDisable;
	}

    public void setKeyStore(KeyStoreConfig keyStore) {
        this.keyStore = keyStore;
    }

    public KeyStoreConfig getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(KeyStoreConfig trustStore) {
        this.trustStore = trustStore;
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }
}
