package com.dc.esb.flowcontrol.impl.client;

import com.dc.esb.flowcontrol.interfaces.ITokenClientConfig;
import com.dc.esb.flowcontrol.interfaces.ITokenSocketClient;

/**
 * 客户端到流控服务器的 socket 连接：先连主服务器，失败且配置了备用时再连备用服务器
 */
public class SocketConnection {

	private static final SocketConnection instance = new SocketConnection();

	public static SocketConnection getInstatnce() {
		return instance;
	}

	/**
	 * @return 已连接的客户端，主备都连不上时为 null
	 */
	public ITokenSocketClient getSocketClient() {
		ITokenClientConfig config = TokenClientConfig.getConfig();
		ITokenSocketClient client = connect(config.getMainIP(), config.getMainPort());
		// The backup is tried only when the main server fails and the sub setting is "true".
		if (client == null && config.getUseSub()) {
			client = connect(config.getSubIP(), config.getSubPort());
		}
		return client;
	}

	private ITokenSocketClient connect(String ip, int port) {
		// An unset address counts as a failed connection, so the backup can still be tried.
		if (ip == null) {
			return null;
		}
		ITokenSocketClient client = new SocketClientImp(new SocketClientConfig(ip, port));
		try {
			client.getConnection();
			return client;
		} catch (Exception e) {
			// Releases any half-made socket before reporting the failure.
			client.close();
			return null;
		}
	}
}
