/*
 * Serves a TCP connector in asynchronous short-connection style: each inbound connection carries
 * one request and is closed after reading, and each reply goes out on a new outbound socket to the
 * response host and port. When the IO direction is 1, start() runs a listener thread that binds
 * the request port and notifies the starting thread through lock. The listener then accepts
 * clients one at a time and passes each, wrapped in a BufferedSocket, to the adaptor frame through
 * SocketHandler. receive() reads the socket that SocketHandler stored in the context, and
 * isStarted gates send() and makes start() and stop() repeat-safe.
 */
package com.dc.esb.container.protocol.tcp.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.protocol.ProtocolType;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetector;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

public class AsynShortProviderProxy implements ConnectorProxy{
	private static final MyLog log = MyLogHelper.getFactory().getLog(AsynShortProviderProxy.class);
	
	/**
	 * Monitor for the startup handshake only: start() waits on it, and the listener thread
	 * notifies it once its ServerSocket attempt has finished.
	 */
	private final Object lock = new Object();
	
	private IServerConnector connector = null;

	private TCPProtocolConfig config = null;

	private TCPStartRunnable startRunnable = null;

	/**
	 * Set by the listener thread and checked by start() after the wait; it stays null when binding
	 * failed.
	 */
	private ServerSocket server = null;

	/**
	 * Used by send(); receive() builds its own handler per call.
	 */
	private TCPDataHandler handler = null;

	private boolean isStarted = false;
	
	/**
	 * Passed unchanged as the mode argument of frame.incomming for every accepted connection.
	 */
	private int mode = 1;
	
	AsynShortProviderProxy(IServerConnector connector) {
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
		this.handler = new TCPDataHandler(config);
	}
	
	@Override
	public Object receive(IBaseContext context) throws IOException {
		Socket socket = (Socket)context.getLocalizedValue("socket");
		TimeUtil tu = null;
		// tu stays null unless info logging is on, so the later info block must keep the same
		// guard before calling endRec.
		if (log.isInfoEnabled()) {
			tu = new TimeUtil();
			tu.startRec();
		}
		TCPDataHandler handler = new TCPDataHandler(this.config);
		byte[] bytes = null;
		// The finally closes the socket even when read throws, so each inbound connection yields
		// exactly one request.
		try {
			bytes = handler.read(socket);
		} finally {
			if (!socket.isClosed()) { 
				try {
					socket.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} 
		}
		
		String encoding = config.getReqConfig().getEncoding();
		// A null or blank encoding falls back to "utf-8"; the result is stored as a global context
		// value for later stages.
		encoding = encoding == null || encoding.trim().length() <= 0? "utf-8" : encoding;
		((ITransferableContext)context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);
		Object obj = bytes;
		if (bytes != null) {
				if (log.isDebugEnabled()) {
					log.debug("Receive " + bytes.length + " bytes.");
				}
				// Bytes holding a serialized Java object become that object only when the action
				// is TOSERIALIZE. Other bytes become a String under TOSTRING; otherwise, with
				// transferEncoding "true", they are re-encoded from the configured encoding into
				// UTF-8, and without it they pass through as raw bytes.
				if (ObjectHelper.isSerializableByte(bytes)) {
					if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) obj = ObjectHelper.byteArrayToObject(bytes);
				} else {
					if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
						obj = new String(bytes, encoding);
					} else {
						String transfer = config.getAdvancedParam("transferEncoding");
						transfer = transfer == null? "false" : transfer;
						if (transfer.equalsIgnoreCase("true")) obj = new String((byte[]) obj, encoding).getBytes("utf-8");
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("TCPServer has received request message:\n" + LogHelper.format2String(obj));
				}
				
				if (log.isInfoEnabled()) {
					tu.endRec();
					log.info(tu.output("TCP短连接接收数据 "));
				}
				return obj;
		}
		
		// A null read result still ends in an IOException, after the socket has already been
		// closed.
		throw new IOException("Received bytes is null");
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		if (!this.isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			// The error code is set on the context before throwing, so callers see both.
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		Object obj = ContextDataHelper.drawOriginalObject(context);
		
		if (obj == null) throw new IOException("The message to be send is null, send data failed!");

		TimeUtil tu = null;
		if (log.isInfoEnabled()) {
			tu = new TimeUtil();
			tu.startRec();
		}
		// 客户端Socket
		TCPBaseConfig cfg = config.getRespConfig();
		Socket socket = null;
		try {
			// A new outbound connection is opened for every reply; a connect failure is recorded
			// on the context and rethrown with host:port in the message.
			socket = TCPSourceHandler.createClientSocket(cfg.getHost(), cfg.getPort(), cfg
				.getReadTimeout(), cfg.getConnectTimeout());
		} catch (IOException e1) {
			String msg = "Connect to remote server on [" + cfg.getHost() + ":" + cfg.getPort()
					+ "] failed!";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		
		String encoding = config.getRespConfig().getEncoding();
		encoding = encoding == null || encoding.trim().length() <= 0? "utf-8" : encoding;
		// For TOBYTES with transferEncoding "true", the payload is read as UTF-8 bytes and
		// re-encoded into the configured encoding. For other actions, a byte[] payload becomes a
		// String when the target is not utf-8. An unsupported charset is printed and the payload
		// is left unchanged.
		if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES) {
			String isTransfer = config.getAdvancedParam("transferEncoding");
			isTransfer = isTransfer == null? "false" : isTransfer;
			if (isTransfer.equalsIgnoreCase("true")) {
				try {
					obj = new String((byte[])obj, "utf-8").getBytes(encoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")) { 
				try {
					obj = new String((byte[])obj, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// The socket is closed in finally whether the write succeeds or fails; nothing is read
			// back, so null is returned.
			handler.writeAndShutdown(socket, obj);
		} finally {
			if (socket != null && !socket.isClosed()) socket.close();
		}
		
		if (log.isInfoEnabled()) {
			tu.endRec();
			log.info(tu.output("TCP短连接发送数据 "));
		}
		
		return null;
	}

	@Override
	public synchronized void start() throws ConnectException {
		if (this.isStarted()) return;
		
		if (log.isInfoEnabled()) log.info("Starting TCP server connector in aysnchronous mode....");
		
		TCPBaseConfig resp = config.getRespConfig();
		// The flag is set before the listener starts, so the stop() calls on the failure paths
		// below do not return at their guard.
		this.isStarted = true;
		
		try {
			// Direction 1 runs the listener; direction 2 only logs the remote target, since
			// replies use outbound sockets; other values do neither.
			if (config.getIODirection() == 1) {
				new Thread(startRunnable = new TCPStartRunnable(), "Thread-AsynShortProviderProxy").start();
				synchronized (lock) {
					try {
						// Waits up to 5 seconds. If the notify comes before the wait begins, the
						// wait simply runs out and server is then checked.
						lock.wait(5*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The ConnectException thrown here is caught by the outer catch, whose second
				// stop() returns at once because isStarted is already false.
				if (server == null) {
					stop();
					throw new ConnectException("ServerSocket is null, start failed");
				}
			}
			if (config.getIODirection() == 2) {
				if (log.isInfoEnabled()) 
					log.info("Start TCPServer in asynchronous mode successfully! Remote=[" 
							+ resp.getHost() + ":" + resp.getPort() + "]");
			}
		} catch (Exception e) {
			// Whether stop() succeeds or throws, isStarted is cleared and the failure is rethrown
			// as ConnectException.
			e.printStackTrace();
			try {
				stop();
			} catch (Throwable e1) {
				this.isStarted = false;
				throw new ConnectException("Start TCP asynchronous server connector failed!", e);
			}
			this.isStarted = false;
			throw new ConnectException("Start TCP asynchronous server connector failed!", e);
		}		
	}

	@Override
	public synchronized void stop() throws ConnectException {
		if (!this.isStarted()) return;
		
		if (log.isInfoEnabled()) log.info("Stopping TCP server connector in aysnchronous mode....");
		
		// The loop flag is cleared before the server socket is closed, so the accept that then
		// fails is not printed as an error.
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
	
	///////////////////////////////内部类定义/////////////////////////
	  
	/**
	 * TCP服务开始
	 * 
	 */
	private class TCPStartRunnable implements Runnable {
		// 服务的开始标志
		private boolean started = true;

		/**
		 * Only flips the flag; the loop ends after the current accept returns or throws.
		 */
		void stop() {
			started = false;// 服务结束标志
		}

		@Override
		public void run() {
			int port = config.getReqConfig().getPort();
			try {
				server = TCPSourceHandler.createServerSocket(port);
			} catch (IOException e) {
				e.printStackTrace();
				server = null;
			}

			if (log.isDebugEnabled()) {
				log.debug("Start TCP server on port " + port	+ (server != null? " sucessfully!" : " failed!"));
			}

			// Notifies whether or not binding succeeded, so start() can detect failure without
			// waiting the full timeout.
			synchronized (lock) {
				// 通知启动线程
				lock.notify();
			}

			if (server != null) {
				// maxSize is only logged; clients are handled one after another on this thread.
				int maxSize = config.getReqConfig().getNThreads();
				if (log.isDebugEnabled()) {
					log.debug("Initialize long server socket pool and executors，maxsize" 
							+ " = " + maxSize);
				}
				
				while (started) {
					try {
						Socket client = TCPSourceHandler.acceptSocket(server, config);
						if (client != null) {
							client = new BufferedSocket(client);
							// run() is called directly rather than on a new thread, so the next
							// accept waits until the frame call returns.
							new SocketHandler(client).run();
						} else {
							log.error("Create socket failed!");
						}
					} catch (Exception e) {
						// Once stopped, exceptions from the closed server socket are expected and
						// suppressed; before that they are printed and the loop continues.
						if (started) e.printStackTrace();
					}
				}
			}
		}
	}
	
	private class SocketHandler implements Runnable {
		private Socket socket = null;
		
		SocketHandler(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			// Connections for which PHealthDetector.dectect returns true are not passed to the
			// frame.
			if(!PHealthDetector.dectect(this.socket, this.socket, ProtocolType.TCP)) {
				IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
				IBaseContext context = frame.createContext();
				context.setLocalizedValue("socket", socket);
				context.setLocalizedValue("connector", connector);
				frame.incomming(context, null, mode);
			}
		}
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

}
