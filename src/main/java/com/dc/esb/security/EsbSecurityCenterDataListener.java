/*
 * Listens on a configured port for data requests and hands each accepted socket to a SocketHandler
 * on a pool thread, or on a new thread if no pool is given. The handler reads the request to end
 * of stream and turns it into a DataSerializable. For a ProcessCipherDatas request it passes the
 * session, user names and cipher data to the security centre manager and writes the serialized
 * result back. startListener blocks in its accept loop until stopListener clears the flag and
 * closes the server socket. The size limit and read timeout come from EsbSecurityCenterListener.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * 认证中心启动Listener,用于认证与调用方对话上下文数据处理
 */
public class EsbSecurityCenterDataListener {

	static MyLog logger = MyLogHelper.getFactory().getLog(
			EsbSecurityCenterDataListener.class);

	/**
	 * Size of the buffer for one read call, not a limit on the request.
	 */
	private static final int MAX_SIZE = 81920;

	/** The largest request read, far above the messages the centre handles; a larger one is refused. */
	private static final int MAX_REQUEST_SIZE = 64 * 1024 * 1024;

	/** Milliseconds a read waits for the client, read at start (EsbSecurityCenterListener.readTimeout()). */
	private int readTimeout;

	/**
	 * Cleared by stopListener to end the accept loop in startListener.
	 */
	private boolean isRuning = false;

	private ServerSocket serverSocket = null;

	private Executor executor;

	/**
	 * 启动数据监听通道并循环接收连接
	 */
	public void startListener() {
		logger.debug("开始启动认证中心数据监听通道 ...");
		// A missing property makes parseInt throw NumberFormatException, so no listener starts.
		int port = Integer.parseInt(ESBConfig.getConfig().getProperty(
				"esb.authentication.data.port"));
		int num = Integer.parseInt(ESBConfig.getConfig().getProperty(
				"esb.authentication.data.maxconnectnum"));
		readTimeout = EsbSecurityCenterListener.readTimeout();
		try {
			// num is the backlog of connections waiting to be accepted.
			serverSocket = new ServerSocket(port, num);
		} catch (IOException e) {
			logger.error("启动认证中心数据监听通道失败！");
			logger.error(e);
			// isRuning stays false, so isRunning reports the failed start.
			return;
		}
		executor = ESBConfig.createThreadPool("pool-EsbSecurityCenterDataListener");

		logger.debug("启动认证中心数据监听通道完成！");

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
				logger.error("数据监听失败！");
				logger.error(e);
			}
		}
	}

	/**
	 * 关闭Listener监听
	 */
	public void stopListener() {
		isRuning = false;
		if (serverSocket != null && serverSocket.isBound()
				&& !serverSocket.isClosed()) {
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
	 * Reads until end of stream, so a client must shut down its output before waiting for the
	 * reply; any IOException, including a refused size, is swallowed and gives null.
	 */
	private byte[] readByDefault(InputStream inputStream) throws IOException {
		byte[] receiveReply = null;
		byte[] tmp = new byte[MAX_SIZE];
		try {
			int i = 0;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			while ((i = inputStream.read(tmp)) != -1) {
				// Checked before buffering: with 67,100,000 bytes held and a full read of 81,920,
				// the total 67,181,920 exceeds 67,108,864 and the request is refused.
				EsbSecurityCenterListener.refuseLargerThan(MAX_REQUEST_SIZE, byteArrayOutputStream.size() + i, inputStream);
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
			// A client that sends nothing gets an empty array, not null.
			receiveReply = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return receiveReply;
	}

	/**
	 * 数据请求处理线程，用于解析传送过来的字节流，处理加密数据，并将处理结果返回给调用方
	 * 
	 */
	class SocketHandler implements Runnable {

		private Socket socket = null;

		public SocketHandler(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			logger.debug("SocketHandler data process run");
			byte[] request = null;
			byte[] response = null;
			InputStream in = null;
			OutputStream out = null;
			DataSerializable ds = null;
			try {
				// A stalled client makes a read time out; readByDefault then returns null.
				socket.setSoTimeout(readTimeout);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				request = readByDefault(in);
				if (request == null) {
					logger.debug("读取认证字节流失败！");
				} else {
					{
						ds = DataSerializable.toObject(request);
						if (ds != null) {
							String requestName = ds
									.getProperty("RequestName");
							String encryptSessionId = ds
									.getProperty("EncryptSessionId");
							String encryptUserName = ds
									.getProperty("EncryptUserName");
							String decryptUserName = ds
									.getProperty("DecryptUserName");
							Object[] cipherDatas = (Object[]) ds
									.getFromList(0);
							// Only ProcessCipherDatas produces a response; any other request name
							// gets none.
							if (requestName.equalsIgnoreCase("ProcessCipherDatas")) {
								ds = EsbSecurityCenter.getManager()
										.processCipherDatas(encryptSessionId,
												encryptUserName,
												decryptUserName, cipherDatas);
								//返回解析后的实际结果
								response = DataSerializable.toBytes(ds);
							}
						}
					}
				}
				if (response != null) {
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
