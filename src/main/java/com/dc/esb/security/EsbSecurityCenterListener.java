/*
 * Accepts login and logout requests on the configured auth port, each connection on a pool thread
 * or a new thread. A handler reads the request to end of stream and deserializes it through a
 * class filter. An EsbSubject is logged in and the manager's reply bytes are written back; a
 * String is taken as a session id and logged out with no reply. The static size check, read
 * timeout, class filter and filtered deserialization are shared with the other listeners of the
 * centre. startListener blocks until stopListener clears the flag and closes the socket.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.interfaces.EsbSubject;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.Principal;
import java.util.concurrent.Executor;

/**
 * 认证中心启动Listener,主要实现登录信息接收并注册处理
 */
public class EsbSecurityCenterListener {

	static MyLog logger = MyLogHelper.getFactory().getLog(EsbSecurityCenterListener.class);

	/**
	 * Size of the buffer for one read call, not a limit on the request.
	 */
	private static final int MAX_SIZE = 8192;

	/** The largest request a login listener reads, far above a login or logout request; a larger one is refused. */
	static final int MAX_REQUEST_SIZE = 1024 * 1024;

	/** Milliseconds a read waits for the client, read at start (EsbSecurityCenterListener.readTimeout()). */
	private int readTimeout;

	/** Refuses a request that would grow past limit bytes: closes the client's stream, reads no more. */
	static void refuseLargerThan(int limit, int size, InputStream inputStream) throws IOException {
		// Example with the 1 MiB limit: 1,044,480 bytes held plus a read of 8192 gives 1,052,672,
		// above 1,048,576, so it is refused; a size equal to the limit passes.
		if (size > limit) {
			// 请求过大：关闭连接，不再读取
			inputStream.close();
			throw new IOException("request larger than " + limit + " bytes");
		}
	}

	/** Milliseconds a listener of the centre waits for a client's next bytes: esb.authentication.readtimeout, 60000 if unset. */
	static int readTimeout() {
		String timeout = ESBConfig.getConfig().getProperty("esb.authentication.readtimeout");
		// A non-numeric value throws NumberFormatException; 0 makes socket reads wait without
		// limit.
		return timeout == null ? 60000 : Integer.parseInt(timeout);
	}

	/**
	 * Cleared by stopListener to end the accept loop.
	 */
	private boolean isRuning = false;

	private ServerSocket serverSocket = null;

	private Executor executor;

	/**
	 * 启动注册信道监听并循环接收连接
	 */
	public void startListener() {
		logger.debug("开始启动认证中心非安全监听通道 ...");
		int port = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.authport"));
		int num = Integer.parseInt(ESBConfig.getConfig().getProperty("esb.authentication.maxconnectnum"));
		// Set before any handler exists, so every handler reads the same timeout.
		readTimeout = readTimeout();
		try {
			serverSocket = new ServerSocket(port, num);
		} catch (IOException e) {
			logger.error("启动认证中心非安全监听通道失败！");
			logger.error(e);
			// isRuning stays false, so isRunning reports the failed start.
			return;
		}
		executor = ESBConfig.createThreadPool("pool-EsbSecurityCenterListener");

		logger.debug("启动认证中心非安全监听通道完成！");

		isRuning = true;
		while (isRuning) {
			try {
				Socket socket = serverSocket.accept();
				// If createThreadPool gives null, each connection gets its own thread.
				if (executor != null) {
					executor.execute(new SocketHandler(socket));
				} else {
					new Thread(new SocketHandler(socket)).start();
				}
			} catch (IOException e) {
				// After stopListener closes the socket, accept throws and is logged here, and the
				// cleared flag then ends the loop.
				logger.error("非安全监听失败！");
				logger.error(e);
			}
		}
	}

	/**
	 * 关闭Listener监听
	 */
	public void stopListener() {
		isRuning = false;
		if (serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed()) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				logger.error("关闭ServerSocket失败！");
			}
		}
	}

	public boolean isRunning() {
		return isRuning;
	}

	/**
	 * The class of an object in an auth request, if a request may hold it: a session id or a subject,
	 * its principal (with the certificate of a cert user), key and result. The four auth listeners
	 * read their requests, and the auth clients their login replies, through it.
	 */
	static Class<?> allowedRequestClass(Class<?> c) throws InvalidClassException {
		Class<?> t = c;
		// Arrays are unwrapped so that, say, String[][] is judged as String, while the original
		// array class is returned.
		while (t.isArray()) {
			t = t.getComponentType();
		}
		String n = t.getName();
		// A class outside these packages that is not a subject, principal, key or throwable is
		// refused.
		if (t.isPrimitive() || EsbSubject.class.isAssignableFrom(t) || n.startsWith("java.lang.")
				|| n.startsWith("java.util.") || n.startsWith("java.security.") || n.startsWith("com.dc.esb.")
				|| Principal.class.isAssignableFrom(t) || Key.class.isAssignableFrom(t)
				|| Throwable.class.isAssignableFrom(t)) {
			return c;
		}
		throw new InvalidClassException(n, "class not allowed");
	}

	static Object readRequestObject(byte[] bytes) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			// Every class in the stream is checked before any instance of it is built, so a
			// refused class stops the read.
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				return allowedRequestClass(super.resolveClass(desc));
			}
		};
		try {
			// InvalidClassException is an IOException and reaches the caller; only an unknown
			// class gives null.
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			logger.error(e);
			return null;
		} finally {
			ois.close();
		}
	}

	/**
	 * Reads until end of stream, so the client must shut down its output before waiting for the
	 * reply; any IOException, including a refused size, is swallowed and gives null.
	 */
	private byte[] readByDefault(InputStream inputStream) throws IOException {
		byte[] receiveReply = null;
		byte[] tmp = new byte[MAX_SIZE];
		try {
			int i = 0;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			while ((i = inputStream.read(tmp)) != -1) {
				refuseLargerThan(MAX_REQUEST_SIZE, byteArrayOutputStream.size() + i, inputStream);
				// A short read copies only the i bytes filled; a full buffer is written whole and
				// replaced.
				if (i < tmp.length) {
					byte[] temp = new byte[i];
					System.arraycopy(tmp, 0, temp, 0, i);
					byteArrayOutputStream.write(temp);
				} else {
					byteArrayOutputStream.write(tmp);
					tmp = new byte[MAX_SIZE];
				}
			}
			receiveReply = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return receiveReply;
	}

	/**
	 * 注册请求处理线程，用于解析传送过来的字节流，并调用注册方法，另外返回一个认证结果给调用方
	 * 
	 */
	class SocketHandler implements Runnable {

		private Socket socket = null;

		public SocketHandler(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			logger.debug("SocketHandler run");
			byte[] request = null;
			byte[] response = null;
			EsbSubject subject = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				// A stalled client makes a read time out; readByDefault then returns null.
				socket.setSoTimeout(readTimeout);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				request = readByDefault(in);
				if (request == null) {
					logger.debug("读取认证字节流失败！");
				} else if (ObjectHelper.isSerializableByte(request)) {
					Object object = readRequestObject(request);
					if (object instanceof EsbSubject) {//调用方登录认证请求
						subject = (EsbSubject) object;
						boolean ssl = false;
						// ssl is false because this listener serves the plain socket channel.
						response = EsbSecurityCenter.getManager().login(subject, ssl);
					} else if (object instanceof String) {//调用方注销请求
						String sessionid = (String) object;
						boolean ssl = false;
						// Logout writes no response, so the client only sees the connection close.
						EsbSecurityCenter.getManager().logout(sessionid, ssl);
					} else {
						// Also reached when deserialization returned null for an unknown class.
						logger.error("认证字节流转化EsbSubject对象失败！");
					}
				} else {
					logger.error("认证字节流转化对象失败！");
				}
				if (response != null) {// 返回认证结果
					out.write(response);
				}

				socket.getOutputStream().flush();
				// The request was already read to end of stream, so this read normally returns -1
				// at once.
				while (socket.getInputStream().read() != -1) {
				}
			} catch (IOException e) {
				logger.error(e);
			} finally {
				// Reached on success and on error, so each connection's socket is closed by its
				// handler.
				if (!socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e) {
						logger.error("关闭 server socket fault. " + e);
					}
				}
			}
		}
	}
}
