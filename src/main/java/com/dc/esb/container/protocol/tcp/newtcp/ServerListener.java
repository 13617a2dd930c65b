package com.dc.esb.container.protocol.tcp.newtcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on one port of the configuration's host and gives each accepted connection its own
 * ServerReader thread.
 */
public class ServerListener extends Thread {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ServerListener.class);

	private final TCPProtocolConfig config;
	private final ServerSocket server;

	public ServerListener(TCPProtocolConfig config, int port) throws IOException {
		super("TCPServerListener-" + port);
		this.config = config;
		this.server = new ServerSocket();
		this.server.bind(new InetSocketAddress(config.getCommonConfig().getHost(), port));
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new ServerReader(client, config).start();
			} catch (IOException e) {
				log.error("accept failed on " + server, e);
				try {
					server.close();
				} catch (IOException ignored) {
				}
				return;
			}
		}
	}
}
