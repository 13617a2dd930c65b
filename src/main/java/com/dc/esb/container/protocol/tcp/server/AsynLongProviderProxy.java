/*
 * Connects an upper-layer server connector to TCP over long-lived connections, and what it does
 * depends on the config's IO direction. With direction 1, start() launches a listener thread that
 * opens a server socket on the request port, accepts clients and runs each one as a
 * LongServiceProvider thread, up to the request thread count. With direction 2, start() fills a
 * fixed-size pool of client sockets to the response host and port and starts a detector over that
 * pool; send() borrows one of these sockets, writes the re-encoded payload and puts the socket
 * back. If the first connect is refused, a Detect thread rebuilds the whole pool every 3000 ms for
 * as long as the proxy stays started. start() and stop() are synchronized and share isStarted,
 * server and both pools with the background threads.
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
import com.dc.esb.container.protocol.tcp.PoolableSocketOutputDetector;
import com.dc.esb.container.protocol.tcp.TCPBaseConfig;
import com.dc.esb.container.protocol.tcp.TCPConstants;
import com.dc.esb.container.protocol.tcp.TCPDataHandler;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPSourceHandler;
import com.dc.esb.container.util.common.BlockingPool;
import com.dc.esb.container.util.common.ObjectHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AsynLongProviderProxy implements ConnectorProxy
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(AsynLongProviderProxy.class);
    /**
     * start() waits on this monitor for up to 5000 ms, until the listener thread has tried to
     * create the server socket and calls notify.
     */
    private final Object lock = new Object();  //同步锁
    private IServerConnector connector = null; //上层的连接器
    private TCPProtocolConfig config = null;
    /**
     * Set only in direction-1 mode; stop() uses it to end the accept loop and close the providers.
     */
    private TCPStartRunnable startRunnable = null; //开启监听
    private BlockingPool<LongServiceProvider> providerPool = null; //当以服务方式启动的时候，需要开启的socket的池子
    /**
     * Built in start() for direction 2, or rebuilt by Detect after a refused connection; send()
     * borrows from it and _post returns sockets to it.
     */
    private BlockingPool<Socket> socketPool = null; //给外系统的socket的池子
    /**
     * Written by the listener thread and read by start() after the wait; null there means creation
     * failed or did not finish within 5 s.
     */
    private ServerSocket server = null;
    private TCPDataHandler handler = null;
    private boolean isStarted = false;
    /**
     * Built over the outgoing pool, with two fixed 3000 values and both timeouts; stop() aborts
     * it.
     */
    private PoolableSocketOutputDetector detector = null; //检测类
        
    AsynLongProviderProxy (IServerConnector connector)
    {
        // The connector's config is cast to TCPProtocolConfig, so any other config type fails here
        // with ClassCastException; the handler shares the same config object.
        this.connector = connector;
        this.config = (TCPProtocolConfig) connector.getConfig();
        this.handler = new TCPDataHandler(this.config);
    }
    @Override
    public Object receive(IBaseContext ctx) throws IOException
    {
        // Receiving is not supported by this connector
        return null;
    }
    @Override
    public Object send(IBaseContext ctx) throws IOException
    {
        // Fails fast and sets error code ESB-E-000043 on the context when start() has not run or
        // stop() has.
        if (!this.isStarted())
        {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(ctx, "ESB-E-000043", msg);
            throw new IOException(msg);
        }
        
        // A null payload aborts the send without setting an error code on the context.
        Object obj = ContextDataHelper.drawOriginalObject(ctx);
        if (obj == null)
        {
            throw new IOException("The message to be send is null, send data failed!");
        }
        
        // Perform encoding change
        String encoding = this.config.getRespConfig().getEncoding();
        
        // In to-bytes mode the payload is treated as a byte[] of UTF-8 text. It is re-encoded into
        // the response encoding only when the advanced param transferEncoding is "true"
        // (case-insensitive); for example, the three UTF-8 bytes of "中" become two bytes when the
        // encoding is GBK.
        if (this.config.getRespConfig().getAction() == TCPConstants.DEFAULT_ACTION_TOBYTES)
        {
        	String isTransfer = this.config.getAdvancedParam("transferEncoding");
        	// A missing parameter counts as "false", so by default no re-encoding happens.
        	isTransfer = isTransfer == null? "false" : isTransfer;
    		if (isTransfer.equalsIgnoreCase("true"))
    		{
    			 try {
 					obj = new String((byte[])obj, "utf-8").getBytes(encoding);
 				} catch (UnsupportedEncodingException e1) {
 					// An unknown encoding name is only printed; obj keeps its previous value and
 					// the send goes on.
 					e1.printStackTrace();
 				}
    		}
           
        }
        else if (obj instanceof byte[] && !encoding.equalsIgnoreCase("utf-8"))
        {
        	// In any other action, a byte[] is decoded as UTF-8 into a String unless the response
        	// encoding is already UTF-8, so the handler receives a String rather than the raw
        	// bytes.
        	try {
				obj = new String((byte[])obj, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
        }
        
         // Borrows one socket; if the pool gives null, error code ESB-E-000042 is set and the send
         // aborts.
         Socket client = this.socketPool.get();
        if (client == null)
        {
            String msg = "No available socket in pool, TCP send failed!";
            AdaptorHelper.setError(ctx, "ESB-E-000042", msg);
            throw new IOException(msg);
        }
          // Convert the message to bytes for logging
			byte[] msg= null;
			// msg is used only for the debug log: a byte[] as is, a String in the request
			// encoding, anything else through ObjectHelper; the log line then decodes it as UTF-8.
			if (obj instanceof byte[]) 
			{
				msg = (byte[]) obj;
			}else
			if (obj instanceof String) {
				msg = ((String)obj).getBytes(
						config.getReqConfig().getEncoding());
			}else {
				msg =ObjectHelper.objectToByteArray(obj);
			}
		
			// Passing true makes _post put the socket back into the pool whether the write
			// succeeded or threw.
			this._post(client, obj, true);
			if (log.isDebugEnabled())
			{
				log.debug("Asynchronous TCP server connector send message successfully"); 
				log.debug("[" + new String(msg, "UTF-8") + "]");
			}
        return null;
    }
  

	/**
	 * Writes obj and keeps the connection open. On a SocketException the socket is closed and the
	 * exception rethrown. When isFirstTime is true the socket is returned to the pool even if it was just
	 * closed; the detector watches the pool.
	 */
	private Socket _post(Socket socket, Object obj, boolean isFirstTime)
			throws IOException {
		try {
			this.handler.writeAndKeepAlive(socket, obj);
		} catch (SocketException e) {
			if (log.isErrorEnabled())
				log.error("SocketException is found when sending data", e);
			// The socket is closed only if it is still open, and an error from close is swallowed,
			// so the caller receives the original SocketException.
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException ce) {
				}
			}
			throw e;
		} finally {
			// Put the socket to pool again, if it is the first time used
			if (isFirstTime)
			{
				this.socketPool.put(socket);
				if (log.isDebugEnabled())
					log.debug("Pool starts to recycle socket " + socket
							+ ", pool size is " + this.socketPool.getSize());
			}
		}
		return socket;
	}
    
    @Override
    public synchronized void start() throws ConnectException
    {
        // A repeated start() does nothing while the proxy is started.
        if (this.isStarted())
            return;
        
        if (log.isInfoEnabled())
            log.info("Starting TCP server connector in aysnchronous mode....");
        
        TCPBaseConfig resp = this.config.getRespConfig();
        //启动TCP连接
        this.isStarted = true;
        int threadCount = 0;
        try
        {
	        // Direction 1 listens for incoming clients and direction 2 opens outgoing sockets; any
	        // other value marks the proxy started but opens nothing.
	        if (this.config.getIODirection() == 1)
	        {
	        	//为自己创建一个线程 开启监听	
	        	new Thread(this.startRunnable = new TCPStartRunnable(), "Thread-AsynLongProviderProxy").start();
	            //Wait for server to complete its initialization
	            synchronized (lock)
	            {
	                try
	                {
	                    // If notify came before this wait began, the wait runs the full 5000 ms,
	                    // but server is already set by then, so start still succeeds.
	                    lock.wait(5000);
	                }
	                catch (InterruptedException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	            //Throw exception if server socket is not created
	            if (this.server == null)
	            {
	                // The server is checked after the wait. stop() clears whatever was built and
	                // leaves isStarted false before the failure is thrown.
	                this.stop();
	                throw new ConnectException("ServerSocket is null, start failed");
	            }
	        }
	      //对于asynchronous的流程， 如果是 out 则需要产生一个客户端的socket
            if (this.config.getIODirection() == 2)
            {
            	// The pool size equals the response thread count; for example, 4 threads gives 4
            	// sockets to host/port, all created up front here.
            	threadCount = resp.getNThreads();
                //Open socket pool        	
            	//产生一个固定大小的socket池
            	this.socketPool = BlockingPool.open(threadCount);
            	 //产生一个客户端的socket
        		for (int i = 0; i < threadCount; i++)
                {
                    // A refused connection here goes to the java.net.ConnectException handler
                    // below. start() then returns normally with isStarted still true, and a Detect
                    // thread closes the sockets already in the pool and retries.
                    Socket clientSocket =
                            TCPSourceHandler.createClientSocket(resp.getHost(), resp.getPort(),
                                    resp.getReadTimeout(), resp.getConnectTimeout());
                    this.socketPool.put(clientSocket);
                }
        		
                if (log.isDebugEnabled())
                    log.debug("Established long socket connection with remote server ["
                            + resp.getHost() + "/" + resp.getPort() + "], socket pool size is ["+
                             threadCount+"]");
                this.detector = new PoolableSocketOutputDetector(this.socketPool,
                		resp.getHost(), resp.getPort(), 3000, 3000,
                		resp.getConnectTimeout(), resp.getReadTimeout());
                DateFormat df = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss SSS");
				Date date = new Date();
				date.setTime(System.currentTimeMillis());
                // The thread name is made of host, port and the formatted start time.
                this.detector.setName("Detection-" + resp.getHost() + "-" + resp.getPort()+ "-" +df.format(date));
                this.detector.start(); // 开启监测
                if (log.isDebugEnabled())
                    log.debug("Start detection thread!"); 
            }
        }
        catch (java.net.ConnectException e)
        {
        	//创建一个子线程去reconnect
        	new Thread(new  Detect(threadCount,resp)).start();
        }
        catch (Exception e)
        {
        	// Any other failure is printed, stop() is called, and the failure is rethrown as
        	// ConnectException; isStarted is forced false even when stop() itself throws.
        	e.printStackTrace();
            try
            {
                this.stop();
            }
            catch (Throwable e2)
            {
                this.isStarted = false;
                throw new ConnectException("Start TCP asynchronous server connector failed!", e);
            }
            this.isStarted = false;
            throw new ConnectException("Start TCP asynchronous server connector failed!", e);
        }
    }
    @Override
    public synchronized void stop() throws ConnectException
    {
        // Calling stop() when not started does nothing.
        if (!this.isStarted())
            return;
        
        if (log.isInfoEnabled())
            log.info("Stopping TCP server connector in aysnchronous mode....");
        
        // Ends the accept loop and closes all providers before the server socket is closed.
        if (this.startRunnable != null)
            this.startRunnable.stop();
        
        if (this.server != null)
        {
            try
            {
                // Once the server is closed, any exception the listener loop gets is not printed,
                // because started is already false.
                this.server.close();
            }
            catch (IOException e)
            {
                
            }
        }
        
        if (this.socketPool != null)
        {
            if (log.isInfoEnabled())
                log.info("Clear socket pool, size = " + this.socketPool.getSize());
            
            //Clear socket pool, which means closing the pool
            for (Object socket : this.socketPool.clear())
            {
                // Each socket returned by clear() is closed, and close errors are ignored.
                try 
                {
                    ((Socket) socket).close();
                }catch (IOException e) {
                    
                }
            }
        }
        
        if (this.detector != null)
        	this.detector.abort();
        
        // Cleared last, so a Detect thread sees the flag drop only after the pool and detector
        // have been torn down.
        this.isStarted = false;
    }
    @Override
    public boolean isStarted()
    {
        return this.isStarted;
    }
    /**
     * Receiving thread on server side. It starts to wait service clients' request. Once some
     * service request comes, it creates and starts a destribute thread to deal with the request
     *
     */
    private class TCPStartRunnable implements Runnable
    {
        /**
         * Loop flag for the accept loop; stop() clears it.
         */
        private boolean started = true;
        /**
         * Stop all the related thread
         */
        void stop()
        {
            this.started = false;
            // run() assigns providerPool only after the server socket is created, so it can still
            // be null here.
            if (providerPool != null)
            {
                if (log.isInfoEnabled())
                    log.info("Clear provider pool, size = " + providerPool.getSize());
                
                for (Object provider : providerPool.clear())
                {
                    ((LongServiceProvider) provider).close();
                }
            }
        }
        @Override
        public void run()
        {
            // All provider threads of this listener share one thread group.
            ThreadGroup tg = new ThreadGroup("ThreadGroup-AsynLongProviderProxy");
            int port = config.getReqConfig().getPort();
            
            try
            {
                // On failure server is left null; start() checks for that after its wait.
                server = TCPSourceHandler.createServerSocket(port);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                server = null;
            }
            
            if (log.isDebugEnabled())
                log.debug("Start TCP server on port " + port + 
                        (server != null ? " sucessfully!" : " failed!"));
            
            //Notify starter thread that server socket creation is complete
            synchronized (lock)
            {
                // Notifies on both success and failure, so start() is not left waiting the full
                // 5000 ms.
                lock.notify();
            }
            
            if (server != null)
            {
                // The request thread count caps how many providers can be in the pool at once.
                int maxSize = config.getReqConfig().getNThreads();
                providerPool = BlockingPool.open(maxSize);
                
                String location = ESBConfig.getConfig().getNodeType() == 2?
                        "out" : "in";
                if (log.isDebugEnabled())
                    log.debug("Initialize long server socket pool and executors，maxsize = " + maxSize);
                
                while (this.started)
                {
                    try
                    {
                        Socket client =  TCPSourceHandler.acceptSocket(server, config);
                        
                        // A null socket is logged, and accepting continues.
                        if (client == null)
                        {
                            log.error("Create socket failed!");
                            continue;
                        }
                        // For example, with maxSize 2 and two providers in the pool, a third
                        // client is closed at once instead of being served.
                        if (providerPool.getSize() < maxSize)
                        {
                            
                            LongServiceProvider provider = new LongServiceProvider(
                                    client, connector, providerPool);
                            providerPool.put(provider);
                            
                            // The thread name uses the pool size after the put, so the first
                            // provider's thread ends in "-1".
                            new Thread(tg, provider, "Thread-AsynLongProviderProxy-" 
                                    + providerPool.getSize()).start();
                        }
                        else
                        {
                            if (log.isWarnEnabled())
                                log.warn("Long server pool rearches its max size"
                                        + ", close the socket");
                            client.close();
                        }
                    }
                    catch (Exception e)
                    {
                        //Just print exception stack trace when the service is currently started
                        if (this.started)
                            e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Runs only after start() hit a refused connection in direction-2 mode; it rebuilds the whole
     * outgoing pool and detector, retrying until it succeeds or the proxy is stopped.
     */
    private class Detect implements Runnable
    {
    	private int threadCount;
    	private TCPBaseConfig resp;
    	
    	public Detect(int threadCount,TCPBaseConfig resp){
    		this.threadCount = threadCount;
    		this.resp = resp;
    	}
		@Override
		public void run() {
			// First closes any still-open sockets left from the failed attempt in start().
			if (socketPool != null){
    	        for (Object obj : socketPool.clear())
    	        {
    	        	Socket s = (Socket)obj;
    	        	if(!s.isClosed()){
    	        		try {
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
    	        	}		
    	        }	 
    		}
    		
    		// Reads the outer isStarted on every pass, so stop() ends the retries at the next
    		// check after the current sleep.
    		while(AsynLongProviderProxy.this.isStarted){
    			try{
    			    // Each attempt opens a fresh pool of threadCount sockets, and a failure on any
    			    // one connect throws away the whole attempt.
    			    socketPool = BlockingPool.open(threadCount);
	    			for (int i = 0; i < threadCount; i++)
	                {
	                    Socket clientSocket =
	                            TCPSourceHandler.createClientSocket(resp.getHost(), resp.getPort(),
	                                    resp.getReadTimeout(), resp.getConnectTimeout());
	                    socketPool.put(clientSocket);
	                }
	    			
	                if (log.isDebugEnabled())
	                    log.debug("Established long socket connection with remote server ["
	                            + resp.getHost() + "/" + resp.getPort() + "], socket pool size is ["+
	                             threadCount+"]");
	                // Same detector setup as in start(); the break below ends the retries after
	                // the first full success.
	                detector = new PoolableSocketOutputDetector(socketPool,
	                		resp.getHost(), resp.getPort(), 3000, 3000,
	                		resp.getConnectTimeout(), resp.getReadTimeout());
	                DateFormat df = new SimpleDateFormat("yyyy-MM-DD HH:mm:ss SSS");
					Date date = new Date();
					date.setTime(System.currentTimeMillis());
	                detector.setName("Detection-" + resp.getHost() + "-" + resp.getPort()+ "-" +df.format(date));
	                detector.start(); // 开启监测
	                if (log.isDebugEnabled())
	                    log.debug("Start detection thread!");
	                break;
    			} catch (Exception ex){
    				// The partly filled pool from the failed attempt is closed before sleeping.
    				if (socketPool != null)
    				{
    	    	        for (Object obj : socketPool.clear())
    	    	        {
    	    	        	Socket s = (Socket)obj;
    	    	        	if(!s.isClosed()){
    	    	        		try {
    								s.close();
    							} catch (IOException e) {
    								e.printStackTrace();
    							}
    	    	        	}		
    	    	        }	 
    				}

					if (log.isErrorEnabled())
					{
						log.error(ex.getMessage(), ex);
						log.error("reconnect failed," + "sleep for "+ 3000+" ms, ip is:"+resp.getHost()+", port is:"+resp.getPort());
					}
					try {
						// Waits a fixed 3000 ms between attempts; an interrupt is only logged, and
						// the next attempt starts at once.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (log.isErrorEnabled())
							log.error(e.getMessage(), e);
					}
    			}
    		}
		}
    	
    }
}
