/*
 * Runs a TCP accept loop on a background thread and keeps one ServerProvider per accepted socket
 * in a shared map keyed by that provider's UUID. Outbound replies find their connection by looking
 * up the context's "socket_key" value in that map. start launches the accept thread, waits up to
 * five seconds for it to report that it tried to create the server socket, and then marks the
 * proxy started. stop halts the loop, closes every pooled provider, clears the map and closes the
 * server socket, which unblocks the pending accept.
 */
package com.dc.esb.container.protocol.tcpthrough.server;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IServerConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ASynProviderProxy implements ConnectorProxy {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ASynProviderProxy.class);
	private IServerConnector connector; 
	private TCPProtocolConfig config;  
	private ServerSocket server; 
	/**
	 * Created by the accept thread only after the server socket exists, so it stays null if socket
	 * creation failed.
	 */
	private Map<String,  ServerProvider> pool; 
	private boolean isStarted = false;
	/**
	 * Handshake monitor between start() and the accept thread, which notifies it once the socket
	 * creation attempt has finished.
	 */
	private Object lock = new Object();
	public ASynProviderProxy( IServerConnector connector)
	{
		this.connector = connector;
		this.config = (TCPProtocolConfig)connector.getConfig();
	} 
	
	public boolean isStarted() {
		return this.isStarted;
	}
	
	/**
	 * 不接收数据,始终返回空
	 */
	public Object receive(IBaseContext context) throws IOException {
		return null;
	}
 
	/**
	 * 发送数据,用于外部调用者调用,实现数据通信.
	 * @param context:IBaseContext 
	 * @return None 返回为空
	 * @exception IOException 
	 */
	public Object send(IBaseContext context) throws IOException
	{ 
		if(!isStarted())
		{
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg); 
		}
		
		// The key is the UUID that ServerProvider stamped on the inbound request, so the reply
		// goes to the same connection.
		String uuid = context.getDelocalizedValue("socket_key");
		ServerProvider provider = pool.get(uuid);
		
		provider.sendMsg(context);
		
        // Any non-null "close_server" value only drops the map entry.
        if( context.getDelocalizedValue("close_server") != null)
        	pool.remove(uuid); 
        
		return null;
	}   
	
	public void start() throws ConnectException 
	{
		if(this.isStarted)
			return;
		new Thread(this.startRunnable = new TCPStartRunnable(), "Thread-TcpThrough-LongProviderProxy").start();
		
		synchronized(lock)
        {
        	try
        	{
        		// Returns on the accept thread's notify or after 5000 ms, whichever comes first.
        		lock.wait(5000);
        	}
        	catch(InterruptedException e)
        	{
        		e.printStackTrace();
        	}
        } 
		// Set even when the server socket could not be created.
		this.isStarted = true; 
	}
 
	public void stop() throws ConnectException 
	{
		if(!isStarted)
			return;
		this.startRunnable.stop();
		if(server != null)
			try {
				server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		isStarted = false;
	} 
	
	private TCPStartRunnable startRunnable;
	private class TCPStartRunnable implements Runnable{
		/**
		 * Read by the accept loop on each pass; stop() clears it.
		 */
		private boolean started = true;
		public void stop()
		{
			this.started = false; 
			if(pool!=null)
			{
				//关闭队列中所有socket信息并清理队列.
				for(Map.Entry<String, ServerProvider> provider : pool.entrySet())
				{
					provider.getValue().close();
				}
				pool.clear();
			}
		}  
		public void run() { 
			try {
				// On failure the error is logged, server stays null, and no accept loop runs.
				server = TCPSourceHandler.createServerSocket(config); 
			} catch (IOException e) {
				log.error("create serverSocket failed!", e);
			}
			
			synchronized(lock)
	        {
	        	// Wakes start() whether creation succeeded or not.
	        	lock.notify();
	        }
			if (server != null) {
				// nThreads caps the number of live connections.
				int maxSize = config.getCommonConfig().getNThreads();
				pool = new ConcurrentHashMap<String , ServerProvider>();
				while (true) {
					if(!started)
						break;
					Socket client = null;
					try {
						client = TCPSourceHandler.acceptSocket(server, config);
						// With maxSize 5 and five entries pooled, a sixth client is closed at
						// once.
						if(pool.size() < maxSize)
						{
							// The provider gets the map so it can remove itself when its
							// connection ends.
							ServerProvider provider = new ServerProvider(client, connector,  pool);
							pool.put(provider.getUUID(),provider);
							new Thread(provider, "Thread-TcpThrough-LongProviderProxy").start();
						}
						else
						{
							if(log.isWarnEnabled())
								log.warn( "Long server pool has rearch its max size, close the socket");
							client.close(); // 直接忽略连接
						}
					} catch (IOException e) {
						// After stop() the closed server socket makes accept throw, and that
						// exception is swallowed silently.
						if(started)
							e.printStackTrace();
					}
				}
			}
		}

	} 
}
