/*
 * Synchronous long-connection TCP client: start opens nThreads sockets to the configured server
 * and keeps them in a queue. send borrows a socket within the connect timeout, replaces it if it
 * is no longer usable, then writes the request and reads the response on that same socket before
 * converting the reply bytes. _doPost does the write and read, retries once through a reconnect on
 * a socket failure, and puts the socket back in the queue. receive does nothing because replies
 * are read inside send.
 */
package com.dc.esb.container.protocol.tcp.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IClientConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.ObjectHelper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class SynLongConsumerProxy implements ConnectorProxy
{
	private static final MyLog log = MyLogHelper.getFactory().getLog(SynLongConsumerProxy.class);
	private TCPDataHandler handler = null;
	private TCPProtocolConfig config = null;
	/**
	 * Idle connected sockets; a socket is out of the queue only while a send is using it.
	 */
	private BlockingQueue<Socket> socketPool = null;
	private boolean isStarted = false;
	
	public SynLongConsumerProxy(IClientConnector connector)
	{
		config = (TCPProtocolConfig) connector.getConfig();
		handler = new TCPDataHandler(config);
	}
	
	public synchronized void start() throws ConnectException 
	{
		if (isStarted()) {
			return;
		}
		
		try {
			int size = config.getCommonConfig().getNThreads();
			socketPool = new LinkedBlockingQueue<Socket>();
			for (int i = 0; i < size; i++) {
				Socket client = TCPSourceHandler.createClientSocket(config);
				if (client == null) {
					throw new IOException("Create client socket failed! Remote server is [" + 
							config.getCommonConfig().getHost() + ":" + config.getCommonConfig().getPort() + "]");
				}else {
					// Keeps the queue at no more than nThreads sockets.
					if (socketPool.size() < size) {
						socketPool.put(client);
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Start the socket connection with remote server [" + 
						config.getCommonConfig().getHost() + ":" + config.getCommonConfig().getPort() + "] successfully!");		
				log.debug("PoolSize = " + size);
			}
			
		}catch (IOException e) {
			try {
				stop();
			} catch (ConnectException e1) {
				e1.printStackTrace();
			}
			throw new ConnectException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		isStarted = true;
	}
	
	public synchronized void stop() throws ConnectException 
	{
		Socket s = null;
		if (socketPool != null) {
			// Drains the queue, closing each socket; sockets borrowed by a running send are not in
			// it and are not closed here.
			while (socketPool.size() > 0) {
				try {
					s = socketPool.take();
					s.close();
				}catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		isStarted = false;
	}
	
	public Object receive(IBaseContext context) throws IOException 
	{
		//do nothing 
		return null;
	}
	
	public Object send(IBaseContext context) throws IOException 
	{
		if (!isStarted()) {
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		
		Socket client = null;
		try {
			// Waits up to the connect timeout in milliseconds, e.g. 3000 waits at most three
			// seconds; null means every socket stayed busy or the wait was interrupted.
			client = socketPool.poll(config.getReqConfig().getConnectTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (client == null) {
			String msg = "No available socket in pool!  TCP send failed!";
			if(log.isErrorEnabled()){
				log.error(msg);
			}
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}
		// A closed, unconnected or unbound socket is closed and replaced by a new connection
		// before use.
		if (!client.isConnected() || client.isClosed() || !client.isBound()) {
			if(log.isWarnEnabled()){
				log.warn("isClosed = " + client.isClosed());
				log.warn("isConnected = " + client.isConnected());	
				log.warn("isBound = " + client.isBound());
				log.warn(client + " is not usable! Create a new socket connection.");
			}
			if (!client.isClosed()) {
				try {
					client.close();
				}catch (IOException e1) {
					//do nothing
				}
			}
			Socket broken = client;
			try {
				client = TCPSourceHandler.createClientSocket(config);
			} catch (IOException e) {
				// If the replacement cannot be created, the broken socket goes back in the queue
				// so the pool keeps its size, and the error propagates.
				socketPool.offer(broken);
				throw e;
			}
		}
		// isFirstTime true makes _doPost return the socket to the queue when it finishes.
		byte[] bytes = _doPost(ContextDataHelper.drawOriginalObject(context), client, true);
		Object obj = bytes;
		if (bytes != null) {
			String encoding = config.getRespConfig().getEncoding();
			// A null or blank response encoding falls back to UTF-8.
			encoding = (encoding != null && encoding.trim().length() > 0) ? encoding : "utf-8";
			((ITransferableContext)context).setDelocalizedValue("message_encoding", encoding, PropertyType.RGLOBALVAR);
			// Serialize action deserializes only bytes that look serialized; string action decodes
			// with the response encoding; bytes action re-encodes to UTF-8 only when
			// transferEncoding is "true", e.g. GBK reply bytes become UTF-8 bytes; otherwise the
			// raw array is returned.
			if(config.getRespConfig().getAction()==TCPConstants.DEFAULT_ACTION_TOSERIALIZE){
				if(ObjectHelper.isSerializableByte(bytes)){
					obj = ObjectHelper.byteArrayToObject(bytes);
				}
			}else if(config.getRespConfig().getAction()==TCPConstants.DEFAULT_ACTION_TOSTRING){
				obj = new String(bytes, encoding);
			}else if(config.getRespConfig().getAction()==TCPConstants.DEFAULT_ACTION_TOBYTES){
				String transfer = config.getAdvancedParam("transferEncoding");
				// A missing transferEncoding parameter counts as "false".
				transfer = transfer==null?"false":transfer;
				if(transfer.equalsIgnoreCase("true")){
					obj = new String(bytes, encoding).getBytes("utf-8");
				}
				if(log.isDebugEnabled()){
					log.debug("对响应报文进行编码转换,目标编码:"+config.getRespConfig().getEncoding());
					log.debug("转换编码后的报文:"+obj);
				}
			}
			
			if(log.isDebugEnabled()) {
				encoding = (encoding != null && encoding.trim().length() > 0) ? encoding : "utf-8";
				log.debug("TCPClient has received response message:\n" + new String(bytes, encoding));
			}
		}
		return obj;
	}
	
	private byte[] _doPost(Object obj, Socket client, boolean isFirstTime) throws IOException
	{
		byte[] bytes = null;
		try {			
			String encoding = config.getReqConfig().getEncoding();
			Object data = obj;
			// For the bytes action with transferEncoding "true", UTF-8 request bytes are
			// re-encoded into the request encoding; for other actions a byte array is decoded as
			// UTF-8 into a String when the request encoding is not UTF-8, and the handler writes
			// that.
			if(config.getReqConfig().getAction()==TCPConstants.DEFAULT_ACTION_TOBYTES){
				String isTransfer = config.getAdvancedParam("transferEncoding");
				isTransfer = isTransfer==null?"false":isTransfer;
				if(isTransfer.equalsIgnoreCase("true")){
					data = new String((byte[])data,"utf-8").getBytes(encoding);
				}
			}else{
				if(data instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")){
					data = new String((byte[])data,"utf-8");
				}
			}
			handler.writeAndKeepAlive(client, data);
			bytes = handler.read(client);
			// A null read is treated as a broken socket so it takes the reconnect path below.
			if (bytes == null) {
				throw new SocketException("socket is broken");
			}
		} catch (SocketException e) {
			// Only the first failure reconnects; the retry runs with isFirstTime false, so a
			// second socket failure propagates.
			if (isFirstTime) {
				Socket newclient = null;
				TCPBaseConfig commCfg = config.getCommonConfig();
				try {
					newclient = TCPSourceHandler.reconnect(commCfg.getHost(), commCfg.getPort(), config.getReqConfig().getConnectTimeout(),config.getRespConfig().getReadTimeout(), 3, 1000);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// The new socket replaces the old one in the local variable, so the outer finally
				// puts the new socket in the queue, not the closed one.
				if (newclient != null) {
					//close old socket
					client.close();
					client = newclient;
					return _doPost(obj, client, false);
				} else {
					// With no new connection the closed socket still goes back to the queue; send
					// notices isClosed and replaces it on its next use.
					client.close();
					throw e;
				}
			} else {
				throw e;
			}

		} catch (IOException e) {
			// Other I/O errors close the socket; it is still queued by the finally block and
			// replaced on a later send.
			client.close();
			throw e;
		} finally {
			// Only the outermost call returns the socket, so each borrowed socket goes back to the
			// queue exactly once.
			if (isFirstTime && client != null) {
				try {
					socketPool.put(client);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return bytes;
	}
	
	public boolean isStarted() {
		return isStarted;
	}
}
