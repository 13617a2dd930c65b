/*
 * Reads reply messages from the configured response queue through a pool of connections opened for
 * input. init fills the pool with as many connections as the response thread count; receive
 * borrows one for at most the idle time, gets a message, returns the connection and yields the
 * message body as a byte array. stop commits, closes and disconnects each connection in the pool
 * at that moment.
 */
package com.dc.esb.container.protocol.ibmq.connector.proxy.executor;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig;
import com.dc.esb.container.protocol.ibmq.connector.IbmQInfo;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;

import java.util.concurrent.TimeUnit;

public class CorrelationRecExecutor extends AbstractSingleExecutor implements ReceiveExecutor {

    private static MyLog LOG = MyLogHelper.getFactory().getLog(CorrelationRecExecutor.class);

    public CorrelationRecExecutor(IConnector connector) {
        super(connector);
        try {
            init();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void stop() throws Exception {
        // The LinkedBlockingQueue iterator is weakly consistent, so removing while iterating is
        // allowed; connections borrowed by receive right now are not in the queue and are not
        // closed here.
        for (IbmQInfo info : queue) {
            info.getManager().commit();
            info.getQueue().close();
            info.getManager().close();
            info.getManager().disconnect();
            queue.remove(info);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("CorrelationReceiveExecutor has been stopped.");
        }
    }

    @Override
    public void init() throws Exception {
        IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector().getConfig();

        int threadCount = config.getResponse().getThreadCount();
        for (int i = 0; i < threadCount; i++) {
            IbmQInfo info = createMQInfo(config);
            queue.offer(info);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("CorrelationReceiveExecutor initialized successfully.");
        }
    }

    private IbmQInfo createMQInfo(IbmQProtocolConfig config) {

        // MQOO_INPUT_AS_Q_DEF | MQOO_FAIL_IF_QUIESCING
        int options = 8193;

        IbmQInfo info = IbmQInfo.newInstance(config.getResponse().getProviderUrl(), config.getCommon().getCcsid(), options
        , config.getResponse().getConnectionFactory(), config.getResponse().getQueueName(), null);
        return info;
    }

    @Override
    public <R>R receive(byte[]... byteArray) throws Exception {
        IbmQProtocolConfig config = (IbmQProtocolConfig) getConnector().getConfig();
        MQGetMessageOptions options = new MQGetMessageOptions();
        options.options++;
        options.waitInterval = config.getResponse().getWaitTime();
        MQMessage message = new MQMessage();
        // With correlation on, only a message whose correlation id equals the first argument is
        // taken, so byteArray must then hold at least one element; with it off the next message is
        // taken and the arguments are ignored.
        if (config.getResponse().isCorrelation()) {
            // MQMO_MATCH_CORREL_ID
            options.matchOptions = 2;
            message.correlationId = byteArray[0];
        }
        IbmQInfo curInfo = queue.poll(config.getCommon().getIdle(), TimeUnit.MILLISECONDS);
        if (curInfo == null) {
            throw new IllegalStateException("No pooled connection became available within the idle time.");
        }
        // Gives the reconnect count plus one get attempts; the last error is passed on.
        for (int i = 0; i <= config.getReconn().getCount(); i++) {
            try {
                curInfo.getQueue().get(message, options);
                break;
            } catch (Exception e) {
                // The connection goes back to the pool before every throw, so a failed get never
                // shrinks it. With a reconnect count of 1, a listed reason code at i = 0 triggers
                // a reconnect and a second get; a failed reconnect at i = 0, which equals count -
                // 1, is thrown, while with higher counts earlier reconnect failures are ignored
                // and the get is retried.
                if (i == config.getReconn().getCount() || !(e instanceof MQException) || !config.getReconn().containsCode(((MQException) e).reasonCode)) {
                    queue.offer(curInfo);
                    throw e;
                }
                if (e instanceof MQException) {
                    MQException ex = (MQException) e;
                    if (config.getReconn().containsCode(ex.reasonCode)) {
                        try {
                            curInfo.connect();
                        } catch (MQException ex1) {
                            if (i == config.getReconn().getCount() - 1) {
                                if (curInfo != null) {
                                    queue.offer(curInfo);
                                }
                                throw ex1;
                            }
                        }
                    }
                }
            }
        }
        if (curInfo != null) {
            queue.offer(curInfo);
        }
        // The whole message body is copied out; the unchecked cast means callers must expect R to
        // be byte[]. The debug text uses the platform default charset.
        byte[] bytes = new byte[message.getDataLength()];
        message.readFully(bytes);
        if (LOG.isDebugEnabled()) {
            LOG.debug("--------------Current received message is [" + new String(bytes) + "]");
        }
        return (R) bytes;
    }

    @Override
    public IConnector getConnector() {
        return connector;
    }
}
