package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.interfaces.io.ITCPMsgSender;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP协议消息发送器: writes the detect answer to the socket, which stays open for the connection
 * it belongs to.
 */
public class DefaultTCPMsgSender implements ITCPMsgSender<Socket> {
	private static final MyLog log = MyLogHelper.getFactory().getLog(DefaultTCPMsgSender.class);

	@Override
	public void send(String signal, Socket socket) {
		if (log.isDebugEnabled()) {
			log.debug("发送探测回应信号: " + signal);
		}
		try {
			// The socket is neither closed nor shut down here; the connection it belongs to keeps
			// it.
			OutputStream os = socket.getOutputStream();
			// getBytes() uses the platform default charset.
			os.write(signal.getBytes());
			os.flush();
		} catch (IOException e) {
			// A failed write is only printed, and send returns normally.
			e.printStackTrace();
		}
	}
}
