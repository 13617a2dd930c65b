/*
 * Acts as the connector proxy for short TCP connections over plain java.net sockets. An accept
 * thread opens the server socket and, for each client, builds a context for the protocol mode
 * holding the socket, connector and protocol type, then passes it to the adaptor frame. receive
 * reads one request from that socket, either the whole stream or, when read_once is set, one read
 * into a buffer of configured size. It then converts the bytes by request action and
 * transferEncoding. send writes the response, shuts the socket down and closes it. start waits up
 * to 5 seconds for the server socket; stop ends the accept loop, closes the server socket and
 * joins the thread for up to 5 seconds.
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
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.util.common.TimeUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class ShortProviderProxy implements ConnectorProxy {
	private final static MyLog log = MyLogHelper.getFactory().getLog(ShortProviderProxy.class);

	private final Object lock = new Object();
	private IServerConnector connector = null;
	private TCPProtocolConfig config = null;
	private ServerSocket server = null;
	private int mode;
	private TCPDataHandler handler = null;
	private TCPStartRunnable startRunnable = null;
	/**
	 * Kept so that stop() can join the accept thread.
	 */
	private Thread startThread = null;

	private boolean isStarted = false;

	ShortProviderProxy(IServerConnector connector) {
		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();
		this.mode = connector.getProtocolMode();
		this.handler = new TCPDataHandler(config);
	}

	@Override
	public Object receive(IBaseContext context) throws IOException {
		// enterFrame stores the client socket under this key.
		Socket socket = (Socket) context.getLocalizedValue("socket");
		// Moves the client address from "OriginalClientIP" to "clientIp", leaving only the new key
		// on the context.
		String clientIp = context.getDelocalizedValue("OriginalClientIP");
		context.setDelocalizedValue("clientIp", clientIp);
		context.removeDelocalizedValue("OriginalClientIP");
		if(log.isDebugEnabled()){
            log.debug("TCP mode is ‘short’,客户端地址:" +socket.getRemoteSocketAddress()+",本机地址:"+socket.getLocalSocketAddress());
        }
		// Timing runs only when info logging is on; tu stays null otherwise, and its later uses
		// sit behind the same check.
		TimeUtil tu = null;
		if(log.isInfoEnabled()){
            tu = new TimeUtil();
            tu.startRec();
        }
		TCPDataHandler handler = new TCPDataHandler(config);
		byte[] bytes = null;
		String _readOnce = this.config.getAdvancedParam("read_once");
		// read_once counts only when its trimmed value is "true" in any case; it then needs
		// read_once_buffer as an integer, so "4096" gives a 4096-byte single read, while a
		// missing, blank or non-numeric value such as "4k" throws an IOException.
		boolean readOnce = _readOnce != null && _readOnce.trim().equalsIgnoreCase("true");
		if (readOnce) {
			int buffersize = 0;
			String _buffersize = this.config.getAdvancedParam("read_once_buffer");
			if(_buffersize != null && _buffersize.trim().length() > 0) {
				try {
					buffersize = Integer.parseInt(_buffersize.trim());
				} catch (Throwable e) {
					String str = "Protocol advanced param named [read_once_buffer] has a wrong value [" + _buffersize + "].";
					log.error(str, e);
					throw new IOException(str);
				}
			}else {
				throw new IOException("No protocol advanced param named [read_once_buffer].");
			}
			bytes = handler.readByOnce(socket, buffersize);
		} else {
			bytes = handler.read(socket);
		}
		
		Object obj = bytes;
		String encoding = config.getReqConfig().getEncoding();
		// A blank encoding becomes "utf-8" and is recorded on the context before the null check on
		// bytes.
		encoding = (encoding == null || encoding.trim().length() <= 0) ? "utf-8" : encoding;
		((ITransferableContext) context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);

		if (bytes != null) {
			if (log.isDebugEnabled()) {
				log.debug("Receive " + bytes.length + " bytes.");
			}

			if (log.isDebugEnabled()) {
				// Logged before conversion, so the raw bytes are shown using the request encoding.
				log.debug("TCPServer has received request message:\n" + LogHelper.format2String(obj, encoding));
			}

			// Bytes that look serialized are deserialized only under the serialize action; other
			// bytes become a String under the string action, or UTF-8 bytes when transferEncoding
			// is "true".
			if (ObjectHelper.isSerializableByte(bytes)) {
				if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSERIALIZE) {
					obj = ObjectHelper.byteArrayToObject(bytes);
				}
			} else {
				if (config.getReqConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOSTRING) {
					obj = new String(bytes, encoding);
				} else {
					String transfer = config.getAdvancedParam("transferEncoding");
					transfer = transfer == null ? "false" : transfer;

					if (transfer.equalsIgnoreCase("true")) {
						obj = (new String(bytes, encoding)).getBytes("utf-8");
					}
				}
			}
			if(log.isInfoEnabled()){
                tu.endRec();
                log.info(tu.output("TCP短连接接收数据 "));
            }
		} else {
			// A null read ends the request with an IOException.
			throw new IOException("Received bytes is null");
		}
		return obj;
	}

	@Override
	public Object send(IBaseContext context) throws IOException {
		// The socket is fetched before the start check so that a refused send can still close it.
		Socket socket = (Socket) context.getLocalizedValue("socket");

		if (!isStarted()) {
			socket.close();
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		TimeUtil tu = null;
        if(log.isInfoEnabled()){
            tu = new TimeUtil();
            tu.startRec();
        }
        Object obj = ContextDataHelper.drawOriginalObject(context);
		String encoding = config.getRespConfig().getEncoding();

		// Under the bytes action with transferEncoding "true", a byte[] is read as UTF-8 and
		// re-encoded in the response encoding; any other response must be a String or the cast
		// throws.
		if (config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES) {
			String isTransfer = config.getAdvancedParam("transferEncoding");
			isTransfer = isTransfer == null ? "false" : isTransfer;

			if (isTransfer.equalsIgnoreCase("true")) {
				if (obj instanceof byte [])
					obj = (new String((byte[]) obj, "utf-8")).getBytes(encoding);
				else
					obj = ((String) obj).getBytes(encoding);
			}
		} else {
			// Under other actions, a byte[] is decoded from UTF-8 into a String when the response
			// encoding is not utf-8.
			if (!encoding.equalsIgnoreCase("utf-8") && (obj instanceof byte []))
				obj = new String((byte[]) obj, "utf-8");
		}

		try {
			handler.writeAndShutdown(socket, obj);
		} finally {
			// The socket is closed even if the write throws, unless it is already closed.
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		if(log.isInfoEnabled()){
	        tu.endRec();
	        log.info("TCP短连接发送数据 ");
        }
		return null;
	}

	@Override
	public synchronized void start() throws ConnectException {

		if (isStarted()) {
			return;
		}

		// The field and thread are set before the thread starts, so stop() can reach both.
		TCPStartRunnable startRunnable = new TCPStartRunnable();
		this.startRunnable = startRunnable;
		startThread = new Thread(startRunnable, "Thread-ShortProviderProxy");
		startThread.start();

		synchronized (lock) {
			try {
				// Waits up to 5000 ms for the accept thread's notify; the server field decides the
				// outcome afterwards.
				lock.wait(5000);
			} catch (InterruptedException e) {
				log.error(e, e);
			}
		}

		// A missing server socket after the wait is reported as a ConnectException.
		if (server == null) {
			stop();
			throw new ConnectException("ServerSocket is null, start failed");
		}

		isStarted = true;
	}

	@Override
	public synchronized void stop() throws ConnectException {
		if (!isStarted()) {
			return;
		}

		if (startRunnable != null) {
			startRunnable.stop();
			// The port is free once the accepting thread has left accept(), which closes the
			// socket then: a connector started on it next (a protocol's update) binds it again.
			try {
				startThread.join(5000);
			} catch (InterruptedException e) {
				log.error(e, e);
			}
		}
		isStarted = false;
	}

	private class TCPStartRunnable implements Runnable {
		private boolean started = true;

		@Override
		public void run() {
			try {
				// Written on this thread and read by start() after its wait.
				server = TCPSourceHandler.createServerSocket(config);
			} catch (IOException e) {
				log.error(e, e);
				server = null;
			}

			if (log.isDebugEnabled()) {
				log.debug("Start TCP server on port " + config.getCommonConfig().getPort()
						+ (server != null ? " sucessfully!" : " failed!"));
			}

			// Releases start() whether or not the socket opened.
			synchronized (lock) {
				lock.notify();
			}

			if (server != null) {
				// Clients are dispatched on this thread, so the next accept begins only after
				// enterFrame returns.
				while (started) {
					try {
						Socket client = TCPSourceHandler.acceptSocket(server, config);
						enterFrame(client);
					} catch (IOException e) {
						// After stop() the closed server socket makes accept throw; the cleared
						// flag suppresses the log and ends the loop.
						if (started) {
							log.error("Create client socket failed!", e);
						}
					}
				}
			}
		}

		/**
		 * Closing the server socket is what unblocks a pending accept.
		 */
		void stop() {
			started = false;
			if (server != null) {
				try {
					server.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Mode 0 gives a plain context and mode 2 a cached one; other modes are only logged.
	 */
	void enterFrame(Socket socket) {
		IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
		IBaseContext context = null;
		switch (mode) {
		case 0:
			context = frame.createContext();
			break;
		case 2:
			context = frame.createCachedContext();
			break;
		default:
			log.error("Unsupported protocol mode: " + mode);
			break;
		}
		context.setLocalizedValue("socket", socket);
		context.setLocalizedValue("connector", connector);
		// Tags the context as TCP for downstream handling.
		context.setLocalizedValue("protocolType", ProtocolType.TCP);
		frame.incomming(context, null, mode);
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}
}
