/*
 * Serves one accepted socket on its own thread. Each raw chunk read from the socket becomes a
 * fresh context tagged with the connector, the socket, this connection's UUID as "socket_key" and
 * a running "req_index", and is queued to the adaptor frame. Replies come back through sendMsg,
 * which delegates to a MessageProcess bound to the same socket. End of stream or a read error also
 * enters the frame with an empty message, flagged "shutdownOutput" or "close_client". close stops
 * the loop, closes the socket and removes this entry from the pool shared with ASynProviderProxy.
 */
package com.dc.esb.container.protocol.tcpthrough.server;

import com.dc.esb.container.adaptor.frame.AdaptorFactory;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.frame.IAdaptorFrame;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcpthrough.MessageProcess;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;

public class ServerProvider implements Runnable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServerProvider.class);
	private IAdaptorFrame frame = AdaptorFactory.getAdaptorFrame();
	private Socket client;
	private TCPProtocolConfig config;
	/**
	 * A single read returns at most this many bytes, so a longer message arrives as several
	 * contexts.
	 */
	private byte[] buffer;
	private IServerConnector connector;
	private boolean started = true;
	private Map<String, ServerProvider> pool;
	private String uuid = UUID.randomUUID().toString();
	/**
	 * Incremented before each chunk is handed on, so the first data chunk carries 1 and the mysql
	 * connect entry carries 0.
	 */
	private int reqIndex = 0;
	private MessageProcess process ;
	
	public ServerProvider(Socket client, IServerConnector connector, Map<String, ServerProvider>  pool) {
		this.client = client;
		this.config = (TCPProtocolConfig) connector.getConfig();
		this.connector = connector;
		// A value of "4096" gives a 4096-byte buffer; a value that is not a number leaves the 8192
		// default.
		String bufferSizeTemp = config.getAdvancedParam("readBufferSize");
		int bufferSize = 8192;
		if (bufferSizeTemp != null) {
			try {
				bufferSize = Integer.valueOf(bufferSizeTemp);
			} catch (Exception e) { // 如果buffer的长度配置不正确，则默认为8k
			}
		}
		this.buffer = new byte[bufferSize];
		this.config = (TCPProtocolConfig) connector.getConfig(); 
		this.pool = pool;
		process = new MessageProcess(client, true); // answers go out in the order of their requests (req_index)
	}

	public void run() {
		// Links the sender back to this provider before any data flows.
		process.setProvider(this);
		int readLength;
		InputStream input = null;
		try {
			input = client.getInputStream(); 
		} catch (IOException e) {
			log.error(config.getProtocolName() + " 获取输入流失败!", e);
			return;
		} 
		/**
		 * ------------------------------------------------------  
		 * 特性标签参数 dbtype 为 mysql 时, 连接建立后先以空数据进入一次适配器
		 * ------------------------------------------------------  
		 * */
		if ("mysql".equals(this.config.getAdvanced().get("dbtype"))) { 
			enterFrame( new byte[0], false, false); 
		} 
		while (started && !client.isClosed()) {
			try { 
				// Blocks until data, end of stream (-1) or an error.
				readLength = input.read(buffer); 
				// Also counts the end-of-stream entry, which gets the next index.
				reqIndex++;
				// -1 means the peer shut its output; an empty "shutdownOutput" context is sent and
				// the loop ends without closing the socket.
				if (readLength != -1) {
					// Copied because the next read reuses buffer.
					byte[] msg = new byte[readLength];
					System.arraycopy(buffer, 0, msg, 0, readLength);
					enterFrame( msg, false, false); 
					continue;
				} else {
					// 远端调用shutdownoutput
					enterFrame( new byte[0] , false, true); 
					break;
				}
			} catch (Exception e) {
				// close() clears started and closes the socket, which makes read throw; the loop
				// exits quietly.
				if(!started)//服务关闭
					break; 
				e.printStackTrace();
				if (client != null) {
					try {
						client.close();
						// Nulled so the check below ends the loop and the pool entry is recycled.
						client = null;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// This context carries a null socket and a "close_client" flag.
				enterFrame( new byte[0], true, false); 
				// The client is still set only when close() threw, and then reading resumes.
				if (client != null)
					continue;
				log.error("Connection error found! Start to recycle.");
				pool.remove(this.uuid);
			}
			// Reached only from the error path after recycling.
			break;
		} 
	}
	 
	private void enterFrame( byte[] msg, boolean close, boolean shutdownOutput) {
		IBaseContext context = null;
		// 1)创建context实例
		context = frame.createContext(); 
		// A null message records an error code in the context instead of data.
		if (msg == null) {
			AdaptorHelper.setError(context, "ESB-E-000042", "TCP long server read data failed!");     				
		} else {
			// 2)填充context值
			ContextDataHelper.injectOriginalData(context, msg);
			if (log.isDebugEnabled())
				log.debug("TCPThroughServer has received message:\n" + LogHelper.logData(null, context));

			context.setLocalizedValue("connector", this.connector);
			context.setLocalizedValue("socket", client);
			((ITransferableContext) context).setDelocalizedValue("req_index", String.valueOf(reqIndex), PropertyType.CONSTANT);
			((ITransferableContext) context).setDelocalizedValue("socket_key", this.uuid, PropertyType.CONSTANT);
			if(close)
			{
				((ITransferableContext) context).setDelocalizedValue("close_client", "true", PropertyType.CONSTANT); 
			}
			if(shutdownOutput)
			{
				((ITransferableContext) context).setDelocalizedValue("shutdownOutput", "true", PropertyType.CONSTANT); 
			}
			// Marks the context as an inbound request rather than a reply.
			context.setLocalizedValue("isReply", false);
		}
		// 3)进入供"协议-->适配器"邮箱队列
		frame.incomming(context, null, 1);
	}

	public void close()
	{
		this.started = false;
		if(this.client != null)
		{
			try {
				this.client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The pool entry is removed only when a socket was still held.
			pool.remove(uuid);
		}
	}
	
	public String getUUID()
	{ 
		return this.uuid;
	}
	
	public void sendMsg(IBaseContext context) throws IOException
	{
		// Writes the reply through the MessageProcess that was built with ordered sending enabled.
		process.sendMessage(context);
	}
}
