package com.dc.esb.container.protocol.ibmq.connector;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.connector.proxy.runner.LoopReceiveRunner;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

/**
 * Ibmq link info.
 */
public class IbmQInfo {

    private static MyLog LOG = MyLogHelper.getFactory().getLog(IbmQInfo.class);

    /** The QM. */
    private MQQueueManager manager;
    /** The Queue. */
    private MQQueue queue;
    /** The urlAddress. */
    private String url;
    /** The CCSID. */
    private int charset;
    /** The option. */
    private int options;
    /** The manger name. */
    private String managerName;
    /** The queue name. */
    private String queueName;

    /**
     * Instantiates a new IbmQ info.
     *
     * @param uri the uri
     * @param ccsid the ccsid
     * @param open_options the open_options
     * @param managerName the manager name
     * @param queueName the queue name
     */
    private IbmQInfo(String uri, int ccsid, int open_options, String managerName, String queueName) {
        this.url = uri;
        this.charset = ccsid;
        this.options = open_options;
        this.managerName = managerName;
        this.queueName = queueName;
    }

    /**
     * New instance.
     *
     * @param uri            the uri
     * @param ccsid          the ccsid
     * @param open_options   the open_options
     * @param managerName    the manager name
     * @param queueName      the queue name
     * @return the ibmq info
     */
    public static IbmQInfo newInstance(String uri, int ccsid, int open_options,
                                       String managerName, String queueName) {
        // Only null or empty is rejected here; a malformed URL fails later inside connect.
        if (uri == null || "".equals(uri)) {
            throw new IllegalArgumentException("The URI can not be NULL");
        }
        IbmQInfo newInstance = new IbmQInfo(uri, ccsid, open_options, managerName, queueName);
        try {
            // Connects synchronously; on MQException the manager is closed and null is returned,
            // so callers must check for null.
            newInstance.connect();
        } catch (MQException e) {
            LOG.error(e.getMessage(), e);
            try {
                if (newInstance.getManager() != null) {
                    newInstance.getManager().close();
                    newInstance.getManager().disconnect();
                }
            } catch (MQException ex) {
                LOG.error(ex.getMessage(), ex);
            }
            // Callers get null, never a half-connected instance.
            newInstance = null;
        }
        return newInstance;
    }

    /**
     * New instance.
     *
     * @param uri            the uri
     * @param ccsid          the ccsid
     * @param open_options   the open_options
     * @param managerName    the manager name
     * @param queueName      the queue name
     * @param runner         the runner
     * @param rconn          the rconn
     * @return the ibmq info
     */
    public static IbmQInfo newInstance(String uri, int ccsid, int open_options,
                                       String managerName, String queueName, final Runnable runner, final int rconn) {
        if (uri == null || "".equals(uri)) {
            throw new IllegalArgumentException("The URI can not be NULL");
        }
        final IbmQInfo newInstance = new IbmQInfo(uri, ccsid, open_options, managerName, queueName);
        // The connect retries run on a separate thread, so the returned instance may not be
        // connected yet when this method returns.
        final Thread t = new Thread(new Runnable() {
            int count = 0;
            public void run() {
                boolean succeed = false;
                do {
                    try {
                        newInstance.connect();
                        succeed = true;
                    } catch (MQException e) {
                        succeed = false;
                        LOG.error(e.getMessage(), e);
                        try {
                            if (newInstance.getManager() != null) {
                                newInstance.getManager().close();
                                newInstance.getManager().disconnect();
                            }
                        } catch (MQException ex) {
                            LOG.error(ex.getMessage(), ex);
                        }
                    }
                    try {
                        // Waits 5 seconds after every attempt, including a successful one.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while ((rconn == -1 || ++count < rconn) && !succeed);
                // Reached after success or once the retries run out, so the runner also gets an
                // instance that never connected.
                if(runner!=null){
                    ((LoopReceiveRunner)runner).setInfo(newInstance);
                }
            }
        });
        t.start();

        return newInstance;
    }

    /**
     * New instance.
     *
     * @param uri            the uri
     * @param ccsid          the ccsid
     * @param open_options   the open_options
     * @param managerName    the manager name
     * @param queueName      the queue name
     * @param runner         the runner
     * @return the ibmq info
     */
    public static IbmQInfo newInstance(String uri, int ccsid, int open_options,
                                       String managerName, String queueName, final Runnable runner) {
        // Passes -1, so the connection is retried every 5 seconds until it succeeds.
        return newInstance(uri, ccsid, open_options, managerName, queueName, runner, -1);
    }

    /**
     * Connect.
     *
     * @throws MQException
     */
    public void connect() throws MQException {
        // URI / IP地址必须
        int index = 0;
        final String address = url.substring(0, (index = url.indexOf("/")) == -1 ? url.length() : index);

        // CHL / 通道必须
        final String channelName = url.substring((index == -1 ? 0 : index + 1), url.length());

        // An address with no colon leaves one element, so reading the port below throws
        // ArrayIndexOutOfBoundsException.
        final String[] addrPort = address.split(":");
        if (LOG.isDebugEnabled()) {
            LOG.debug("Current Address is " + address);
            LOG.debug("Current ChannelName is " + channelName);
        }
        // MQEnvironment fields are static and shared by every connection in the JVM, so the next
        // step must follow these values before another connect overwrites them.
        synchronized (MQEnvironment.class) {
            MQEnvironment.hostname = addrPort[0];
            MQEnvironment.port = Integer.parseInt(addrPort[1]);
            MQEnvironment.CCSID = charset;
            MQEnvironment.channel = channelName.trim();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Current QueueManager name is " + managerName);
                LOG.debug("Current Queue name is " + queueName.trim());
            }
            // Opening the manager reads the MQEnvironment values set just above, so this must stay
            // after them. A null managerName or queueName fails here with NullPointerException, not
            // MQException.
            setManager(new MQQueueManager(managerName.trim()));
        }

        final int openOptions = options;

        // 获取队列对象
        setQueue(getManager().accessQueue(queueName.trim(), openOptions, null, null, null));
    }
    /**
     * New instance.
     *
     * @param ibmQinfo the ibmq info
     * @return the ibmq info
     */
    public static IbmQInfo newInstance(IbmQInfo ibmQinfo) {
        // Builds a new connection from the stored settings; the source's manager and queue are not
        // reused.
        return newInstance(ibmQinfo.getUrl(), ibmQinfo.getCharset(), ibmQinfo.getOptions(), ibmQinfo.getManagerName(), ibmQinfo.getQueueName());
    }
    /**
     * Gets the QM.
     *
     * @return the QM
     */
    public MQQueueManager getManager() {
        return manager;
    }

    /**
     * Sets the QM.
     *
     * @param manager            the new QM
     */
    public void setManager(MQQueueManager manager) {
        this.manager = manager;
    }

    /**
     * Gets the queue.
     *
     * @return the queue
     */
    public MQQueue getQueue() {
        return queue;
    }

    /**
     * Sets the queue.
     *
     * @param queue            the new queue
     */
    public void setQueue(MQQueue queue) {
        this.queue = queue;
    }

    public String getUrl() {
        return url;
    }

    public int getCharset() {
        return charset;
    }

    public int getOptions() {
        return options;
    }

    public String getManagerName() {
        return managerName;
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("url : ").append(url).append(" queueManagerName : ").append(managerName).append(" queueName : ").append(queueName).append(" charset : ").append(charset);
        return builder.toString();
    }
}
