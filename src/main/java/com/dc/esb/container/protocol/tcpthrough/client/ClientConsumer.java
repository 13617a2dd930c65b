/*
 * Owns one client socket. A dedicated reader thread turns every chunk it reads into a reply
 * context and hands it to the adaptor frame, while outgoing writes go through a MessageProcess
 * ordered by req_index. Each chunk is numbered in resIndex and copied into resp_index. When the
 * peer closes or a read fails, the thread dispatches one empty context flagged close_server and
 * shutdownOutput, closes the socket and removes itself from the shared pool.
 */
package com.dc.esb.container.protocol.tcpthrough.client;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.ContextBuildHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcpthrough.MessageProcess;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;

public class ClientConsumer implements Runnable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ClientConsumer.class);
	private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
	private Socket client;
	private TCPProtocolConfig config;
	private byte[] buffer;
	private IClientConnector connector;
	private String socketkey;

	private boolean started = false;
	private IBaseContext targetContext;
	private ConcurrentHashMap<String, ClientConsumer> connectorPool;
	private MessageProcess process;
	/**
	 * This counter is incremented before each chunk is dispatched, so the first chunk carries
	 * resp_index 1. The end-of-stream read also takes a number.
	 */
	private int resIndex = 0;


	public ClientConsumer(Socket client, IClientConnector connector, IBaseContext targetContext,
			ConcurrentHashMap<String, ClientConsumer> connectorPool, String socketkey) {
		this.client = client;
		this.socketkey = socketkey;
		this.connectorPool = connectorPool;
		this.targetContext = targetContext;
		// Stripping these flags from the template keeps them off every cloned reply except the
		// closing one, which adds them back.
		this.targetContext.removeDelocalizedValue("close_server");
		this.targetContext.removeDelocalizedValue("shutdownOutput");

		this.connector = connector;
		this.config = (TCPProtocolConfig) connector.getConfig();

		String bufferSizeTemp = config.getAdvancedParam("readBufferSize");
		int bufferSize = 8192;
		if (bufferSizeTemp != null) {
			try {
				// A non-numeric readBufferSize is ignored and 8192 stays. This size bounds how
				// many bytes one read, and so one reply, can hold.
				bufferSize = Integer.valueOf(bufferSizeTemp);
			} catch (Exception e) {
			}
		}
		this.buffer = new byte[bufferSize];
		this.config = (TCPProtocolConfig) connector.getConfig();
		this.process = new MessageProcess(client, true);
	}

	public void start() {
		if (!this.started) {
			this.started = true;
			new Thread(this, "Thread-tcpthrough" + "-consumerclientlistener").start();
		}
	}

	public void run() {
		InputStream input = null;
		try {
			input = client.getInputStream();
		} catch (IOException e2) {
			log.error(this.config.getProtocolName() + " 获取输入流失败!", e2);
			return;
		}
		int length;
		while (started && !client.isClosed()) {
			try {
				// A read timeout is swallowed by the catch below and the loop reads again. Because
				// resIndex is incremented only after read returns, a timeout consumes no number.
				length = input.read(buffer);
				resIndex++;

				if (length == -1) {
					// 对端关闭
					enterFrame(new byte[0], true);
					stop();
					break;
				}
				byte[] msg = new byte[length];
				System.arraycopy(buffer, 0, msg, 0, length);
				enterFrame(msg, false);
			} catch (SocketTimeoutException e) {

			} catch (IOException e) {
				// When started is already false, the exception comes from stop() closing the
				// socket, so it is not printed.
				if (started) {
					e.printStackTrace();
				}
				stop();
				enterFrame(new byte[0], true);

				break;
			}

		}
	}

	public void stop() {
		// The started check makes repeat calls harmless, since both the read loop and
		// ASynConsumerProxy may call this method.
		if (this.started) {
			this.started = false;
			try {
				client.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			connectorPool.remove(socketkey);
		}

	}

	private void enterFrame(byte[] msg, boolean close) {
		IBaseContext newContext = frame.createContext();
		ContextBuildHelper.cloneContextNoData(targetContext, newContext);
		if (close) {
			((ITransferableContext) newContext).setDelocalizedValue("close_server", "true", PropertyType.CONSTANT);
			((ITransferableContext) newContext).setDelocalizedValue("shutdownOutput", "true", PropertyType.CONSTANT);

		}
		((ITransferableContext)newContext).setDelocalizedValue("resp_index", String.valueOf(resIndex), PropertyType.CONSTANT);

		ContextDataHelper.injectOriginalData(newContext, msg);
		newContext.setLocalizedValue("isReply", true);
		newContext.setLocalizedValue("connector", connector);
		frame.incomming(newContext, null, 1);
	}

	public void sendMsg(IBaseContext context) throws IOException {
		this.process.sendMessage(context);
	}



}
