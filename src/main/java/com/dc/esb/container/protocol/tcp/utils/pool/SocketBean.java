/*
 * Wraps one pooled client socket with its last-use time and a background thread, started in the
 * constructor, that keeps checking the connection. When the advanced parameter isCup is "true" the
 * thread sends heartbeat messages; otherwise it blocks on a one-byte read. On an IOException it
 * reconnects every 3 seconds and hands the bean back to the owning SocketConnPool. send and the
 * default heartbeat write both lock the bean, so their bytes do not interleave.
 */
package com.dc.esb.container.protocol.tcp.utils.pool;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

/**
 * Socket的对象，包含socket，最后的访问时间
 * 
 */
public class SocketBean {
	private static final MyLog log = MyLogHelper.getFactory().getLog(SocketBean.class);
	private Socket socket;
	/**
	 * Volatile because pool threads write it and the pool's idle checker reads it.
	 */
	private volatile long lastUseTime;
	/**
	 * Cleared by close; both the detection loop and the reconnect retry loop test it, so clearing
	 * it ends the thread.
	 */
	private volatile boolean isStartDetect = true;
	private TCPBaseConfig config;
	private TCPProtocolConfig tcpProtocolConfig;
	private int port;
	private SocketConnPool pool;

	public SocketBean(SocketConnPool pool, Socket socket, TCPProtocolConfig config, int port) {
		this.port = port;
		this.socket = socket;
		this.config = config.getReqConfig();
		this.lastUseTime = System.currentTimeMillis();
		this.pool = pool;
		this.tcpProtocolConfig = config;
		new Thread(new DetectTask()).start();
	}

	/**
	 * 重连
	 */
	private boolean reconnect() {
		try {
			// The old socket is closed before it is replaced. When the pool has a local address,
			// the new socket binds to it on a free port found by initLocalAddress.
			if (this.socket != null) {
				this.socket.close();
			}
			if (pool.getLocalAddress() != null) {
				this.socket = TCPSourceHandler.createClientSocket(this.config.getHost(), port, this.config
						.getReadTimeout(), this.config.getConnectTimeout(), pool.initLocalAddress());

			} else {
				this.socket = TCPSourceHandler.createClientSocket(this.config.getHost(), port, this.config
						.getReadTimeout(), this.config.getConnectTimeout());

			}
			return true;
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				SocketBean.log.debug(this.config + ",创建连接失败," + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 保持长链接，超时时间在tcpConfig中
	 * 
	 * @param msg
	 * @param handler
	 * @throws IOException
	 */
	public void send(Object msg, TCPDataHandler handler) throws IOException {
		synchronized (this) {
			handler.writeAndKeepAlive(socket, msg);
		}
	}

	/**
	 * 重新设置最后访问时间
	 * 
	 * @param lastUseTime
	 */
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

	/**
	 * 获取最后访问时间
	 * 
	 * @return
	 */
	public long getLastUseTime() {
		return lastUseTime;
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		isStartDetect = false;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测心跳
	 * 
	 */
	class DetectTask implements Runnable {
		public void run() {
			TCPDataHandler handler = new TCPDataHandler(tcpProtocolConfig);
			while (isStartDetect) {
				try {
					// Read on every pass, so a change to isCup applies from the next heartbeat.
					String isCup = tcpProtocolConfig.getAdvancedParam("isCup");
					if (null != isCup && isCup.equalsIgnoreCase("true")) {
						cupDetect(handler);
					} else {
						detect();

					}
				} catch (IOException e) {
					/*
					 * 检测到socket被关闭错误，开始重连
					 */
					SocketBean.log.error("socket被关闭，准备重连。。。");
					// Retries every 3 seconds until a connect succeeds or close is called. On
					// success reStoreConnect puts the bean at the pool head with a fresh last-use
					// time.
					while (true) {
						if (isStartDetect == false)
							return;
						if (reconnect()) {
							pool.reStoreConnect(SocketBean.this);
							break;
						}
						try {/* 先sleep，然后重连 */
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}

		private void cupDetect(TCPDataHandler handler) throws IOException {
			Properties advance = tcpProtocolConfig.getAdvanced();
			// Defaults apply when unset: a 30000 ms interval and the "default" policy. "default"
			// writes the message's raw bytes in the platform charset; any other policy frames it
			// through the handler via send.
			String interval = advance.getProperty("request.detect.interval", "30000");
			String detectMsg = advance.getProperty("detect.message", "0000");
			String detectPolicy = advance.getProperty("detect.policy", "default");
			if (detectPolicy.equalsIgnoreCase("default")) {
				synchronized (SocketBean.this) {
					OutputStream outputStream = socket.getOutputStream();
					outputStream.write(detectMsg.getBytes());
					outputStream.flush();
				}
			} else {
				send(detectMsg, handler);
			}

			try {
				Thread.sleep(Long.parseLong(interval));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		private void detect() throws IOException {
			try {
				InputStream inputStream = socket.getInputStream();
				// Blocks up to the socket read timeout. A timeout counts as alive, -1 means the
				// peer closed the stream and triggers a reconnect, and any byte actually read is
				// discarded.
				int read = inputStream.read();
				if (read == -1) {
					throw new IOException("Reach the end of InputStream of socket " + socket);
				}
			} catch (SocketTimeoutException e) {
				// read timeout means the connection is still alive
			}

		}
	}
}
