/*
 * Client-side connector that stores the LDAP config and mode and forwards send and receive to a
 * SynLDAPConsumerProxy created on start. setConfig must come before start, because the proxy's
 * constructor reads the config from this connector.
 */
package com.dc.esb.container.protocol.ldap.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ldap.LDAPProtocolConfig;

import java.io.IOException;

public class LDAPClientConnector implements IClientConnector {
	private LDAPProtocolConfig config;

	private ConnectorProxy consumerProxy = null;

	private int mode = 0;

	@Override
    public ProtocolConfig getConfig() {
		return config;
	}

	@Override
    public int getProtocolMode() {
		return this.mode;
	}

	@Override
    public boolean isStarted() {
		// Reports false until start has run.
		return consumerProxy == null ? false : consumerProxy.isStarted();
	}

	@Override
    public Object receive(IBaseContext context) throws IOException {
		// Calling receive or send before start throws NullPointerException, since no proxy exists
		// yet.
		return consumerProxy.receive(context);
	}

	@Override
    public Object send(IBaseContext context) throws IOException {
		return consumerProxy.send(context);
	}

	@Override
    public void setConfig(ProtocolConfig config) {
		this.config = (LDAPProtocolConfig) config;
		this.mode = config.getMode();
	}

	@Override
    public void start() throws ConnectException {
		// Each start builds a new proxy, so a restart picks up the current config; a constructor
		// never returns null, so the check below always passes.
		consumerProxy = new SynLDAPConsumerProxy(this);
		if (consumerProxy != null) {
			consumerProxy.start();
		}
	}

	@Override
    public void stop() throws ConnectException {
		if (consumerProxy != null) {
			consumerProxy.stop();
		}
	}
}
