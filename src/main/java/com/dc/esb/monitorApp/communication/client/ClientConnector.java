package com.dc.esb.monitorApp.communication.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.communication.DataTransferHandle;
import com.dc.esb.monitorApp.communication.server.IConnectorProcessor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A connection from a node to the monitor server at ip:port. A processor, when given, is handed
 * the connection once it is made.
 */
public class ClientConnector {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ClientConnector.class);

	private final String ip;

	private final int port;

	private final IConnectorProcessor processor;

	private DataTransferHandle handle;

	public ClientConnector(String ip, int port, IConnectorProcessor processor) {
		this.ip = ip;
		this.port = port;
		this.processor = processor;
	}

	/**
	 * On failure the connector only logs and stays disconnected; callers see this when sendOneWay
	 * throws.
	 */
	public synchronized void connect() {
		try {
			SocketChannel channel = SocketChannel.open(new InetSocketAddress(ip, port));
			handle = new DataTransferHandle(channel);
			if (processor != null) {
				processor.acceptConnect(handle);
			}
		} catch (IOException e) {
			// Cleared so sendOneWay reports "not connected" instead of using a handle from an
			// earlier connection.
			handle = null;
			if (log.isWarnEnabled()) {
				log.warn("cannot connect to monitor server " + ip + ":" + port, e);
			}
		}
	}

	/**
	 * Closes any current channel before opening a new one, with both steps under one lock.
	 */
	public synchronized void reconnect() {
		stop();
		connect();
	}

	public void sendOneWay(byte[] message) throws IOException {
		// The field is read once without the lock, so a concurrent stop cannot null it between the
		// check and the send.
		DataTransferHandle h = handle;
		if (h == null) {
			throw new IOException("not connected to " + ip + ":" + port);
		}
		h.sendOneWay(message);
	}

	public synchronized void stop() {
		if (handle != null) {
			try {
				handle.getChannel().close();
			} catch (IOException e) {
				log.warn("close failed", e);
			}
			// Cleared even when close fails, so stop always leaves the connector disconnected.
			handle = null;
		}
	}
}
