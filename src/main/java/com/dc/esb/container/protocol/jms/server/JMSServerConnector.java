/*
 * Server-side JMS connector that stores the protocol configuration and mode, and hands receiving,
 * sending and lifecycle calls to a provider-specific proxy. setConfig must run before start,
 * because start reads the mode and provider URL from the stored configuration. The proxy is
 * created on the first start and kept afterwards, so later stop/start cycles reuse the same
 * instance.
 */
package com.dc.esb.container.protocol.jms.server;

import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;

import java.io.IOException;

public class JMSServerConnector implements IServerConnector{
	//协议模式(0、1、2)
	private int mode;
	
	//JMS代理
	private ConnectorProxy proxy = null;
	
	//协议配置
	private JMSProtocolConfig config = null;
	
	@Override
	public ProtocolConfig getConfig() {
		return this.config;
	}

	@Override
	public int getProtocolMode() {
		return mode;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		return this.proxy.receive(context);
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		return this.proxy.send(context);
	}

	@Override
	public void setConfig(ProtocolConfig config) {
		this.config = (JMSProtocolConfig)config;
		this.mode = config.getMode();
	}

	@Override
	public synchronized void start() throws ConnectException {
		// The provider URL prefix picks the proxy class: "tcp" gives MOMProviderProxy, "t3" gives
		// WLProviderProxy, and any other prefix gives MQProviderProxy.
		if (this.proxy == null) {
			String providerURL = null;
			if (this.mode == 0){
				providerURL = this.config.getReqConfig().getProviderUrl();
			}else{
				providerURL = this.config.getReqConfig().getProviderUrl();
				if (providerURL == null){
					providerURL = this.config.getRespConfig().getProviderUrl();
				}
			}
			if(providerURL.startsWith("tcp")){//MOM
				this.proxy = new MOMProviderProxy(this);
			}else if(providerURL.startsWith("t3")){//Weblogic
				this.proxy = new WLProviderProxy(this);
			} else {//WebSphereMQ
				this.proxy = new MQProviderProxy(this);
			}
		}
		this.proxy.start();
	}

	@Override
	public synchronized void stop() throws ConnectException {
		if (this.proxy != null){
			this.proxy.stop();
		}
	}

	@Override
	public boolean isStarted() {
		// Reports not started until a first start call has created a proxy.
		return (this.proxy == null) ? false : this.proxy.isStarted();
	}
	
	public ConnectorProxy getProxy(){
		return proxy;
	}
}
