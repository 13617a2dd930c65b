/*
 * Keeps a process-wide pool of long-lived Client connections to a main and a backup (sub)
 * flow-control server, all held in static state. addClient files each connection into the main or
 * sub queue by its getCurrentType, capped at the configured pool size, and marks that side OK.
 * getClient hands out a connection from the side named by currentType, or from a side the caller
 * names. It returns null while that side is reconnecting, or when nothing arrives within the
 * configured wait. Separate "create" queues track connections being set up, and getCreateClient
 * also pulls its result out of the live pool.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.TokenClientConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ConnectorManager {
    private static MyLog logger = MyLogHelper.getFactory().getLog(ConnectorManager.class);
    /**
     * The worker count comes from TokenClientConfig's long-connection pool size; each thread joins
     * one named group and gets a running suffix, such as pool-flowcontrol-ConnectorManager0, then
     * ...1.
     */
    private static ExecutorService es = Executors.newFixedThreadPool(TokenClientConfig.getConfig().getLongConncetionPoolSize(), new ThreadFactory() {
        ThreadGroup tg = new ThreadGroup("pool-flowcontrol-ConnectorManager");
        int count = 0;

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(tg, r, "pool-flowcontrol-ConnectorManager" + count++);
        }
    });
    /**
     * These queues are unbounded, so the pool-size cap is enforced only by the check in addClient.
     */
    private static LinkedBlockingQueue<Client> mainClients = new LinkedBlockingQueue<Client>();
    private static LinkedBlockingQueue<Client> subClients = new LinkedBlockingQueue<Client>();
    // 创建连接的pool
    private static LinkedBlockingQueue<Client> mainCreateClients = new LinkedBlockingQueue<Client>();
    private static LinkedBlockingQueue<Client> subCreateClients = new LinkedBlockingQueue<Client>();
    // 得到连接的pool
    private static LinkedBlockingQueue<Client> currentClients = new LinkedBlockingQueue<Client>();
    /**
     * Type codes, compared with Client.getCurrentType and stored in currentType.
     */
    private static int LOCAL = 2;
    private static int MAIN = 1;
    private static int SUB = 0;
    /**
     * The main states (17 to 19) and sub states (1 to 3) use disjoint numbers. Both sides start in
     * RECONNECT, so getClient gives null until addClient has put in a first connection.
     */
    private static int MAIN_OK = 17;
    private static int MAIN_RECONNECT = 18;
    private static int MAIN_DISABLE = 19;
    private static int SUB_OK = 1;
    private static int SUB_RECONNECT = 2;
    private static int SUB_DISABLE = 3;
    private static int currentType = MAIN;
    private static int MAIN_STATE = MAIN_RECONNECT;
    private static int SUB_STATE = SUB_RECONNECT;
    /**
     * flag guards choosing currentClients in getClient. lock_main and lock_sub make addClient's
     * size check and put atomic per side. The synchronized static methods lock the class object
     * instead, which is a separate monitor from these three.
     */
    private static Object flag = new Object();
    private static Object lock_main = new Object();
    private static Object lock_sub = new Object();


    /**
     * A public executor sized by TokenClientConfig's getPoolSize, with threads named like those of
     * es.
     */
    public static ExecutorService returnConnection = Executors.newFixedThreadPool(TokenClientConfig.getConfig().getPoolSize(), new ThreadFactory() {
        ThreadGroup tg = new ThreadGroup("pool-flowcontrol-ConnectorManager-returnConnection");
        int count = 0;

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(tg, r, "pool-flowcontrol-ConnectorManager-returnConnection" + count++);
        }
    });

    /**
     * The side is chosen under flag, but the timed poll runs after the lock is released, so a slow
     * wait does not block other callers. Example: currentType MAIN, MAIN_STATE MAIN_OK and an
     * empty main queue give no early return; the poll waits up to getConnectionWaitTime ms and
     * then returns null.
     */
    public static Client getClient() {//单纯的得到一个connection
        //先确定current
        Client client;
        synchronized (flag) {
            if (currentType == MAIN) {//当前是main
                currentClients = mainClients;
                if (MAIN_STATE == MAIN_RECONNECT) {
                    return null;
                }
            } else {//当前是sub
                currentClients = subClients;
                if (SUB_STATE == SUB_RECONNECT) {
                    return null;
                }
            }
            int c = currentClients.size();
            if (c == 0) {
                if (currentType == MAIN) {//如果当前main connections是空的
                    if (MAIN_STATE == MAIN_RECONNECT) {
                        return null;
                    }
                } else {//如果当前sub  connections是空的
                    if (SUB_STATE == SUB_RECONNECT) {
                        return null;
                    }
                }
            }
            client = null;
        }
        try {
            // A client returned here has left the queue; it is back in the pool only if passed to
            // addClient again.
            client = currentClients.poll(ClientConfig.getGetConnectionWaitTime(), TimeUnit.MILLISECONDS);
            if (client == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("get connection time out, return null");
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("curentClients type is " + client.getCurrentType() + ". currentClients pool size is:" + currentClients.size() + " after take out" + client);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage(), e);
            }
        }
        return client;
    }

    /**
     * Any type other than MAIN, including LOCAL, reads the sub pool. The reconnect state is
     * checked only when the queue is empty: with MAIN_STATE at MAIN_RECONNECT but two clients
     * queued, one is still returned.
     */
    public static Client getClient(int type) {//从指定类型的连接池中取连接
        if (type == MAIN) {//从main池中取
            int c = mainClients.size();
            if (c == 0) {
                if (MAIN_STATE == MAIN_RECONNECT) {
                    return null;
                }
            }
            Client client = null;
            try {
                client = mainClients.poll(ClientConfig.getGetConnectionWaitTime(), TimeUnit.MILLISECONDS);
                if (client == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("get connection time out, return null");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("main pool size is:" + mainClients.size() + " after taking out" + client);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (logger.isErrorEnabled()) {
                    logger.error(e.getMessage(), e);
                }
            }
            return client;
        } else { //从sub池中取
            int c = subClients.size();
            if (c == 0) {
                if (SUB_STATE == SUB_RECONNECT) {
                    return null;
                }
            }
            Client client = null;
            try {
                client = subClients.poll(ClientConfig.getGetConnectionWaitTime(), TimeUnit.MILLISECONDS);
                if (client == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("get connection time out, return null");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("sub pool size is:" + subClients.size() + " after taking out" + client);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (logger.isErrorEnabled()) {
                    logger.error(e.getMessage(), e);
                }
            }

            return client;
        }
    }

    /**
     * Routing uses the client's own type, and anything other than MAIN goes to the sub side. A
     * successful add sets that side to OK, which ends its reconnect state.
     */
    public static void addClient(Client client) {
        if (client.getCurrentType() == MAIN) {
            try {
                synchronized (lock_main) {
                    // With a pool size of 5 and 5 clients already queued, a sixth is stopped
                    // rather than queued. put does not block here because the queue is unbounded.
                    if (mainClients.size() < TokenClientConfig.getConfig().getPoolSize()) {
                        mainClients.put(client);
                        MAIN_STATE = MAIN_OK;
                        if (logger.isDebugEnabled()) {
                            logger.debug("main pool size is:" + mainClients.size() + " after adding" + client);
                        }
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.warn("超出主连接池容量，不再添加连接");
                        }
                        client.stop();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (logger.isErrorEnabled()) {
                    logger.error(e.getMessage(), e);
                }
            }
        } else {
            try {
                synchronized (lock_sub) {
                    if (subClients.size() < TokenClientConfig.getConfig().getPoolSize()) {
                        subClients.put(client);
                        SUB_STATE = SUB_OK;
                        if (logger.isDebugEnabled()) {
                            logger.debug("sub pool size is:" + subClients.size() + " after adding" + client);
                        }
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.warn("超出备流控连接池容量，不再添加连接");
                        }
                        client.stop();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (logger.isErrorEnabled()) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The result is a snapshot that other threads can change right after it is read.
     */
    public static synchronized int getPoolSize(int type) {
        if (type == MAIN)
            return mainClients.size();
        else
            return subClients.size();
    }

    public synchronized static int getCurrentType() {
        return currentType;
    }

    public synchronized static void setCurrentType(int currentType) {
        ConnectorManager.currentType = currentType;
    }

    public synchronized static int getMAIN_STATE() {
        return MAIN_STATE;
    }

    public synchronized static void setMAIN_STATE(int mainState) {
        MAIN_STATE = mainState;
    }

    public synchronized static int getSUB_STATE() {
        return SUB_STATE;
    }

    public synchronized static void setSUB_STATE(int subState) {
        SUB_STATE = subState;
    }

    /**
     * Reports the state of the active side; getTheOtherState reports the other one: currentType
     * SUB gives MAIN_STATE, while MAIN or LOCAL gives SUB_STATE.
     */
    public synchronized static int getCurrentState() {
        if (currentType == MAIN) {
            return MAIN_STATE;
        } else {
            return SUB_STATE;
        }
    }

    public static int getTheOtherState() {
        if (currentType == SUB) {
            return MAIN_STATE;
        } else {
            return SUB_STATE;
        }
    }

    /**
     * As in addClient, any type other than MAIN is filed under sub.
     */
    public synchronized static void addCreateClient(Client client, int type) {
        if (type == MAIN) {
            mainCreateClients.add(client);
        } else {
            subCreateClients.add(client);
        }
    }

    /**
     * Takes the oldest pending client of that side, or null when there is none. It also removes
     * that client from the live queue so getClient cannot hand it out.
     */
    public synchronized static Client getCreateClient(int type) {
        if (type == MAIN) {
            if (mainCreateClients.size() > 0) {
                Client client = mainCreateClients.remove();
                if (mainClients.contains(client))
                    mainClients.remove(client);

                return client;
            } else {
                return null;
            }
        } else {
            if (subCreateClients.size() > 0) {
                Client client = subCreateClients.remove();
                if (subClients.contains(client))
                    subClients.remove(client);
                return client;
            } else {
                return null;
            }
        }
    }

    public synchronized static int getMainCreateSize() {
        return mainCreateClients.size();
    }

    public synchronized static int getSubCreateSize() {
        return subCreateClients.size();
    }

    public static ExecutorService getEs() {
        return es;
    }

    public static void setEs(ExecutorService es) {
        ConnectorManager.es = es;
    }

    public static int getLOCAL() {
        return LOCAL;
    }

    public static int getMAIN() {
        return MAIN;
    }

    public static int getSUB() {
        return SUB;
    }

    public static int getMAIN_RECONNECT() {
        return MAIN_RECONNECT;
    }

    /**
     * These setters change the codes that getClient and addClient compare and assign; MAIN_STATE
     * and SUB_STATE keep whatever number they already hold.
     */
    public static void setMAIN_RECONNECT(int mainReconnect) {
        MAIN_RECONNECT = mainReconnect;
    }

    public static int getMAIN_DISABLE() {
        return MAIN_DISABLE;
    }

    public static void setMAIN_DISABLE(int mainDisable) {
        MAIN_DISABLE = mainDisable;
    }

    public static int getSUB_RECONNECT() {
        return SUB_RECONNECT;
    }

    public static void setSUB_RECONNECT(int subReconnect) {
        SUB_RECONNECT = subReconnect;
    }

    public static int getSUB_DISABLE() {
        return SUB_DISABLE;
    }

    public static void setSUB_DISABLE(int subDisable) {
        SUB_DISABLE = subDisable;
    }

    /**
     * Swaps in a new queue. Clients left in the old queue are not moved, and lock_main still
     * guards adds to the new one.
     */
    public static void setMainClients(LinkedBlockingQueue<Client> mainClients) {
        ConnectorManager.mainClients = mainClients;
    }

    public static void setSubClients(LinkedBlockingQueue<Client> subClients) {
        ConnectorManager.subClients = subClients;
    }

}
