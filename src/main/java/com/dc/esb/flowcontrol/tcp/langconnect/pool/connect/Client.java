/*
 * Keeps one TCP connection to a flow control server and rebuilds it when it fails. start connects,
 * launches an AsynReciver that feeds replies into msgQueue, sends the INVOKE_INIT_SERVER
 * handshake, starts a heartbeat thread and only then registers the client with ConnectorManager.
 * sendMessage writes a request and waits on msgQueue for the reader's reply. handleException, the
 * heartbeat and the reader share one rule: only the socket still held in the client field is
 * replaced. stop clears startKeep, which ends the connect, reconnect and heartbeat loops.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.ClientConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.ConnectorManager;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.util.MessageUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 流控pool的Client实现
 * 负责连接维护，关闭,异常重连
 */
public class Client implements SendService {
    
	private static MyLog log = MyLogHelper.getFactory().getLog(Client.class);
	
    protected String ip;
    protected int port;
    protected int flowWaitTime;
    protected  InputStream is;
    protected OutputStream os;
    protected Socket client = null;
    protected SocketAddress address = null;
    /**
     * Reader of the current socket; receive replaces it on every connect, so after a reconnect it
     * refers to the new reader.
     */
    protected AsynReciver t;    
    protected boolean isAsyn;
    private   int  currentType = ConnectorManager.getMAIN();
    /**
     * Gate for the connect loop in start, the heartbeat thread and the reconnect loop in
     * handleException; stop sets it false and nothing here sets it back.
     */
    protected AtomicBoolean startKeep = new AtomicBoolean(true);
    protected String clientLocation = null; 
    /**
     * Computed once when the class loads, so every client in the process sends the same TimeStamp
     * in its handshake.
     */
    private static  final String _TSTAMP = System.currentTimeMillis()+"";
    public static Object lock = new Object();
    /**
     * Written by the reader thread with command results and drained by sendMessage; it carries one
     * reply per request, so stale entries are cleared before each send.
     */
    protected BlockingQueue<Object> msgQueue = new LinkedBlockingQueue<Object>();
    
    
    public Client(String ip, int port,int flowWaitTime,boolean isAsyn) {
        if (log.isInfoEnabled())
        {
            log.info("client:ip:" + ip + ",port:" + port + ",is created");
        }
        this.ip = ip;
        this.port = port;
        this.flowWaitTime = flowWaitTime;
        this.isAsyn = isAsyn;
        // May be null; init then falls back to reading the property file.
        clientLocation = ESBConfig.getConfig().getProperty("cluster.identify");
    }

    public void start() {
    	while ( startKeep.get()){
	    	try {    			
	            client = new Socket(ip, port);
	            // A read that blocks for 61 seconds throws in the reader, which then reconnects;
	            // this is just over the heartbeat's 60-second interval.
	            client.setSoTimeout(61 * 1000);
	            initStream(client);
		        // The reader must run before init, because the handshake reply reaches sendMessage
		        // only through msgQueue; without it init would time out and throw.
		        receive();
		        boolean bInit = init(client, address,"1",clientLocation);
		        if(bInit){
		        	// Writes a heartbeat every 60 seconds; the socket is read before writing, so a
		        	// failed write reconnects only if that socket is still current. An interrupt
		        	// during the sleep just starts the next pass.
		        	new Thread("esb-flow-client-detect") {
		    			@Override
		    			public void run() {
		    				while(startKeep.get()){
		    					Socket current = client;
		    					try {
									MessageUtil.sendMessage(os);
									Thread.sleep(60000L);
								} catch (InterruptedException e) {
									continue;
								} catch (Exception e) {
									if(log.isWarnEnabled()){
										log.warn("esb探测流控脉冲出现异常，重新创建连接");
									}
									if(startKeep.get()){
										handleException(current);
									}
								}
		    				}
		    			}
		    		}.start();
		        	ConnectorManager.addClient(this);//初始化成功后再加入队列
		        }
		        // init returns true or throws, so the loop ends here only after a handshake reply
		        // was received.
		        break;
			} catch (Exception e) {
				if ( log.isErrorEnabled() ) { 
					log.error(e.getMessage(),e);
					log.error("[" + Thread.currentThread() +"] Current poolsize is:" + ConnectorManager.getPoolSize(currentType) 
							+ "," + "currenttype is " + " " + currentType);
				}
				// The reader of the closed socket then finds that socket no longer current, so
				// it does not reconnect it.
				synchronized (this) {
					if (t != null) {
						t.close();
					}
					closeSocket();
					client = null;
				}
				try {
					Thread.sleep(ClientConfig.getSleepTime());
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					if ( log.isErrorEnabled() ) { 
						log.error(e1.getMessage(),e1);
					}
				}
			}    	
    	}
    }
    
    /**
     * Writes without clearing or reading msgQueue, so any reply the reader produces stays there
     * until the next sendMessage clears it.
     */
    public void asynSendMessage(Object ... objects) throws IOException{    	
    	MessageUtil.sendMessage(os, objects);    	
    }
    
    public Object sendMessage(Object ... objects) throws Exception{
     	Object obj = null;
     	// Captured before writing, so if another thread reconnects meanwhile,
     	// handleException(current) does nothing.
     	Socket current = client;
    	try {
    		// Clearing first drops late replies to earlier requests that timed out, which would
    		// otherwise be returned for this one.
    		getMsgQueue().clear();
    		MessageUtil.sendMessage(os, objects);
			if ( log.isDebugEnabled() ){ log.debug("send time:" + System.currentTimeMillis());}
			// Waits up to ClientConfig.getSleepTime() milliseconds; null means no reply in time,
			// and the caller gets null without any reconnect.
			obj = getMsgQueue().poll(ClientConfig.getSleepTime(), TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			if ( e instanceof EOFException ){
				if ( log.isErrorEnabled() ) {
					log.error("lose connection with flow server");
					log.error(e.getMessage(), e);
				}
			}else{
				e.printStackTrace();
				if ( log.isErrorEnabled() ) {  log.error(e.getMessage(),e);}
			}
			if ( log.isDebugEnabled() ) {
				ThreadPoolExecutor tempThreadPool = (ThreadPoolExecutor)ConnectorManager.getEs();
				log.debug("当前活动的Executors size:" + tempThreadPool.getActiveCount());
			}
			// Any write or wait failure reconnects the captured socket, and the method still
			// returns null.
			handleException(current);
			
		}
    	return obj;
    }
    /**
     * 重连
     * Only the current socket is replaced: a caller whose failed socket another thread has
     * already replaced, or start has dropped, returns at once.
     */
    public synchronized void handleException(Socket failed){	
    	if (failed != client) {
    		return;
    	}
    	// Retries every ClientConfig.getSleepTime() milliseconds until a socket opens or stop
    	// clears startKeep; the lock is held throughout, so concurrent failure reports wait and
    	// then find their socket already replaced.
    	while( startKeep.get()){
    		try{
    			// Closing the old streams makes the old reader's blocked read fail; its report
    			// then names a socket that is no longer current.
    			closeSocket();
    		    client = new Socket(ip, port);
    		    client.setSoTimeout(61 * 1000);
    		    initStream(client);
    	        receive();
    	        break;
    		}catch (UnknownHostException e) {
    			e.printStackTrace();
    			try {
    				Thread.sleep(ClientConfig.getSleepTime());
    			} catch(InterruptedException e1) {
    				if ( log.isErrorEnabled() ) {  log.error(e1.getMessage(),e1); }
    			}
    		}catch (IOException e) {
    			if (log.isErrorEnabled()) {
    				log.error("重连流控[" + ip + ":" + port + "]失败", e);
    			}
    			try {
    				Thread.sleep(ClientConfig.getSleepTime());
    			} catch(InterruptedException e1) {
    				if ( log.isErrorEnabled() ) {  log.error(e1.getMessage(),e1); }
    			}
    		}
    	}
    }    
    
    /**
     * Runs start on another thread, which blocks in start until connected or stopped, then logs.
     */
    public static class RunnStart implements Runnable{
    	
    	private Client client;
    	
    	public RunnStart(Client client){
			this.client = client;
		}

		public void run() {
			client.start();
			if ( log.isDebugEnabled() ){
				log.debug("Reconnect over type:" + client.getCurrentType());
			}
		}
    }

    /**
     * Sends INVOKE_BUSSINESS and then hands this client back to the pool through
     * ConnectorManager.returnConnection whether or not a reply arrived, so the result may be null.
     */
    public Object invokeBussinessService(Properties p) throws Exception{
    	Object result =  sendMessage("INVOKE_BUSSINESS",p);
        if (log.isDebugEnabled()) {
            log.debug("tranction result has recieved [" + result + "], return connection");
        }       
        ConnectorManager.returnConnection.execute(new ReturnThread(this));
    	
    	return result;
    }
    
    class ReturnThread implements Runnable{
    	
    	private Client client = null;
    	
    	public ReturnThread(Client client){
    		this.client = client;
    		
    	}

		public void run() {
			ConnectorManager.addClient(client);
		} 
    	
    }
    
    /**
     * 初始化流控
     * @param client
     * @param address
     * @param serverType
     * @return
     * @throws Exception
     */
    protected boolean init(Socket client, SocketAddress address,String serverType,String clientLocation) throws Exception {
    	// Sends the handshake with ClientLocation, ServerType and TimeStamp, and either returns
    	// true or throws.
    	boolean result = false;
        Properties requestProperties = new Properties();
    	// 发送集群定位
        if ( clientLocation == null){
        	// Only the parameter is reassigned, so the field stays null and each retry of start
        	// reads the file again.
        	log.warn("获取cluster.identify标识为NULL 1s后重试");
        	clientLocation = init();
        }
		// A null location, from a file without the key, makes setProperty throw
		// NullPointerException, which start treats as a failed attempt and retries.
		requestProperties.setProperty("ClientLocation", clientLocation);
		requestProperties.setProperty("ServerType",serverType);
        requestProperties.setProperty("TimeStamp", _TSTAMP);
        Object resp = sendMessage("INVOKE_INIT_SERVER", requestProperties);
        // A null reply from a timeout or failure makes init throw, so start() retries.
        if (resp == null) {
            throw new IOException("no reply to INVOKE_INIT_SERVER");
        }
        Properties resultProperties = (Properties)resp;
        if ( serverType.equals("2") ){//2 表示脉冲
        	String sIntervalTime = resultProperties.getProperty("PulseIntervalTime");
        	// A missing PulseIntervalTime makes parseLong throw NumberFormatException, which
        	// propagates to the caller.
        	long intervalTime = Long.parseLong(sIntervalTime);
        	ClientConfig.setIntervalTime(intervalTime);
        }
		result = true;
		return result;
	}
 
    
    protected void initStream(Socket client) throws IOException {
        is = client.getInputStream();
        os = client.getOutputStream();
    }
    
    /**
     * Reads cluster.identify from conf/mxsd_process.properties under the directory in the
     * com.dc.install_path system property; returns an empty string if the file cannot be loaded
     * and null if it lacks the key.
     */
    private String init() {
    	String clientLocation = "";
		Properties properties = new Properties();
		java.io.FileInputStream fin = null;
		String instroot = null;
		if (instroot == null) {
			instroot = System.getProperty("com.dc.install_path");
		}
		File f = new File(instroot + File.separator + "conf", "mxsd_process.properties");
		try {
			fin = new FileInputStream(f);
			properties.load(fin);
			clientLocation = (String) properties.get("cluster.identify");
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error("Load system config error.", ex);
		} finally {
			try {
				fin.close();
			} catch (Exception ex) {
			}
		}
		return clientLocation;
	}

    protected void receive() {
        t = new AsynReciver(this);
        t.start(); 
    }

    /**
     * Clears startKeep before sending CLOSE_SERVER, so the heartbeat and any reconnect loop stop
     * instead of rebuilding the connection this closes.
     */
    public void stop() {
        try {
            if(t != null) {
                t.close();
            }
            startKeep.compareAndSet(true, false);
            if(client != null){
                if ( client.isClosed() || !client.isConnected() ){
                    if (log.isErrorEnabled()){
                    	log.error("Socket " + client + " is closed!");
                    }
                }else{
                	// Sent only over a socket that is still open and connected; the socket is
                	// closed in finally either way.
                	asynSendMessage("CLOSE_SERVER");
                }
            }
        } catch (Exception e) {
        	if (log.isErrorEnabled())
        	{
        		e.printStackTrace();
        		log.error(e.getMessage(), e);
        	}
        } finally {
            if (log.isDebugEnabled())
            {
                log.debug("--> Try to close socket resource: " + client);
            }
            closeSocket();
        }
        client = null;
    }

    /**
     * Each close has its own try, so one failure does not skip the rest; the fields keep their
     * closed objects until reassigned.
     */
    private void closeSocket()
    {        
        if(is != null) {
            try {
                is.close();
            } catch(IOException e) {
                e.printStackTrace();
                if (log.isErrorEnabled()) { log.error(e.getMessage(),e); }
            }
        }

        if(os != null) {
            try {
                os.close();
            } catch(IOException e) {
            	e.printStackTrace();
            	if ( log.isErrorEnabled() ) { log.error(e.getMessage(),e); }
            }
        }
        if(client != null) {
            try
            {   
            	client.close();
            } catch(IOException e) { 
            	e.printStackTrace();
            	if ( log.isErrorEnabled() ) { log.error(e.getMessage(),e);}
            }
        }
    }
    
    public InputStream getIs() {
        return is;
    }
    
    public OutputStream getOs() {
        return os;
    }
  
    public String getIp() {
        return ip;
    }
    
    public int getPort() {
        return port;
    }    
    
    public int getCurrentType() {
      return currentType;
    }
    
    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }
    
    
  
  public int getFlowWaitTime() {
    return flowWaitTime;
  }
  
  public void setFlowWaitTime(int flowWaitTime) {
    this.flowWaitTime = flowWaitTime;
	}
	
	public  BlockingQueue<Object> getMsgQueue() {
		return msgQueue;
	}

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" [");
        sb.append("IP=").append(ip).append("; ");
        sb.append("PORT=").append(port).append("; ");
        sb.append("ISASYN=").append(isAsyn).append("; ");
        sb.append("TYPE=").append(currentType).append("; ");
        sb.append("CLIENTLOCATION=").append(clientLocation);
        sb.append("]");
        return sb.toString();
    }
}
