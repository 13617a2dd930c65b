/*
 * Runs a long-connection TCP server whose accepted sockets are each served by an
 * NIOLongServiceProvider on its own thread, and writes replies through the SocketChannel and
 * ByteBuffer stored in the context. start() launches TCPStartRunnable and waits up to five seconds
 * on lock for it to create the server socket, failing when none exists. The runnable then accepts
 * connections until stopped, closing those beyond the pool size. stop() closes every pooled
 * provider and the server socket.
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

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class NIOLongProviderProxy implements ConnectorProxy {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
    		LongProviderProxy.class);
	
	/**
	 * Used only to let start() wait until the accept thread has tried to open the server socket.
	 */
	private final Object lock = new Object();
	private IServerConnector connector = null;
	private TCPProtocolConfig config = null;
	private TCPStartRunnable startRunnable = null;
	private BlockingPool<NIOLongServiceProvider> providerPool = null;
	private ServerSocket server = null;
	private TCPDataHandler handler = null;
	
	private boolean isStarted = false;
    
	NIOLongProviderProxy(IServerConnector connector){
		this.connector = connector;
		config = (TCPProtocolConfig)connector.getConfig();
		handler = new TCPDataHandler(config);
	}

	/**
	 * Always null: this proxy only sends replies.
	 */
	public Object receive(IBaseContext context) throws IOException {
		return null;
	}

	/**
	 * Fails with ESB-E-000043 before start; the reply goes out on the socketChannel and byteBuffer
	 * placed in the context.
	 */
	public Object send(IBaseContext context) throws IOException {
		if(!isStarted()){
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
    		throw new IOException(msg);
		}

        SocketChannel sc = (SocketChannel) context.getLocalizedValue(
        		 "socketChannel");
		ByteBuffer buffer = (ByteBuffer) context.getLocalizedValue(
        		 "byteBuffer");
		
        Object obj = ContextDataHelper.drawOriginalObject(context);
        String encoding = config.getRespConfig().getEncoding();
        // With the TOBYTES action and transferEncoding "true", the UTF-8 body is re-encoded into
        // the configured response charset.
        if(config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES ){
        	String isTransfer=config.getAdvancedParam("transferEncoding");
			isTransfer = isTransfer==null ? "false" : isTransfer;
        	if(isTransfer.equalsIgnoreCase("true")){
        		obj = new String((byte[])obj, "utf-8").getBytes(encoding);
        	}
        }else {
            // For other actions, a byte[] body is decoded as UTF-8 into a String whenever the
            // response encoding is not utf-8.
            if(obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8")){
				obj = new String((byte[])obj, "utf-8");
            }
		}

        handler.writeAndKeepAlive(sc,buffer,obj);
		
        return null;
	}

	public synchronized void start() throws ConnectException {
		if(isStarted()){
			return;
		}
		new Thread(startRunnable = new TCPStartRunnable()).start();
		synchronized(lock) {
			try {
				// If the runnable notifies before this wait begins, the wait runs the full five
				// seconds; server is checked either way.
				lock.wait(5000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(server == null){
			this.stop();
			throw new ConnectException("ServerSocket is null, start failed");
		}
		isStarted = true;
	}

	public synchronized void stop() throws ConnectException {
		if(!isStarted()){
			return;
		}
		startRunnable.stop();
		isStarted = false;
	}
	
	private class TCPStartRunnable implements Runnable {
		private Thread thread = null;
		private boolean started = true;
		
		/**
		 * Clears the pool, closing each provider, then closes the server socket; the accept loop
		 * ends when it next sees started false.
		 */
		void stop(){
			started = false;
			if(providerPool != null){
				for ( Object obj : providerPool.clear()){
					((NIOLongServiceProvider)obj).close();
				}
			}
			thread = null;
			if(server != null){
				try {
					server.close();
				} catch (IOException e) {}
			}
		}
		
		public void run() {
			try {
				server = TCPSourceHandler.createServerSocket(config);
			} catch (IOException e) {
				e.printStackTrace();
				server = null;
			}
			if(log.isDebugEnabled()){
            	log.debug("Start TCP server on port " + config.getCommonConfig().getPort() + (server != null ? "sucessfully!" : "failed!"));
            }
	
			// Notifies start() whether or not the server socket was created, so start() can decide
			// success by checking server.
			synchronized(lock){
				lock.notify();
			}
			
			
			if (server == null) return;
			// The pool holds at most NThreads providers.
			int maxSize = config.getCommonConfig().getNThreads();
			providerPool = BlockingPool.open(maxSize);
			if(log.isDebugEnabled()){
            	log.debug("Initialize long server socket pool，maxsize = " + maxSize);
            } 
			
			while(started){

				try {
					Socket client = TCPSourceHandler.acceptSocket(server, config);

	                if (client != null) {
	                	// Connections beyond the pool size are closed at once rather than queued.
	                	if(providerPool.getSize() < maxSize){
	                		SocketChannel sc = client.getChannel();
	                		NIOLongServiceProvider provider = new NIOLongServiceProvider(sc, connector, providerPool);
	                		providerPool.put(provider);
	                		thread = new Thread(provider,"Thread-NIOLongServiceProvider");
	                		thread.start();
	                	} else {
	                		if(log.isWarnEnabled()){
	                			log.warn("Long server pool has rearch its max size, close the socket");
	                		}
	                		client.close();
	                	}
	                }else {
	                	log.error("Create socket failed!");
	                }
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		
	}

	public boolean isStarted() {
		return isStarted;
	}

}
