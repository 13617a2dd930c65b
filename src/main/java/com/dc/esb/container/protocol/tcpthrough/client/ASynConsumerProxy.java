/*
 * Keeps one ClientConsumer connection per socket_key value and routes each outgoing context to the
 * connection for its key, opening a new client socket on first use. A close_client value removes
 * and stops that key's connection instead of sending. start only sets the started flag, and stop
 * also stops and discards every pooled connection. receive returns null.
 */
package com.dc.esb.container.protocol.tcpthrough.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class ASynConsumerProxy implements ConnectorProxy {
	private IClientConnector connector;
	private TCPProtocolConfig config;

	IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();

	// 维持一组连接
	private ConcurrentHashMap<String, ClientConsumer> connectorPool = new ConcurrentHashMap<String, ClientConsumer>();

	private boolean isStarted = false;

	public ASynConsumerProxy(IClientConnector connector, TCPProtocolConfig config) {
		super();
		this.connector = connector;
		this.config = config;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {

		return null;
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		// A null socket_key makes ConcurrentHashMap.get throw NullPointerException.
		String socketkey = context.getDelocalizedValue("socket_key");
		String closeClient = context.getDelocalizedValue("close_client");
		ClientConsumer clientConsumer = connectorPool.get(socketkey);
		if (clientConsumer == null) {
			// 双重检查，避免同一个key重复创建连接
			synchronized (connectorPool) {
				clientConsumer = connectorPool.get(socketkey);
				IBaseContext targetContext = null;
				if (clientConsumer == null) {
					// The new connection gets its own context copy without payload, which serves
					// as the template for every reply it reads.
					targetContext = frame.createContext();
					Socket client = TCPSourceHandler.createClientSocket(config);
					ContextBuildHelper.cloneContextNoData(context, targetContext);
					clientConsumer = new ClientConsumer(client, connector, targetContext, connectorPool, socketkey);
					connectorPool.put(socketkey, clientConsumer);
					// The entry is published before the reader thread starts, so a peer close that
					// removes it cannot run ahead of the put.
					clientConsumer.start();
				}
			}
		}
		// The presence of close_client alone triggers the close, and nothing is sent.
		if(clientConsumer != null && closeClient != null) {
			connectorPool.remove(socketkey);
			clientConsumer.stop();
			return null;
		}
		try {
			clientConsumer.sendMsg(context);
		} catch (Exception e) {
			e.printStackTrace();
			// Dropping the entry makes the next send for this key open a fresh socket.
			connectorPool.remove(socketkey);
			throw new IOException(e);
		}
		return null;

	}

	@Override
	public void start() throws ConnectException {
		if (!isStarted) {
			isStarted = true;
		}
	}

	@Override
	public void stop() throws ConnectException {
		if (isStarted) {
			// stop掉所有的连接
			for (ClientConsumer client : connectorPool.values()) {
				client.stop();
			}
			connectorPool.clear();
			isStarted = false;
		}

	}

}
