/*
 * Client-side MQ connector proxy that sends requests and reads replies over JMS. establish builds
 * one sender session pool per semicolon-separated request queue and one listener per response
 * queue, each keyed by queue name plus provider URL, and destroy tears them all down. send picks a
 * request key round-robin, borrows a session context from MQSessionPool, builds the message and
 * dispatches it by protocol mode: synchronous request/response through the shared
 * MQMessageDataHandler, asynchronous with a recorded timeout, or one-way. receive unpacks a reply
 * that a listener stored in the context under jmsRespMsg. start and stop guard establish and
 * destroy with the isStarted flag.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.exception.management.ExceptionHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ConnectorProxy;
import com.dc.esb.container.protocol.ContextDataHelper;
import com.dc.esb.container.protocol.Reconnectable;
import com.dc.esb.container.protocol.jms.JMSBaseConfig;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.JMSExceptionListener;
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSSourceHandler;
import com.dc.esb.container.protocol.jms.util.MQContext;
import com.dc.esb.container.protocol.jms.util.MQDataSource;
import com.dc.esb.container.protocol.jms.util.MQSessionPool;
import com.dc.esb.container.util.common.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

class MQConsumerProxy implements ConnectorProxy, Reconnectable {
    private static final MyLog log = MyLogHelper.getFactory().getLog(WLConsumerProxy.class);

    private IConnector connector = null;

    private JMSProtocolConfig config;

    /**
     * Data sources behind the request and response pools; establish appends to these lists and
     * destroy closes and empties them.
     */
    private List<MQDataSource> reqDSs = new ArrayList<MQDataSource>();

    private List<MQDataSource> respDSs = new ArrayList<MQDataSource>();

    // 请求多队列Round-Robin处理
    private AtomicLong reqCounter = new AtomicLong();

    /**
     * Number of request keys, set by establish from the request queue list; when it is 1, send
     * skips the counter.
     */
    private int reqKeyCount = 1;

    private AtomicLong respCounter = new AtomicLong();

    private int respKeyCount = 1;

    /**
     * Pool keys, each the queue name followed by the provider URL, in the order the queues are
     * listed; e.g. queue Q1 at URL u gives key Q1u.
     */
    private List<String> reqKeys = new ArrayList<String>();

    private List<String> respKeys = new ArrayList<String>();

    /**
     * Protocol mode as used by send: 0 synchronous request/response, 1 asynchronous, 2 rejected, 3
     * one-way push.
     */
    private int mode;

    private boolean isStarted = false;

    private long recInterval = 5000;

    /**
     * One handler shared by all synchronous sends; in mode 0 establish also registers it as the
     * response-queue listener, so replies are matched to waiting senders by correlation ID.
     */
    private MQMessageDataHandler synSendHandler = new MQMessageDataHandler();

    /**
     * Config and mode are read once here; the connector's config must be a JMSProtocolConfig or
     * the cast fails.
     */
    MQConsumerProxy(IConnector connector) {
        this.connector = connector;
        config = (JMSProtocolConfig) connector.getConfig();
        mode = config.getMode();
    }

    /**
     * Synchronized and idempotent: a second start returns without building pools again, and
     * isStarted is set only after establish succeeds, so a failed establish leaves the proxy
     * stopped.
     */
    public synchronized void start() throws ConnectException {
        if (isStarted())
            return;

        establish();

        if (log.isDebugEnabled())
            log.debug("MQ Client started!");

        isStarted = true;
    }

    /**
     * Synchronized and idempotent; isStarted is cleared only after destroy returns.
     */
    public synchronized void stop() throws ConnectException {
        if (!isStarted())
            return;

        destroy();

        if (log.isDebugEnabled())
            log.debug("MQ Client stopped!");

        isStarted = false;
    }

    public JMSProtocolConfig getConfig() {
        return config;
    }

    /**
     * Replaces the config and mode seen by later sends; pools already built by establish keep the
     * previous queues until they are rebuilt.
     */
    public void setConfig(ProtocolConfig config) {
        this.config = (JMSProtocolConfig) config;
        this.mode = config.getMode();
    }

    public int getProtocolMode() {
        return mode;
    }

    /**
     * Expects a context whose jmsRespMsg holds the reply, as WLClientListener stores it. The
     * correlation and message IDs are published as RGLOBALVAR values, then each response-config
     * header entry is copied into the context; a JMSException becomes an IOException carrying the
     * full trace in its text.
     */
    public Object receive(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，读取数据失败";

            AdaptorHelper.setError(context, "ESB-E-000042", msg);

            throw new IOException(msg);
        }

        Message msg = (Message) context
                .getLocalizedValue("jmsRespMsg");
        Object obj = null;
        try {
            obj = JMSDataHandler.receiveMessage(msg);

            // get JMSMessage header and properties
            String corrid = msg.getJMSCorrelationID();
            ((ITransferableContext) context).setDelocalizedValue(
                    "JMSCorrelationID", corrid,
                    PropertyType.RGLOBALVAR);
            String msgid = msg.getJMSMessageID();
            ((ITransferableContext) context).setDelocalizedValue(
                    "JMSMessageID", msgid,
                    PropertyType.RGLOBALVAR);

            Map<String, String> header = config.getRespConfig().getPropHeader();
            if (header != null) {
                for (String key : header.keySet()) {
                    context.setDelocalizedValue(key, header.get(key));
                }
            }
        } catch (JMSException e) {
            throw new IOException("Read data from MQ message failed: "
                    + ExceptionHelper.fullPrintException(e));
        }

        if (log.isDebugEnabled()) {
            log.debug("MQClient has received response message:\n"
                    + LogHelper.format2String(obj));
        }

        return obj;
    }

    public Object send(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";

            AdaptorHelper.setError(context, "ESB-E-000043", msg);

            throw new IOException(msg);
        }

        Session session = null;
        MessageProducer producer = null;

        Object body = ContextDataHelper.drawOriginalObject(context);

        MQContext mqContext = null;

        String msgid = null;
        String corrid = null;

        Object result = null;
        // Round-robin over request queues: with keys [A, B, C], counter values 0, 1, 2, 3 choose
        // A, B, C, A.
        String reqKey = reqKeyCount == 1 ? reqKeys.get(0)
                : reqKeys.get((int) (reqCounter.getAndIncrement() % reqKeyCount));
        try {
            // Whatever this returns is handed back to the pool in the finally block on every path,
            // including errors.
            mqContext = MQSessionPool.getInstance().get(reqKey);

            session = mqContext.getSession();
            producer = mqContext.getMessageProducer();

            if (log.isDebugEnabled()) {
                log.debug("Session = " + session);
                log.debug("Queuename = " + config.getReqConfig().getQueueName());
                log.debug("Producer = " + producer);
            }

            Message msg = JMSDataHandler.assembleMessage(session, body);

            // Request-config header entries become JMS message properties, applied in every mode
            // before the message is sent.
            Properties props = new Properties();
            Map<String, String> header = config.getReqConfig().getPropHeader();
            if (header != null) {
                for (String key : header.keySet()) {
                    props.setProperty(key, header.get(key));
                }
            }

            // noReturn must equal the string true exactly; any other value, or none, keeps the
            // configured mode.
            boolean oneway = "true".equals(context
                    .getDelocalizedValue("noReturn"));

            // one-way requests are sent in push mode (3)
            int mode = oneway ? 3 : this.mode;

            switch (mode) {
                case 0:
                    // The IDs are removed from the context so they are not reused; the correlation
                    // ID falls back to the message ID, then to the context uuid. E.g. JMSMessageID
                    // m1 with no JMSCorrelationID sends with correlation ID m1.
                    msgid = context.getDelocalizedValues().remove(
                            "JMSMessageID");
                    corrid = context.getDelocalizedValues().remove(
                            "JMSCorrelationID");

                    if (corrid == null && msgid != null)
                        corrid = msgid;

                    if (corrid == null)
                        corrid = context
                                .getDelocalizedValue("uuid");

                    JMSDataHandler.setMessageProperties(msg, props);

                    if (msgid != null)
                        msg.setJMSMessageID(msgid);
                    if (corrid != null)
                        msg.setJMSCorrelationID(corrid);

                    // The read timeout bounds the wait; with 0 or less synSendMQMessage does not
                    // wait, so unless the reply is already in, this ends in the timeout error
                    // below.
                    long timeOut = config.getRespConfig()
                            .getReadTimeout();

                    Message respMsg = null;
                    try {
                        respMsg = synSendHandler.synSendMQMessage(producer, msg, timeOut);
                    } catch (Exception e) {
                        // If the synchronous send fails, the pools are torn down and rebuilt once,
                        // and the old context is not released into the new pool. respMsg stays
                        // null, so the call then reports a timeout.
                        try {
                            destroy();
                            mqContext = null;
                            establish();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }

                    if (log.isDebugEnabled())
                        log.debug("Send message finished!");

                    // Null also covers a request without correlation ID, for which
                    // synSendMQMessage returns null without sending.
                    if (respMsg == null) {

                        String emsg = "JMS response time out in "
                                + config.getRespConfig().getReadTimeout()
                                + " ms";

                        AdaptorHelper.setError(context, "ESB-E-000052", emsg);

                        throw new IOException(emsg);
                    }

                    result = JMSDataHandler.receiveMessage(respMsg);

                    if (log.isDebugEnabled()) {
                        log.debug("JMSClient has received response message:\n"
                                + LogHelper.format2String(result));
                    }

                    // Reply IDs go into the context as RGLOBALVAR values only when non-empty; the
                    // response-config headers are then copied in as receive does.
                    String respCorrid = respMsg.getJMSCorrelationID();
                    if (respCorrid != null && !respCorrid.equals("")) {
                        ((ITransferableContext) context)
                                .setDelocalizedValue(
                                        "JMSCorrelationID",
                                        respCorrid, PropertyType.RGLOBALVAR);
                    }
                    String respMsgid = respMsg.getJMSMessageID();
                    if (respMsgid != null && !respMsgid.equals("")) {
                        ((ITransferableContext) context).setDelocalizedValue(
                                "JMSMessageID", respMsgid,
                                PropertyType.RGLOBALVAR);
                    }

                    Map<String, String> respHeader = config.getRespConfig()
                            .getPropHeader();
                    if (respHeader != null) {
                        for (String key : respHeader.keySet()) {
                            context.setDelocalizedValue(key,
                                    respHeader.get(key));
                        }
                    }

                    break;
                case 1:
                    msgid = context.getDelocalizedValues().remove(
                            "JMSMessageID");
                    corrid = context.getDelocalizedValues().remove(
                            "JMSCorrelationID");

                    if (corrid == null && msgid != null)
                        corrid = msgid;

                    if (corrid == null)
                        corrid = context
                                .getDelocalizedValue("uuid");

                    // The reply comes later through a listener, so only a ctxTimeout is recorded
                    // here, and only when the caller has not set one; a read timeout of 0 falls
                    // back to the container-wide timeout, and the long value is narrowed to int.
                    if (context.getLocalizedValue("ctxTimeout") == null) {
                        int readTimeout = (int) config.getRespConfig()
                                .getReadTimeout();

                        if (readTimeout == 0)
                            readTimeout = ContainerConfig.getInstance()
                                    .getTimeout();

                        context.setLocalizedValue(
                                "ctxTimeout", readTimeout);
                    }

                    JMSDataHandler.setMessageProperties(msg, props);

                    if (msgid != null)
                        msg.setJMSMessageID(msgid);
                    if (corrid != null)
                        msg.setJMSCorrelationID(corrid);

                    // Sent without waiting: result stays null, so send returns null in this mode
                    // and in mode 3.
                    JMSDataHandler.sendMessage(producer, msg);

                    break;
                case 2:
                    throw new IOException(
                            "Psuedo-Asynchrounous mode is not supported!");
                case 3: // 单向请求只用到请求配置。
                    msgid = context.getDelocalizedValues().remove(
                            "JMSMessageID");
                    corrid = context.getDelocalizedValues().remove(
                            "JMSCorrelationID");

                    if (corrid == null && msgid != null)
                        corrid = msgid;

                    if (corrid == null)
                        corrid = context
                                .getDelocalizedValue("uuid");

                    JMSDataHandler.setMessageProperties(msg, props);

                    if (msgid != null)
                        msg.setJMSMessageID(msgid);
                    if (corrid != null)
                        msg.setJMSCorrelationID(corrid);

                    JMSDataHandler.sendMessage(producer, msg);

                    break;
            }
        } catch (JMSException e) {
            // Only JMSException is converted here; other exceptions, such as the timeout
            // IOException, pass through unchanged after the finally block runs.
            throw new IOException("JMS send error: "
                    + ExceptionHelper.fullPrintException(e));
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("Release session with key: " + reqKey);
            }

            MQSessionPool.getInstance().release(reqKey, mqContext);
        }

        return result;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Appends to the key and data-source lists without clearing them, so it is run after destroy
     * or on a fresh instance, as start and the rebuild in send do. Only the first data source
     * created, request or response, gets a JMSExceptionListener built with this proxy.
     */
    public void establish() throws ConnectException {

        JMSBaseConfig reqBC = config.getReqConfig();
        JMSBaseConfig respBC = config.getRespConfig();

        String respQueue = respBC.getQueueName();
        String reqQueue = reqBC.getQueueName();

        String respURL = respBC.getProviderUrl();
        String reqURL = reqBC.getProviderUrl();

        boolean setEListener = false;
        try {
            // mode 0 is synchronous request/response; IO direction 2 is outbound
            if (mode == 0
                    || config.getIODirection() == 2) {
                // Built for mode 0 or outbound IO; e.g. "Q1;Q2" gives two sender pools and
                // reqKeyCount 2.
                String[] queues = reqQueue.split(";");

                reqKeyCount = queues.length;

                for (String queue : queues) {
                    String reqKey = queue + reqURL;

                    MQDataSource reqDS = JMSSourceHandler
                            .createMQSenderSessionPool(config, queue, reqKey, null);

                    if (!setEListener) {
                        reqDS.getConnection().setExceptionListener(
                                new JMSExceptionListener(this));
                        setEListener = true;
                    }

                    reqDSs.add(reqDS);
                    reqKeys.add(reqKey);
                }
            }

            // IO direction 1 is inbound
            if (mode == 0
                    || config.getIODirection() == 1) {

                // Outside mode 0 the listeners are registered without a handler argument; in mode
                // 0 synSendHandler is passed so replies reach waiting synchronous sends.
                if (mode != 0) {
                    String[] queues = respQueue.split(";");
                    respKeyCount = queues.length;

                    for (String queue : queues) {
                        String respKey = queue + respURL;

                        MQDataSource respDS = JMSSourceHandler
                                .registerMQListener(this.connector, config, queue,
                                        respKey, respBC.getSelector());
                        respDSs.add(respDS);
                        respKeys.add(respKey);

                        if (!setEListener) {
                            respDS.getConnection().setExceptionListener(
                                    new JMSExceptionListener(this));
                            setEListener = true;
                        }

                    }

                } else {

                    String[] queues = respQueue.split(";");

                    respKeyCount = queues.length;

                    for (String queue : queues) {
                        String respKey = queue + respURL;

                        MQDataSource respDS = JMSSourceHandler
                                .registerMQListener(this.connector, config, queue,
                                        respKey, respBC.getSelector(), synSendHandler);

                        respDSs.add(respDS);
                        respKeys.add(respKey);
                        if (!setEListener) {
                            respDS.getConnection().setExceptionListener(
                                    new JMSExceptionListener(this));
                            setEListener = true;
                        }

                    }
                }
            }

        } catch (Exception e) {
            // A failure part-way through releases what was built so far via destroy before being
            // reported as ConnectException.
            e.printStackTrace();

            destroy();

            throw new ConnectException(e);
        }

    }

    /**
     * Session pools are destroyed by key before their data sources are closed, and all four lists
     * end empty so the next establish starts fresh. reqKeyCount and respKeyCount keep their values
     * until establish sets them again.
     */
    public void destroy() {
        for (String key : reqKeys)
            MQSessionPool.getInstance().destroy(key);

        for (String key : respKeys)
            MQSessionPool.getInstance().destroy(key);

        while (reqDSs.size() > 0)
            reqDSs.remove(0).close();
        while (respDSs.size() > 0)
            respDSs.remove(0).close();

        reqKeys.clear();
        respKeys.clear();
    }

    /**
     * Interval exposed through Reconnectable; defaults to 5000 and changes only through
     * setInterval.
     */
    public long getInterval() {
        return recInterval;
    }

    public void setInterval(long interval) {
        recInterval = interval;
    }
}
