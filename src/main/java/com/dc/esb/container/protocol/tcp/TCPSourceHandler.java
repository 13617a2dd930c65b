/*
 * Builds and tunes TCP sockets for the container's TCP protocol: listening server sockets and
 * accepted connections, blocking client sockets, a non-blocking client channel whose connect is
 * bounded by a timeout, and a connect that retries. The config-driven methods pick the host, port
 * and timeouts from the common, request or response sections of TCPProtocolConfig, based on the
 * server-side flag and the mode number, then delegate to the int-based overloads. All methods are
 * static and share only the logger.
 */
package com.dc.esb.container.protocol.tcp;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;

public class TCPSourceHandler 
{
	private static final MyLog log = MyLogHelper.getFactory()
      .getLog(TCPSourceHandler.class);
	
	public static ServerSocket createServerSocket(TCPProtocolConfig config) 
	  throws IOException 
	{
	  TCPBaseConfig cfg = config.getCommonConfig();
	  // Only a config that is not server-side and is in mode 1 listens on the response section's
	  // port; every other combination uses the common section.
	  if ( !config.getServerSide() && config.getMode() == 1) {
	    cfg = config.getRespConfig();
	  }
	  int port = cfg.getPort();
	  return createServerSocket(port);
	}
	
	public static ServerSocket createServerSocket(int port) 
	  throws IOException 
	{
	  ServerSocket server = new ServerSocket();
	  InetSocketAddress address = new InetSocketAddress(port);
	  // The buffer size is set before bind so that it becomes the default inherited by sockets
	  // this server accepts.
	  server.setReceiveBufferSize(65536);	  
	  server.bind(address);
	  
	  return server;
	}

	public static Socket acceptSocket(ServerSocket server,TCPProtocolConfig config) 
	  throws IOException 
	{
	  Socket client = null;
	  client = server.accept();
	  
	  client.setTcpNoDelay(true);
	  // With SO_LINGER off, close returns at once instead of waiting for unsent data.
	  client.setSoLinger(false, 0);	  
	  return client;		
	}
	
	public static Socket acceptSocket(ServerSocket server,int port) 
	  throws IOException 
	{
	  Socket client = server.accept();		  
	  client.setKeepAlive(true);
	  client.setReceiveBufferSize(65536);
	  client.setReuseAddress(true);
	  client.setTcpNoDelay(true);
	  client.setSoLinger(false, 10);
	  return client;		
	}	

	public static Socket createClientSocket(String host, int port, 
	    int readTimeout , int connTimeout, SocketAddress localAddress) 
	  throws IOException 
	{
      Socket socket = null;
	  socket = new Socket();
	  
	  // Binding to localAddress before connecting fixes the local interface and port that the
	  // outgoing connection uses.
	  socket.bind(localAddress);
	  
      InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
      socket.setTcpNoDelay(true);
      socket.setReceiveBufferSize(65536);
      socket.setSendBufferSize(65536);
      socket.setSoLinger(false, 0);	  
      // A read timeout of 0 makes reads block without limit.
      socket.setSoTimeout(readTimeout);

      // A connect timeout of 0 likewise waits without limit.
      socket.connect(inetSocketAddress,connTimeout);
      
      if (log.isDebugEnabled()) {
        log.debug("Establish socket connection with remote server on " 
                  + host + ":" + port);
      }
      return socket;	
   	}
   	

   public static Socket createClientSocket(String host, int port,
          int readTimeout , int connTimeout) throws IOException {
      Socket socket = null;
	  socket = new Socket();
	  InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
	  socket.setTcpNoDelay(true);
	  socket.setReceiveBufferSize(65536);
	  socket.setSendBufferSize(65536);
	  socket.setSoLinger(false, 0);	  
	  socket.setSoTimeout(readTimeout);
	  
	  socket.connect(inetSocketAddress,connTimeout);
	  
	  if (log.isDebugEnabled()) {
		log.debug("Establish socket connection with remote server on " 
		          + host + ":" + port);
	  }
	  return socket;	
	}	
   
   public static Socket createClientSocket(TCPProtocolConfig config) throws IOException 
   {
	 String host = "";
	 int port = 0;
	 TCPBaseConfig bc = null;
	 // On the server side the response section describes the peer to dial, otherwise the request
	 // section does; only mode 1 takes its host and port from it.
	 if(config.getServerSide()) {
		 bc = config.getRespConfig();
	 } else {
		 bc = config.getReqConfig();
	 }
	 // Modes 0 and 2 dial the common host and port; any mode other than 0, 1 or 2 leaves the host
	 // empty and the port 0.
	 switch(config.getMode()) {
	   case 0:
	   case 2:
	 	host = config.getCommonConfig().getHost();
	 	port = config.getCommonConfig().getPort();
	 	break;	
	   case 1:
	 	host = bc.getHost();
	    port = bc.getPort();
		default:
		break;
	 }
	 
	 // For example, in mode 1 on the server side the read timeout comes from the request section
	 // and the connect timeout from bc, the response section; other modes read from the response
	 // section and connect with the request section's value.
	 int readTimeout = 0;
	 if(config.getMode() != 1) {
		 readTimeout = config.getRespConfig().getReadTimeout();
	 } else {
		 readTimeout = config.getServerSide() ? config.getReqConfig().getReadTimeout() : config.getRespConfig().getReadTimeout();
	 }
	 
	 int connTimeout = 0;
	 if(config.getMode() != 1) {
		 connTimeout = config.getReqConfig().getConnectTimeout();
	 } else {
		 connTimeout = bc.getConnectTimeout();
	 }
     return createClientSocket(host ,port, readTimeout,connTimeout);
   }
   
	public static SocketChannel createClientSocketChannel(TCPProtocolConfig config) throws IOException
	{
		SocketChannel sc = null;
		// Only the client side opens a channel; on the server side this method returns null.
		if(!config.getServerSide())
		{			
			sc = SocketChannel.open();
			// Non-blocking mode makes connect return immediately, so the timeout can be enforced
			// by waiting on lock.
			sc.configureBlocking(false);

			InetSocketAddress isa = new InetSocketAddress(config.getCommonConfig().getHost(), config.getCommonConfig().getPort());
	        sc.connect(isa);
	        sc.socket().setSoTimeout(config.getReqConfig().getReadTimeout());
	        
	        int connectTimeout = config.getReqConfig().getConnectTimeout();
	        // Polls the non-blocking connect and wakes the waiting thread once it completes or fails.
	        class HoldOn extends Thread
	        {
	        	SocketChannel sc = null;
	        	Object lock = null;
	        	private boolean stopped = false;
	        	
	        	HoldOn(SocketChannel sc,Object lock){
	        		this.lock = lock;
	        		this.sc = sc;
	        	}
	        	
	        	public void run() {	        		
	        		while(!stopped) {
	        			try {
							// finishConnect returns true once the connection is up and throws if
							// it failed; either way the waiter is notified so it need not sit out
							// the whole timeout.
							if(sc.finishConnect()) {
								synchronized(lock) {
									lock.notify();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							synchronized(lock) {
								lock.notify();
							}
						}
	        		}
	        	}
	        	
	        	public void abort() {
	        		stopped = true;
	        	}
	        }
	        
	        Object lock = new Object();
	        HoldOn ho = new HoldOn(sc,lock);
	        ho.start();
	        
	        synchronized(lock) {
	        	try {
					// Waits at most connectTimeout ms, and a value of 0 waits until notified; the
					// finally block stops the poller whether the wait was notified, timed out or
					// interrupted.
					lock.wait(connectTimeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}finally {
					ho.abort();
				}
	        }
	        
            try {
            	// The connect is checked again because the wait may have ended by timeout; a
            	// connect that is still pending becomes an IOException, and the channel is closed
            	// before rethrowing.
            	if(!sc.finishConnect()) {
            		throw new IOException("Connect with " + isa + " time out.......");
            	}
            } catch (IOException e) {
            	sc.close();
            	throw e;
            }
	        
	        if (log.isDebugEnabled()) {
	          log.debug("Establish socket channel connection with remote server on " 
	                    + isa);
	        }
		}		
		return sc;
	}

	public static Socket reconnect(final String host, final int port, final int connTimeout, final int readTimeout, 
		final int count, final int interval) throws IOException 
	{
		// The anonymous Callable is invoked at once, so every retry runs on the calling thread.
		return new Callable<Socket>() {
			public Socket call() throws IOException
			{
				Socket socket = null;
				int retryCount = count;
				// Each pass uses one attempt. For example, with count 3 the method tries up to
				// three times and sleeps interval ms after each failure, including the last; with
				// count 0 or less it makes no attempt.
				while (retryCount > 0) {
					if (log.isDebugEnabled())
						log.debug("Reconnect to remote server [" + host + ":" + port + "], retry count=" + retryCount);
					retryCount--;
					try {
						socket = TCPSourceHandler.createClientSocket(host, port, readTimeout, connTimeout);						
						break;
					} catch (IOException e) {
						try  {
							e.printStackTrace();
							Thread.currentThread().sleep(interval);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
					}
				}
				// The socket is still null only when every attempt failed.
				if (socket == null)
					throw new IOException("Reconnect with " + host + ":" + port + " failed!");
				return socket;
			}
		}.call();
	}
}
