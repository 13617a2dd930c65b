/*
 * Pushes proxy-track byte messages one way to the monitor server from a fixed-size thread pool
 * with a bounded queue. getInstance creates the singleton and runs init once, which reads the
 * server address and builds the pool. The first push opens a shared ClientConnector lazily under
 * the class lock. Each task sends on the connector it was given; on an IOException it discards
 * that connector and resends once on a fresh one. stopConn drops the connector so that the next
 * push reconnects.
 */
package com.dc.esb.monitorApp.client;

import com.dc.esb.monitorApp.communication.client.ClientConnector;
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

public class EsbToMonitorProxyTrackClient {

    private static EsbToMonitorProxyTrackClient instance;

    private static ClientConnector proxyConnector;

    /**
     * Set to true by getInstance before init runs; stopConn also checks it.
     */
    private static boolean isStarted = false;

    private static ExecutorService pushProxyThreadPool = null;

    private static String remoteIP;
    private static int remotePort;

    private EsbToMonitorProxyTrackClient(){
    }

    private static void init(){
        remoteIP = ESBConfig.getConfig().getProperty("monitor.server.ip");
        String remotePortStr = ESBConfig.getConfig().getProperty("monitor.server.proxy.port");
        // With no proxy port configured, the port falls back to 8788; a non-numeric value makes
        // Integer.valueOf throw.
        if(remotePortStr == null){
            remotePortStr = "8788";
        }
        remotePort = Integer.valueOf(remotePortStr);

        String pushErrorThreadSize = ESBConfig.getConfig().getProperty("esb.monitor.pushProxyThreadSize");
        String pushErrorQueueSize = ESBConfig.getConfig().getProperty("esb.monitor.pushProxyQueueSize");
        // 20 threads and a 10000-task queue are the defaults passed to string2Int for these two
        // settings.
        int peThreadSize = StringConverterUtil.string2Int(pushErrorThreadSize, 20);
        int peQueueSize = StringConverterUtil.string2Int(pushErrorQueueSize, 10000);
        // Core and maximum sizes are equal, so the pool stays fixed. With the defaults, 20 running
        // tasks plus 10000 queued ones fill it, and the 10021st push goes to the no-op handler,
        // which loses the message without any error.
        pushProxyThreadPool = new ThreadPoolExecutor(peThreadSize, peThreadSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(peQueueSize), new ThreadFactory() {
            // Numbers thread names from 1 upward within the pool's thread group.
            final AtomicInteger threadNumber = new AtomicInteger(1);
            ThreadGroup tg = new ThreadGroup("pool-pushProxyThreadPool");
            public Thread newThread(Runnable r) {
                return new Thread(tg, r, "pool-pushProxyThreadPool-"+threadNumber.getAndIncrement());
            }
        }, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // messages are silently dropped when the queue is full
            }
        });

    }

    /**
     * Double-checked locking creates the instance and calls init at most once.
     */
    public static EsbToMonitorProxyTrackClient getInstance(){
        if (instance == null){
            synchronized (EsbToMonitorProxyTrackClient.class){
                if (instance == null){
                    instance = new EsbToMonitorProxyTrackClient();
                    isStarted = true;
                    init();
                }
            }
        }
        return instance;
    }
    
    /**
     * The same class lock guards PushProxyThread's discarding of a broken connector, so clearing
     * the field and creating a new connector never interleave.
     */
    private ClientConnector getProxyConn(){
        if(proxyConnector == null){
            synchronized (EsbToMonitorProxyTrackClient.class){
                if(proxyConnector == null){
                    EsbToMonitorProxyTrackClient.proxyConnector = new ClientConnector(remoteIP, remotePort, null);
                    EsbToMonitorProxyTrackClient.proxyConnector.connect();
                }
            }
        }
        return EsbToMonitorProxyTrackClient.proxyConnector;
    }
    
    public void pushProxyMessage(byte[] message){
        if(pushProxyThreadPool != null){
            // getProxyConn runs on the calling thread, so the first push connects synchronously
            // before the task is queued, and the task keeps that connector.
            pushProxyThreadPool.execute(new PushProxyThread(this.getProxyConn(), message));
        }
    }

    /**
     * Only acts when a connector exists: it stops it, calls init again (which also assigns a new
     * thread pool) and connects a fresh connector.
     */
    private void reInitErrorConn(){
        if(null != proxyConnector){
            proxyConnector.stop();
            init();
            proxyConnector = new ClientConnector(remoteIP, remotePort, null);
            proxyConnector.connect();
        }
    }


    /**
     * This does nothing to the connector if no message has been pushed yet, because proxyConnector
     * is created only on the first push.
     */
    public void stopConn(){
        if(isStarted && proxyConnector != null){
            proxyConnector.stop();
            // Clearing the field makes the next push open a new connection.
            proxyConnector = null;
        }
    }

    public void start(){
        if(!isStarted){
            init();
        }
    }
    
    class PushProxyThread implements Runnable{

        private ClientConnector cc;
        private byte[] message;

        public PushProxyThread(ClientConnector cc, byte[] message){
            this.cc = cc;
            this.message = message;
        }

        /**
         * On a send failure the shared connector is dropped and the message is sent once more
         * on a fresh connector.
         */
        @Override
        public void run() {
            try{
                this.cc.sendOneWay(this.message);
            }catch (IOException e) {
                e.printStackTrace();
                synchronized (EsbToMonitorProxyTrackClient.class){
                    // The identity check lets only the first failing task stop a given connector.
                    // Other tasks that captured the same connector find the field already changed
                    // and skip the stop, but they still resend through getProxyConn.
                    if(proxyConnector == this.cc){
                        this.cc.stop();
                        proxyConnector = null;
                    }
                }
                try{
                    // If the resend fails as well, the error is printed and the message is lost;
                    // there is no third attempt.
                    getProxyConn().sendOneWay(this.message);
                }catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }
    
}
