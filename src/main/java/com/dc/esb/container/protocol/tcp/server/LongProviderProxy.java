/*
 * Serves a TCP connector over long-lived connections. start() launches a listener thread that
 * binds the server socket, notifies the waiting starter, and gives each accepted client its own
 * LongServiceProvider thread, up to the configured thread count. The providers are tracked in a
 * BlockingPool that is also handed to each of them. send() writes the reply back onto the
 * connection held in the context and leaves it open, while stop() closes every pooled provider and
 * the server socket.
 */
package com.dc.esb.container.protocol.tcp.server;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.BlockingPool;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class LongProviderProxy implements ConnectorProxy{
	private static final MyLog log = MyLogHelper.getFactory().getLog(LongProviderProxy.class);
	
	private final Object lock = new Object();
	
	private IServerConnector connector = null;

	private TCPProtocolConfig config = null;

	private TCPStartRunnable startRunnable = null;

	/**
	 * Created by the listener only after a successful bind; the accept loop compares its size with
	 * maxSize, and each provider receives the same pool.
	 */
	private BlockingPool<LongServiceProvider> providerPool = null;

	private ServerSocket server = null;

	private TCPDataHandler handler = null;

	private boolean isStarted = false;

	LongProviderProxy(IServerConnector connector) {
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
		this.handler = new TCPDataHandler(config);
	}
	
	@Override
	public Object receive(IBaseContext context) throws IOException {
		// Inbound data is not read here, so this always returns null.
		return null;
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		if (!this.isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		
		// The reply goes back on the same connection the request arrived on, taken from the
		// context key "socket".
		Socket socket = (Socket)context.getLocalizedValue("socket");		
		
		Object obj = ContextDataHelper.drawOriginalObject(context);
		
		// The encoding is used as configured, with no fallback, and an
		// UnsupportedEncodingException from either conversion propagates to the caller.
		String encoding = config.getRespConfig().getEncoding();
		// For TOBYTES with transferEncoding "true", UTF-8 bytes are re-encoded into the configured
		// encoding. Otherwise a byte[] payload becomes a String when the target is not utf-8.
		if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES) {
			String isTransfer = config.getAdvancedParam("transferEncoding");
			isTransfer = isTransfer == null? "false" : isTransfer;
			if (isTransfer.equalsIgnoreCase("true")) {
				obj = new String((byte[])obj, "utf-8").getBytes(encoding);
			}
		} else {
			if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")) { 
				obj = new String((byte[])obj, "utf-8");
			}
		}
		// The socket is kept open so the same connection can carry further requests.
		handler.writeAndKeepAlive(socket, obj);
		
		return null;
	}

	@Override
	public synchronized void start() throws ConnectException {
		if (this.isStarted()) return;
		
		// isStarted becomes true only after the bind is confirmed. On failure, stop() returns at
		// its guard, and by then the listener has already ended because it skips its loop when
		// server is null.
		new Thread(startRunnable = new TCPStartRunnable(), "Thread-LongProviderProxy").start();
		
		synchronized (lock) {
			try {
				// Waits up to 5 seconds for the listener to report its bind attempt.
				lock.wait(5*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (server == null) {
			stop();
			throw new ConnectException("ServerSocket is null, start failed");
		}
		
		this.isStarted = true;
	}

	@Override
	public synchronized void stop() throws ConnectException {
		if (!this.isStarted()) return;
		
		if (startRunnable != null) {
			startRunnable.stop();// 服务等待进程进行关闭
		}
		
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {}// 关闭异常，直接忽略
		}
		
		this.isStarted = false;
	}
	
	@Override
	public boolean isStarted() {
		return this.isStarted;
	}
	
	///////////////////////////////内部类定义/////////////////////////
	  
	/**
	 * TCP服务开始
	 * 
	 */
	private class TCPStartRunnable implements Runnable {
		// 服务的开始标志
		private boolean started = true;

		/**
		 * Clears the loop flag, then closes each provider removed from the pool, so open long
		 * connections end with the server.
		 */
		void stop() {
			started = false;// 服务结束标志
			if (providerPool != null) {
				for (Object provider : providerPool.clear()) {
					((LongServiceProvider) provider).close();
				}
			}
		}

		@Override
		public void run() {
			// Groups the per-connection provider threads started below.
			ThreadGroup tg = new ThreadGroup("ThreadGroup-LongProviderProxy");
			
			try {
				server = TCPSourceHandler.createServerSocket(config);
			} catch (IOException e) {
				e.printStackTrace();
				server = null;
			}

			if (log.isDebugEnabled()) {
				log.debug("Start TCP server on port " + config.getCommonConfig().getPort()
					+ (server != null? "sucessfully!" : "failed!"));
			}

			// Notifies whether or not binding succeeded, so start() can check server without
			// waiting the full timeout.
			synchronized (lock) {
				// 通知启动线程
				lock.notify();
			}

			if (server != null) {
				int maxSize = config.getCommonConfig().getNThreads();
				providerPool = BlockingPool.open(maxSize);
				String location = (ESBConfig.getConfig().getNodeType() == 2? 
						"out" : "in");
				
				if (log.isDebugEnabled()) {
					log.debug("Initialize long server socket pool and executors，maxsize" 
						+ " = " + maxSize);
				}
				
				while (started) {
					try {
						Socket client = TCPSourceHandler.acceptSocket(server, config);
						if (client != null) {
							// 如果socket池未满，则构造长连接socket处理逻辑
							if (providerPool.getSize() < maxSize) {
								LongServiceProvider provider = new LongServiceProvider(client
										, connector, providerPool);
								providerPool.put(provider);
								
								// The thread name uses the pool size after the put, so the first
								// provider runs as "Thread-LongProviderProxy-1".
								new Thread(tg, provider, "Thread-LongProviderProxy-" 
									+ providerPool.getSize()).start();
							} else {
								if (log.isWarnEnabled()) {
									log.warn("Long server pool has rearch its max size, close the socket");
								}
								client.close();
							} 
						} else {
							log.error("Create socket failed!");
						}
					} catch (Exception e) {
						// Once stopped, exceptions from the closed server socket are suppressed;
						// before that they are printed and accepting continues.
						if (started) e.printStackTrace();
					}
				}
			}
		}
	}

}
