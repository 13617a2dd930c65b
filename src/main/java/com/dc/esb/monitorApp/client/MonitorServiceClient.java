/*
 * Provides the monitor agent's singleton endpoint. The first instance() call starts a local
 * ServerConnector that serves monitor queries through MonitorConnProcessor. It also reads the
 * monitor server's address and builds a bounded pool for pushing error messages. Pushes share one
 * ClientConnector that is opened lazily on the first push. When a send fails, that connector is
 * restarted in place. updateErrorConnection rereads the address and reconnects only when it has
 * changed.
 */
package com.dc.esb.monitorApp.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitorApp.communication.client.ClientConnector;
import com.dc.esb.monitorApp.communication.server.ServerConnector;
import com.dc.esb.util.StringConverterUtil;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitorServiceClient {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			MonitorServiceClient.class);

	private static MonitorServiceClient instance;

	private static ClientConnector errorConnector;

	private static MonitorConnProcessor processor;
	
	
	private static boolean isStarted = false;

    private static String remoteIP;
    private static int remotePort;

    private static ExecutorService pushErrorThreadPool = null;

	private MonitorServiceClient() {
	}
	
	/**
	 * The listening server is started before the remote settings are read; a missing or
	 * non-numeric local port makes Integer.valueOf throw before anything starts.
	 */
	private static void init() {
		String localport = ESBConfig.getConfig().getProperty(
				"monitor.data.collect.local.port");

		int lport = Integer.valueOf(localport);

		processor = new MonitorConnProcessor();

		ServerConnector connector = new ServerConnector(lport, processor);

		connector.start();

        remoteIP = ESBConfig.getConfig().getProperty("monitor.server.ip");
        String remotePortStr = ESBConfig.getConfig().getProperty("monitor.server.port");
        // Unlike the local port, the remote port has no default, so it must be configured.
        remotePort = Integer.valueOf(remotePortStr);

        String pushErrorThreadSize = ESBConfig.getConfig().getProperty("esb.monitor.pushErrorThreadSize");
        String pushErrorQueueSize = ESBConfig.getConfig().getProperty("esb.monitor.pushErrorQueueSize");
        // The defaults passed to string2Int are 20 threads and a 20000-task queue. Once the queue
        // is full, the no-op handler drops further pushes silently.
        int peThreadSize = StringConverterUtil.string2Int(pushErrorThreadSize, 20);
        int peQueueSize = StringConverterUtil.string2Int(pushErrorQueueSize, 20000);
        pushErrorThreadPool = new ThreadPoolExecutor(peThreadSize, peThreadSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(peQueueSize), new ThreadFactory() {
            final AtomicInteger threadNumber = new AtomicInteger(1);
            ThreadGroup tg = new ThreadGroup("pool-pushErrorThreadPool");
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(tg, r, "pool-pushErrorThreadPool-"+threadNumber.getAndIncrement());
            }
        }, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // messages are silently dropped when the queue is full
            }
        });

	}
	

	/**
	 * Double-checked locking creates the instance and runs init at most once.
	 */
	public static MonitorServiceClient instance() {
		if (instance == null) {
			synchronized (MonitorServiceClient.class) {
				if (instance == null) {
					instance = new MonitorServiceClient();
					isStarted = true;
					init();
				}
			}
		}
		return instance;
	}
	

    /**
     * Creates and connects the shared connector on first use, under the class lock.
     */
    private  ClientConnector getErrorConn() {
        if (errorConnector == null) {
            synchronized (MonitorServiceClient.class) {
                if (errorConnector == null) {
                    errorConnector = new ClientConnector(remoteIP, remotePort, null);
                    errorConnector.connect();
                }
            }
        }
        return errorConnector;
    }

    /**
     * Does nothing while no connector exists yet; in that case the first push connects with the
     * already updated address.
     */
    private void reInitErrorConn(){
        if(null != errorConnector){
            errorConnector.stop();
            errorConnector = new ClientConnector(remoteIP, remotePort, null);
            errorConnector.connect();
        }
    }

    public void updateErrorConnection() {
        String newRemoteIP = ESBConfig.getConfig().getProperty("monitor.server.ip");
        String newRemotePortStr = ESBConfig.getConfig().getProperty("monitor.server.port");
        int newRemotePort = Integer.parseInt(newRemotePortStr);
        // The IP is compared case-insensitively along with the port. For example, if the
        // configured port changes from 8787 to 8790, both fields are updated and the connector is
        // rebuilt.
        if (!(newRemoteIP.equalsIgnoreCase(remoteIP) && newRemotePort == remotePort)) {
            remoteIP = newRemoteIP;
            remotePort = newRemotePort;
            reInitErrorConn();
        }
    }
    
    public void pushErrorMessage(byte[] message){
        if(pushErrorThreadPool != null){
            // The connector is fetched on the calling thread, so the first push connects before
            // the task is queued.
            pushErrorThreadPool.execute(new PushErrorThread(this.getErrorConn(), message));
        }
    }

	/**
	 * Nothing is stopped if nothing has been pushed yet, because errorConnector is
	 * null until the first push.
	 */
	public void stopConn() {
		if (isStarted && errorConnector != null) {
			errorConnector.stop();
			// Clearing the field makes the next push open a new connection.
			errorConnector = null;
		}
	}
	
	public void start() {
		if (!isStarted) {
			init();
		}
	}

    class PushErrorThread implements Runnable{

        private ClientConnector cc;
        private byte[] message;

        public PushErrorThread(ClientConnector cc, byte[] message){
            this.cc = cc;
            this.message = message;
        }

        @Override
        public void run() {
            try{
				this.cc.sendOneWay(this.message);
            }catch (IOException e) {
            	if(log.isWarnEnabled()){
	                log.warn("监控客户端中断，尝试重连", e);
            	}
                // Restarts the same connector object rather than replacing the shared field; the
                // failed message is not sent again.
                this.cc.stop();
                this.cc.reconnect();
            }
        }

    }
}
