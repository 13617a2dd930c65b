/*
 * Keeps writes to one socket in index order. Each context carries a sequence number, req_index or
 * resp_index depending on isReq, and sendMessage parks its payload in a pool keyed by that number.
 * When the number equals minIndex, it drains the pool, writing consecutive entries and advancing
 * minIndex until it meets a gap. Pool and minIndex change only inside the synchronized
 * sendMessage, so concurrent callers cannot interleave a drain. The shutdown and server-close
 * flags travel with each payload and take effect right after it is written.
 */
package com.dc.esb.container.protocol.tcpthrough;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.esb.container.protocol.tcpthrough.server.ServerProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProcess {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MessageProcess.class);

	/**
	 * Next sequence number to write. It starts at 1, so nothing is written until a caller supplies
	 * index 1.
	 */
	private int minIndex = 1;
	private boolean isReq;
	private Map<Integer, SendData> pool = new ConcurrentHashMap<Integer, SendData>();
	private Socket client;
	private ServerProvider provider;

	public MessageProcess(Socket client, boolean isReq){
		this.client = client;
		this.isReq = isReq;
	}
	public void setProvider(ServerProvider provider) {
		this.provider = provider;
	}

	/**
	 * A missing or non-numeric index value makes Integer.valueOf throw NumberFormatException out
	 * of sendMessage.
	 */
	private int getCurrentIndex(IBaseContext context) {
		int currentIndex = 1;
		if(isReq) {
			currentIndex = Integer.valueOf(context.getDelocalizedValue("req_index"));
		}else {
			currentIndex = Integer.valueOf(context.getDelocalizedValue("resp_index"));
		}
		return currentIndex;
	}
	public synchronized void sendMessage(IBaseContext context) throws IOException{
		final int currentIndex = getCurrentIndex(context);
		if (log.isDebugEnabled()) {
			log.debug("currentIndex=" + currentIndex + ",minIndex=" + minIndex);
		}
		Object obj = ContextDataHelper.drawOriginalObject(context);
		byte[] bytes = null;
		if (obj != null) {
			if (obj instanceof byte[]) {
				bytes = (byte[]) obj;
			}else {
				// the container's error answer is an object: written serialized, as the TCP adapter writes it
				bytes = ObjectHelper.objectToByteArray(obj);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(ProtocolUtil.printToHex("Write bytes is", bytes));
		}
		boolean shutdown = false;
		boolean closeServer = false;
		// Only presence matters here: any non-null value, even "false", sets the flag.
		if(context.getDelocalizedValue("shutdownOutput") != null) {
			shutdown = true;
		}
		if(context.getDelocalizedValue("close_server") != null) {
			closeServer = true;
		}
		// A duplicate index replaces an earlier payload still waiting under that number.
		pool.put(currentIndex, new SendData(shutdown, closeServer, bytes));
		// Example: indexes 2 then 1 arrive while minIndex is 1. Index 2 is only stored. Index 1
		// then starts the loop, which writes 1 and 2 and leaves minIndex at 3.
		if (currentIndex == minIndex) {
			SendData sendData = null;
			while ((sendData = pool.get(minIndex)) != null) {
				send(sendData);
				if (log.isDebugEnabled()) {
					log.debug("|-->--> start to send data["+sendData+"] [currentIndex=" + currentIndex + ",minIndex=" +minIndex+ "]");					
				}
				pool.remove(minIndex);
				minIndex++;
			}
		}
	}

	public void send(SendData senddata) throws IOException{
		OutputStream out = null;
		try {
			byte[] data = senddata.getData();
			if (data != null && data.length > 0) {
				out = client.getOutputStream();
				out.write(data);
				out.flush();
			}
		} finally {
			// These steps run in finally, so output is still shut and the provider still closed
			// when the write fails or the payload is empty.
			if (senddata.isShutDownOutput() && !client.isOutputShutdown()) {
				client.shutdownOutput();
			}
			if (senddata.isCloseServer()) {
				provider.close();
			}
		}
	}

	/**
	 * One pending write: the payload, which may be null, plus the flags applied after it.
	 */
	class SendData {
		boolean shutDownOutput = false;
		boolean closeServer = false;
		byte[] data;

		public SendData(boolean shutDownOutput, boolean closeServer, byte[] data) {
			this.shutDownOutput = shutDownOutput;
			this.closeServer = closeServer;
			this.data = data;
		}

		public boolean isShutDownOutput() {
			return shutDownOutput;
		}

		public void setShutDownOutput(boolean shutDownOutput) {
			this.shutDownOutput = shutDownOutput;
		}

		public boolean isCloseServer() {
			return closeServer;
		}

		public void setCloseServer(boolean closeServer) {
			this.closeServer = closeServer;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}
	}

}
