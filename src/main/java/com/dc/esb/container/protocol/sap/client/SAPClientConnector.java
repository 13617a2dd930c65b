package com.dc.esb.container.protocol.sap.client;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.dc.esb.reversal.exception.NotSupportedException;

import java.io.IOException;

/**
 * Connector for outbound SAP calls; it delegates send and receive to a proxy chosen by the
 * protocol mode when start runs.
 */
public class SAPClientConnector implements IClientConnector{
	private boolean isStarted = false;
	private SAPProtocolConfig config;

	private int mode = 0;

	private ConnectorProxy consumerProxy = null;
	public ProtocolConfig getConfig() {
		return config;
	}
	public int getProtocolMode() {
		return mode;
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * If start ran in a mode other than 0, 1 or 2, or never ran, consumerProxy is null and this
	 * call throws NullPointerException.
	 */
	public Object receive(IBaseContext context) throws IOException {
		return consumerProxy.receive(context);
	}
	public Object send(IBaseContext context) throws IOException {
		
		return consumerProxy.send(context);
	}

	/**
	 * The mode is read once here, so start uses the mode of the last config set; the cast fails
	 * for anything other than SAPProtocolConfig.
	 */
	public void setConfig(ProtocolConfig config) {
		this.config = (SAPProtocolConfig) config;
		mode = config.getMode();
	}

	public void start() throws ConnectException {
		if (!isStarted) {
			// Only mode 0 gets a proxy. Modes 1 and 2 are refused; any other value leaves
			// consumerProxy null, yet the connector still reports itself started.
			switch (mode) {
			case 0:
				consumerProxy = new SynSAPConsumerProxy(this.config);
				break;
			case 1:
				// only synchronous mode is supported
				NotSupportedException ne = new NotSupportedException(
						"NotSupported  ASYNCHRONOUS !");
				throw new ConnectException(ne);
			case 2:
				NotSupportedException ne1 = new NotSupportedException(
						"NotSupported  PSEUDO_ASYNCHRONOUS !");
				throw new ConnectException(ne1);
			}
			if (consumerProxy != null) {
				consumerProxy.start();
			}
			isStarted = true;
		}
	}

	public void stop() throws ConnectException {
		if (isStarted) {
			if (consumerProxy != null) {
				consumerProxy.stop();
			}
			isStarted = false;
		}
	}

}
