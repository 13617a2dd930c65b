/*
 * Sends one text message over a new TCP socket and returns the first block of the reply as a
 * string.
 */
package com.dc.esb.monitor.demo.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class TCPClient {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			TCPClient.class);

	/**
	 * paraMap supplies "params" (the message), "encoding" (used for both request and reply) and an
	 * optional "tcpType". A blank, missing or "short" tcpType half-closes the output after writing
	 * so the peer sees end of stream; any other value leaves it open. Only one read of at most
	 * 8192 bytes is made. If the peer closes without sending, a fixed notice string is returned
	 * instead.
	 */
	public static String send(String serverIP, String serverPort,
			Map<String, String> paraMap) throws Exception {
		Socket socket = new Socket(serverIP, Integer.parseInt(serverPort));
		log.debug("TcpClient send message:\n"+paraMap.get("params"));
		String reqMsg = paraMap.get("params");
		String encoding = paraMap.get("encoding");
		byte[] bytes = reqMsg.getBytes(encoding);
		OutputStream os = socket.getOutputStream();
		InputStream is = socket.getInputStream();
		os.write(bytes);
		os.flush();
		String tcpType = paraMap.get("tcpType");
		if (tcpType == null || tcpType.trim().length() == 0
				|| tcpType.equals("short")) {
			socket.shutdownOutput();
		}
		byte[] result = new byte[8192];
		int len = is.read(result);
		socket.close();
		if (len > -1) {
			return new String(result, 0, len, encoding);
		}
		return "TCP同步短连接由于对端关闭无法收到响应报文";
	}
}
