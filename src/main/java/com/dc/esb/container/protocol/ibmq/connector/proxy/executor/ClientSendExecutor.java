/*
 * Sends request messages to one or more IBM MQ queues through pools of pre-opened connections, one
 * pool per configured queue name. init builds the pools; send picks a pool, rotating through them
 * when balancing is on, borrows a connection for at most the idle time, puts the message under
 * syncpoint and commits. A pool whose send fails moves from poolArray to badPoolArray, where the
 * MQConnnectorRecover thread started by the constructor reconnects it and hands it back. Both
 * queues are shared with that thread.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.IbmQInfo;
import com.dc.esb.container.protocol.ibmq.connector.proxy.interfaces.IMessageAttributeHandler;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientSendExecutor extends AbstractSingleExecutor implements SendExecutor {
    private static MyLog LOG = MyLogHelper.getFactory().getLog(ServerSendExecutor.class);

    /**
     * Field initializers run after the super constructor has stored connector, so getConnector()
     * already returns it here; advanced needs config to be set first.
     */
    private IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector().getConfig();

    private Properties advanced = config.getAdvanced();

    private ConcurrentLinkedQueue<BlockingQueue<IbmQInfo>> poolArray = null;

    /**
     * Pools taken out of service after a failed send; MQConnnectorRecover takes from this queue
     * and offers recovered pools back to poolArray.
     */
    private BlockingQueue<BlockingQueue<IbmQInfo>> badPoolArray = new LinkedBlockingQueue<BlockingQueue<IbmQInfo>>();

    private MQConnnectorRecover recover;

    /**
     * Defaults to true; the advanced property isBalancer overrides it through Boolean.valueOf, so
     * any value other than true, ignoring case, turns balancing off.
     */
    private boolean isBalancer = true;

    public ClientSendExecutor(IConnector connector) {
        super(connector);

        // init must run before the recovery object is built, because init replaces poolArray and
        // MQConnnectorRecover keeps the reference it is given. A failing init is only logged.
        try {
            init();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        Object isBalancerObj = advanced.get("isBalancer");
        if (isBalancerObj != null) {
            isBalancer = Boolean.valueOf(isBalancerObj.toString());
        }
        recover = new MQConnnectorRecover(poolArray, badPoolArray);
        recover.start();
    }

    @Override
    public IConnector getConnector() {
        return connector;
    }

    @Override
    public void init() throws Exception {
        IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector().getConfig();
        String providerUrl = config.getRequest().getProviderUrl();
        String connFact = config.getRequest().getConnectionFactory();
        String queueName = config.getRequest().getQueueName();
        // Queue, provider URL and connection factory lists are matched by index, so urls and
        // connFactorys need at least as many entries as queues. For example providerUrl a,b with
        // queueName Q1,Q2 and threadCount 3 gives two pools of three connections each.
        String[] urls = parseConfig(providerUrl);
        String[] connFactorys = parseConfig(connFact);
        String[] queues = parseConfig(queueName);
        int threadCount = config.getRequest().getThreadCount();
        int charset = config.getCommon().getCcsid();
        int reconn = config.getReconn().getCount();
        poolArray = new ConcurrentLinkedQueue<BlockingQueue<IbmQInfo>>();

        BlockingQueue<IbmQInfo> pool;
        for (int i = 0; i < queues.length; i++) {
            poolArray.add(pool = new LinkedBlockingQueue<IbmQInfo>());
            for (int j = 0; j < threadCount; j++) {
                IbmQInfo info = createMQInfo(urls[i], charset, connFactorys[i], queues[i], reconn);
                pool.offer(info);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("ClientSendExecutor initialized successfully.");
        }
    }

    /**
     * Splits on commas without trimming, so spaces around names are kept; a value without a comma
     * gives a one-element array, and String.split drops trailing empty entries, so a,b, gives two.
     * configStr must not be null.
     */
    private String[] parseConfig(String configStr) {
        String[]  urls;
        if (configStr.indexOf(",")!=-1) {
            urls = configStr.split(",");
        } else {
            urls = new String[]{configStr};
        }
        return urls;
    }

    private IbmQInfo createMQInfo(String url, int charset, String connectionFactory, String queueName, int reconn) {

        // MQOO_OUTPUT | MQOO_FAIL_IF_QUIESCING
        int options = 8208;
        return IbmQInfo.newInstance(url, charset, options, connectionFactory, queueName, null, reconn);
    }

    @Override
    public void stop() throws Exception {
        // The recovery thread is stopped first, and its stop clears badPoolArray; only pools still
        // in poolArray are drained and closed below.
        recover.stop();
        if (poolArray != null) {
            BlockingQueue<IbmQInfo> pool = null;
            while ((pool = poolArray.poll()) != null) {
                IbmQInfo sender = null;
                while ((sender = pool.poll()) != null) {
                    // Commit ends any open unit of work before the queue and the manager are
                    // closed.
                    sender.getManager().commit();
                    sender.getQueue().close();
                    sender.getManager().close();
                    sender.getManager().disconnect();
                }
            }
        }
        poolArray.clear();
        if (LOG.isDebugEnabled()) {
            LOG.debug("ClientSendExecutor has been stopped.");
        }
    }

    /**
     * Retries with another pool while a send fails and any healthy pool is left; fails when none
     * took the message.
     */
    @Override
    public Object send(IBaseContext context) throws Exception {
        MQMessage sendMessage = creatMQMessage(context);
        BlockingQueue<IbmQInfo> senderpool = null;
        boolean sendSucceed = false;
        // The rotation from head to tail runs under the poolArray lock that userPoolSend also
        // takes when removing a failed pool, so the two changes never interleave. With balancing
        // off or a single pool the head is always used. A failed pool leaves poolArray, so the
        // next pass tries another; a borrow timeout leaves the pool in place and the loop tries
        // again.
        do {
            if (isBalancer && poolArray.size() > 1) {
                synchronized (poolArray) {
                    senderpool = poolArray.poll();
                    poolArray.offer(senderpool);
                }
            } else {
                senderpool = poolArray.peek();
            }
            sendSucceed = userPoolSend(sendMessage, senderpool);
        } while (!sendSucceed && poolArray.size() > 0);
        if (!sendSucceed) {
            throw new IOException("No queue of [" + config.getRequest().getQueueName() + "] took the message");
        }
        Object result = null;
        // With correlation on, the id the put generated under MQPMO_NEW_MSG_ID in _send is
        // returned; otherwise the result is null.
        if (((IbmQProtocolConfig) getConnector().getConfig()).getResponse().isCorrelation()) {
            result = sendMessage.messageId;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Current messageId is [" + new String((byte[]) result) + "]");
            }
        }
        return result;
    }

    private MQMessage creatMQMessage(IBaseContext context) throws UnsupportedEncodingException, IOException {
        Object originalData = context.getLocalizedValue("originalData");
        // A byte[] is sent unchanged; anything else is sent as its toString() encoded with the
        // configured content encoding. Replies go to the response queue and queue manager from the
        // config.
        byte[] dataBytes = (byte[]) (originalData instanceof byte[] ? originalData :
                originalData.toString().getBytes(config.getCommon().getContentEncoding()));
        MQMessage sendMessage = new MQMessage();
        sendMessage.write(dataBytes);
        sendMessage.replyToQueueName = config.getResponse().getQueueName();
        sendMessage.replyToQueueManagerName = config.getResponse().getConnectionFactory();

        Object obj = advanced.get("msg_attribute_process");
        if (obj != null) {
            processMessageAttr(sendMessage, (String) obj, config, context);
        }
        return sendMessage;
    }

    private boolean userPoolSend(MQMessage sendMessage, BlockingQueue<IbmQInfo> senderpool) {
        IbmQInfo sender = null;
        try {
            // Waits up to the idle time in milliseconds for a free connection; a timeout or
            // interrupt returns false without marking the pool bad.
            sender = senderpool.poll(config.getCommon().getIdle(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (sender == null) {
            return false;
        }
        try {
            _send(sendMessage, sender);
            return true;
        } catch (Exception mqe) {
            // remove returns true for only one caller, so when several threads fail on the same
            // pool it is added to badPoolArray and logged once.
            synchronized (poolArray) {
                if (poolArray.remove(senderpool)) {
                    badPoolArray.add(senderpool);
                    LOG.error("address : [" + sender.toString() + "]  become invalid!", mqe);
                }
            }
            return false;
        } finally {
            // The connection goes back to its pool even after a failure, so a pool handed to the
            // recovery thread keeps all its connections to reconnect.
            if (sender != null) {
                senderpool.offer(sender);
            }
        }
    }

    private void _send(MQMessage sendMessage, IbmQInfo curInfo) throws Exception {
        MQPutMessageOptions options = new MQPutMessageOptions();
        // MQPMO_SYNCPOINT
        options.options += 2;
        // MQPMO_NEW_MSG_ID
        options.options += 64;

        // Up to reconn + 1 puts are tried; only an MQException whose reason code is in the
        // reconnect list leads to a reconnect and another try, and any other error, or a listed
        // one on the last try, is thrown. With reconn = 2 the tries are i = 0, 1, 2; a failed
        // reconnect is thrown at i = 1 but ignored at i = 0, where the next put follows.
        int reconn = config.getReconn().getCount();
        for (int i = 0; i <= reconn; i++) {
            try {
                curInfo.getQueue().put(sendMessage, options);
                LOG.info("The message has been written.");
                // The put runs under syncpoint, so the message becomes visible on the queue only
                // after this commit.
                curInfo.getManager().commit();
                return;
            } catch (Exception e) {
                if (e instanceof MQException) {
                    MQException ex = (MQException) e;
                    if (i == reconn || !config.getReconn().containsCode(ex.reasonCode)) {
                        throw e;
                    }
                    if (config.getReconn().containsCode(ex.reasonCode)) {
                        try {
                            curInfo.connect();
                        } catch (MQException ex1) {
                            if (i == reconn - 1) {
                                throw ex1;
                            }
                        }
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private void processMessageAttr(MQMessage message, String impl, IbmQProtocolConfig config, IBaseContext context) {
        // A blank class name is skipped. The class is loaded through the thread's context class
        // loader and a new instance is made for every message; any failure, including a class that
        // is not an IMessageAttributeHandler, is printed and the send goes on.
        if (impl.trim().length() > 0) {
            try {
                Class classes = null;
                classes = Thread.currentThread().getContextClassLoader().loadClass(impl);
                IMessageAttributeHandler handler = (IMessageAttributeHandler) classes.newInstance();
                handler.process(message, config, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
