package com.dc.esb.flowcontrol.impl.client;

import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.flowcontrol.interfaces.ITokenSocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * 流控服务器（TokenSocketServerImp）的 socket 客户端：请求与应答都是 4 字节长度加序列化的 Properties
 */
public class SocketClientImp implements ITokenSocketClient {

	private SocketClientConfig config;
	private Socket socket = null;

	public SocketClientImp(SocketClientConfig config) {
		this.config = config;
	}

	/**
	 * Needs getConnection first; each call sends one request and reads one reply on the same
	 * socket.
	 */
	public Properties send(Properties request) throws Throwable {
		OutputStream out = socket.getOutputStream();
		out.write(TokenTools.toBytes(request));
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// A negative length is taken as the server having closed the stream.
		int len = TokenTools.getLength(in);
		if (len < 0) {
			throw new IOException("connection closed by " + config.getIp() + ":" + config.getPort());
		}
		byte[] body = new byte[len];
		// Blocks until the whole body has arrived, or fails if the stream ends first.
		in.readFully(body);
		return (Properties) TokenTools.toObject(body);
	}

	public boolean getConnection() throws UnknownHostException, IOException {
		socket = new Socket(config.getIp(), config.getPort());
		return true;
	}

	public boolean isConnected() throws UnknownHostException, IOException {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// 关闭失败时连接已不可用
			}
			// Cleared so isConnected reports false and close can run again.
			socket = null;
		}
	}
}
