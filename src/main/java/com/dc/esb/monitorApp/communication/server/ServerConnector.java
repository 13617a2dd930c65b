package com.dc.esb.monitorApp.communication.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.communication.DataTransferHandle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Listens on the given port and hands each accepted connection to the processor.
 */
public class ServerConnector {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServerConnector.class);

	private final int port;

	private final IConnectorProcessor processor;

	private ServerSocketChannel server;

	public ServerConnector(int port, IConnectorProcessor processor) {
		this.port = port;
		this.processor = processor;
	}

	public void start() {
		try {
			server = ServerSocketChannel.open();
			// Address reuse lets a restart bind the port while old connections are still in
			// TIME_WAIT.
			server.socket().setReuseAddress(true);
			server.socket().bind(new InetSocketAddress(port));
		} catch (IOException e) {
			// A bind failure is fatal here, unlike the client, which only logs it.
			throw new IllegalStateException("cannot listen on port " + port, e);
		}
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				// Closing the server in stop ends this loop: accept throws and isOpen turns false.
				while (server.isOpen()) {
					try {
						SocketChannel channel = server.accept();
						processor.acceptConnect(new DataTransferHandle(channel));
					} catch (IOException e) {
						// Accept failures after stop are expected and are not logged.
						if (server.isOpen() && log.isWarnEnabled()) {
							log.warn("accept failed on port " + port, e);
						}
					}
				}
			}
		}, "monitor-connector-" + port);
		// Daemon thread, so the listener never keeps the JVM alive on its own.
		acceptor.setDaemon(true);
		acceptor.start();
		if (log.isInfoEnabled()) {
			log.info("monitor data collect port " + port + " is listening");
		}
	}

	public int getPort() {
		// With port 0 the system picks a free port; after start this answers the port actually
		// bound.
		return server == null ? port : server.socket().getLocalPort();
	}

	public void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			log.warn("close failed", e);
		}
	}
}
