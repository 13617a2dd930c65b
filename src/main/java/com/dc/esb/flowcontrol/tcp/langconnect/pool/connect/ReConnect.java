/*
 * Keeps a command connection to one flow-control server alive and, once it is up, starts a pool of
 * ordinary Client connections and a probing thread. start loops until a socket opens, then submits
 * pool-size Client starters to ConnectorManager's executor and launches TestRun, which calls
 * testConnect at a fixed interval. A failed send or probe calls restart, which closes this socket,
 * stops the pooled clients of the current type and runs start again on the executor. testConnect
 * stores each server's reported main flag in two static fields shared by every instance, and uses
 * them to choose main, sub or local flow control in ConnectorManager.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.TokenClientConfig;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.ClientConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.ConnectorManager;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.util.MessageUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReConnect extends Client {
    private static MyLog logger = MyLogHelper.getFactory().getLog(ReConnect.class);
    /**
     * Loop flag for both start and TestRun; stop clears it so that neither reconnects nor probes
     * again, while stopClient leaves it set.
     */
    private AtomicBoolean keep = new AtomicBoolean(true);
    /**
     * Lets only one teardown run when a send and a probe fail at about the same time; start resets
     * it once init returns, whatever init's result.
     */
    private final AtomicBoolean restarting = new AtomicBoolean(false);

    public boolean isKeep() {
        return keep.get();
    }

    public void setKeep(boolean keep) {
        this.keep.set(keep);
    }

    public ReConnect(String ip, int port, int flowWaitTime, boolean isAsyn) {
        super(ip, port, flowWaitTime, isAsyn);
    }

    @Override
    public void start() {
        // Retries after ClientConfig.getSleepTime() ms on any exception; a pass without an
        // exception returns even when init is false, in which case no pool clients or probe thread
        // are started.
        while (keep.get()) {
            try {
                if (client != null) {
                    // Closes the socket left by a previous attempt before a new one is opened.
                    stop();
                }
                this.client = new Socket(ip, port);
                // A 61-second read timeout (61 * 1000 ms) makes a silent server surface as an
                // exception instead of blocking the reader.
                client.setSoTimeout(61 * 1000);
                client.setTrafficClass(0x18);
                this.initStream(client);
                this.receive();
                // init is given the socket, address, the type "2" and clientLocation; its boolean
                // decides whether the pool and the probe thread are started.
                boolean bInit = init(this.client, this.address, "2", this.clientLocation);
                restarting.set(false);

                if (bInit) {
                    int i = 0;
                    int size = TokenClientConfig.getConfig().getPoolSize();

                    // Holding lock keeps this fan-out from interleaving with restart's drain or
                    // testConnect's refill, which synchronize on the same lock.
                    synchronized (this.lock) {

                        // One Client per configured pool size, so a size of 5 submits 5 RunnStart
                        // tasks; each client copies this connection's current type and is built
                        // with isAsyn false.
                        for (; i < size; i++) {
                            Client newClient = new Client(this.ip, this.port, this.flowWaitTime, false);
                            newClient.setCurrentType(getCurrentType());
                            ConnectorManager.getEs().execute(new RunnStart(newClient));
                        }
                    }

                    // TestRun gets its own thread instead of the shared executor and probes until
                    // keep is cleared or a probe fails.
                    Thread t = new Thread(new TestRun(this));
                    t.start();

                    if (logger.isDebugEnabled())
                        logger.debug(ReConnect.class.getName() + " is started");
                }
                return;
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error(e.getMessage(), e);
                try {
                    Thread.sleep(ClientConfig.getSleepTime());
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    if (logger.isErrorEnabled())
                        logger.error(e1.getMessage(), e1);
                }
            }
        }
    }


    private void restart() {
        // compareAndSet lets only the first caller through; later callers return at once until
        // start resets the flag.
        if (!restarting.compareAndSet(false, true))
            return;
        // super.stop closes this socket but leaves keep set, so the start call below still enters
        // its loop.
        super.stop();
        ConnectorManager.getEs().execute(new Runnable() {
            public void run() {
                synchronized (lock) {
                    Client client = null;
                    // Takes clients of this connection's type from ConnectorManager and stops each
                    // one until ConnectorManager reports that the pool for that type is empty.
                    while (ConnectorManager.getPoolSize(getCurrentType()) > 0) {
                        client = ConnectorManager.getClient(getCurrentType());
                        if (client != null)
                            client.stop();
                    }
                }
                // start runs on the executor thread, so the sendMessage or TestRun call that
                // triggered restart returns without waiting for the reconnect.
                start();
            }
        });

    }

    @Override
    public void stop() {
        // Clearing keep first ends start's retry loop and TestRun's probe loop.
        keep.set(false);
        super.stop();
    }

    /**
     * Closes the socket but leaves keep set, so loops that test keep go on running.
     */
    public void stopClient() {
        super.stop();
    }

    /**
     * Sends one request and waits up to ClientConfig.getSleepTime() ms for the reply on the
     * message queue, returning null on timeout. Any exception is logged, triggers restart and also
     * yields null, so the result alone does not tell a timeout from a broken link.
     */
    @Override
    public Object sendMessage(Object... objects) throws Exception {
        try {
            // Clearing the queue first drops stale replies, so the poll below returns a reply that
            // arrived after this request was sent.
            getMsgQueue().clear();
            MessageUtil.sendMessage(os, objects);
            return getMsgQueue().poll(ClientConfig.getSleepTime(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof EOFException) {
                if (logger.isErrorEnabled()) {
                    logger.error("与流控服务器连接中断");
                    logger.error(e.getMessage(), e);
                }
            } else {
                e.printStackTrace();
                if (logger.isErrorEnabled())
                    logger.error(e.getMessage(), e);
            }

            if (logger.isDebugEnabled()) {
                ThreadPoolExecutor tempThreadPool = (ThreadPoolExecutor) ConnectorManager.getEs();
                logger.debug("当前活动的Executors size:" + tempThreadPool.getActiveCount());
            }

            restart();

            return null;
        }
    }

    /**
     * Last main flag reported through the main and the sub server. Both fields are static and
     * shared across all ReConnect instances, and TestRun sets a server's field back to null when
     * that server's probe fails.
     */
    private static String mainLastRecord = null;
    private static String subLastRecord = null;

    /**
     * Sends a connection test and then a main-flow test, each carrying clientLocation; only the
     * second reply is used. A null reply throws IOException, which TestRun turns into a restart.
     */
    public void testConnect() throws Exception {
        String cmd = "TEST_CONNECT_SERVER";
        String cmd_flow = "TEST_MAIN_FLOW";

        if (logger.isDebugEnabled())
            logger.debug("开始流控通路测试...");

        Properties requestProperties = new Properties();

        requestProperties.setProperty("ClientLocation", this.clientLocation);


        // Its reply is ignored; if this send fails it has already called restart and returned
        // null.
        sendMessage(cmd, requestProperties);


        Properties result = (Properties) sendMessage(cmd_flow, requestProperties);

        if (result != null) {
            String mainServer = (String) result.get(TokenKeywords.MAINSERVER);

            // Whether the reply came from the main or the sub server is decided by matching this
            // connection's ip and port against the configured command addresses.
            if (this.ip.equals(ClientConfig.getServerIp()) && this.port == ClientConfig.getCommandServerPort()) {//主流控服务器
                if (logger.isDebugEnabled())
                    logger.debug("收到来自主流控服务器的探测脉冲应答");

                ReConnect.mainLastRecord = mainServer;

                synchronized (lock) {
                    // When ConnectorManager marks the main server as reconnecting, a fresh pool of
                    // main-type clients is started, so a recovered server gets its pool back on
                    // the next successful probe.
                    if (ConnectorManager.getMAIN_STATE() == ConnectorManager.getMAIN_RECONNECT()) {
                        int size = TokenClientConfig.getConfig().getPoolSize();

                        for (int i = 0; i < size; i++) {
                            Client newClient = new Client(this.ip, this.port, this.flowWaitTime, false);
                            newClient.setCurrentType(ConnectorManager.getMAIN());
                            ConnectorManager.getEs().execute(new RunnStart(newClient));
                        }
                    }

                }


            } else if (this.ip.equals(ClientConfig.getSubServerIp()) && this.port == ClientConfig.getSubCommandServerPort()) {//备流控服务器
                if (logger.isDebugEnabled())
                    logger.debug("收到来自备流控服务器的探测脉冲应答");

                ReConnect.subLastRecord = mainServer;

                synchronized (lock) {
                    // The same refill as for the main server, using the sub state and sub-type
                    // clients.
                    if (ConnectorManager.getSUB_STATE() == ConnectorManager.getSUB_RECONNECT()) {
                        int size = TokenClientConfig.getConfig().getPoolSize();

                        for (int i = 0; i < size; i++) {
                            Client newClient = new Client(this.ip, this.port, this.flowWaitTime, false);
                            newClient.setCurrentType(ConnectorManager.getSUB());
                            ConnectorManager.getEs().execute(new RunnStart(newClient));
                        }
                    }
                }

            } else {
                if (logger.isErrorEnabled())
                    logger.error("收到脉冲应答,但是无法确定来自主流控还是备流控,不符合正常情况,请检查配置!");
            }
            // Chooses the active server. If main last reported ISMAIN and sub reported NOTMAIN,
            // the records differ and LOCAL is chosen; if one record is still null, the flag in
            // this reply picks MAIN or SUB. A DEFAULT flag leaves the current type unchanged.
            if (!TokenKeywords.DEFAULT.equals(mainServer)) {
                if (ReConnect.mainLastRecord != null && ReConnect.subLastRecord != null && !ReConnect.mainLastRecord.equals(ReConnect.subLastRecord)) {
                    if (logger.isDebugEnabled())
                        logger.debug("main and sub flow server's detect result does not equal,use local flowcontrol");
                    ConnectorManager.setCurrentType(ConnectorManager.getLOCAL());//设置流控服务器为本地流控
                } else if (TokenKeywords.ISMAIN.equals(mainServer)) {
                    ConnectorManager.setCurrentType(ConnectorManager.getMAIN());
                    if (logger.isDebugEnabled())
                        logger.debug("当前流控服务器为主流控服务器");
                } else if (TokenKeywords.NOTMAIN.equals(mainServer)) {
                    ConnectorManager.setCurrentType(ConnectorManager.getSUB());
                    if (logger.isDebugEnabled())
                        logger.debug("当前流控服务器为备流控服务器");
                } else {

                    if (logger.isDebugEnabled())
                        logger.debug("ISMAIN's value is wrong!");
                }
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("流控服务器返回的是否主流控标志位有错误！");
            }

            if (logger.isDebugEnabled())
                logger.debug("线路畅通！");
            return;
        } else {
            throw new IOException("获取探测响应超时");
        }
    }


    public class TestRun implements Runnable {
        ReConnect rc;

        public TestRun(ReConnect rc) {
            this.rc = rc;
        }

        /**
         * Probes every ClientConfig.getIntervalTime() ms while keep is set. On the first exception
         * it clears this server's last record so a stale flag cannot force LOCAL, calls restart
         * and leaves the loop; a successful restart starts a new TestRun.
         */
        @Override
        public void run() {
            while (keep.get()) {
                try {

                    rc.testConnect();
                    Thread.sleep(ClientConfig.getIntervalTime());
                } catch (Exception e) {
                    if (e instanceof EOFException) {
                        if (logger.isErrorEnabled()) {
                            logger.error("与流控服务器连接中断");
                        }
                        logger.error(e.getMessage(), e);
                    } else if (logger.isErrorEnabled()) {
                        logger.error(e.getMessage(), e);
                    }
                    if (ip.equals(ClientConfig.getServerIp()) && port == ClientConfig.getCommandServerPort()) {
                        ReConnect.mainLastRecord = null;
                    } else if (ip.equals(ClientConfig.getSubServerIp()) && port == ClientConfig.getSubCommandServerPort()) {
                        ReConnect.subLastRecord = null;
                    }
                    restart();
                    break;
                }

            }

            if (logger.isDebugEnabled()) {
                logger.debug(rc + " is closed!");
            }
        }

    }

}
