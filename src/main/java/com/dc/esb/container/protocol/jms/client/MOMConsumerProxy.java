/*
 * Runs the MOM side of the JMS client: `establish` opens sender session pools for request queues
 * or registers listeners on response queues. `send` picks a request pool key round-robin, borrows
 * a session, builds the message properties, sends and always returns the session. `receive`
 * unpacks a reply message that a listener has already placed in the context. `start` and `stop`
 * wrap `establish` and `destroy` and flip the started flag that guards both I/O methods.
 */
package com.dc.esb.container.protocol.jms.client;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.adaptor.helper.ContextPropertiesConverter;
import com.dc.esb.container.core.protocol.ConnectException;
import com.dc.esb.container.core.protocol.IConnector;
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
import com.dc.esb.container.protocol.jms.JMSProtocolConfig;
import com.dc.esb.container.protocol.jms.JMSSourceHandler;
import com.dc.esb.container.protocol.jms.MOMExceptionListener;
import com.dc.esb.container.protocol.jms.util.MOMContext;
import com.dc.esb.container.protocol.jms.util.MOMDataSource;
import com.dc.esb.container.protocol.jms.util.MOMSessionPool;
import com.dc.esb.container.util.common.LogHelper;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.impl.command.DCMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

class MOMConsumerProxy implements ConnectorProxy, Reconnectable {

    private static final MyLog log = MyLogHelper.getFactory().getLog(MOMConsumerProxy.class);

    private IConnector connector = null;
    private JMSProtocolConfig config = null;

    // data source for request and response
    private List<MOMDataSource> reqDSs = new ArrayList<MOMDataSource>();
    /**
     * One data source per configured queue, kept alongside the pool keys so `destroy` can clear
     * them together.
     */
    private List<MOMDataSource> respDSs = new ArrayList<MOMDataSource>();

    /**
     * Counter for round-robin selection of request pool keys, which `send` advances on each call
     * when there is more than one queue.
     */
    private AtomicLong al = new AtomicLong();
    /**
     * Set by `establish` to the number of request queues; with 1, `send` always uses the first key
     * and skips the counter.
     */
    private int mod = 1; // default size is 1.

    /**
     * Pool keys are the queue name followed by the provider URL, and they are the handles used
     * with `MOMSessionPool`.
     */
    private List<String> reqKeys = new ArrayList<String>();
    private List<String> respKeys = new ArrayList<String>();

    /**
     * Copied from the config at construction; `send` only sends in mode 1.
     */
    private int mode;

    private boolean isStarted = false;

    /**
     * Value in milliseconds, default 5000, exposed through `getInterval` and `setInterval` for the
     * `Reconnectable` contract.
     */
    private long recInterval = 5000L;

    /**
     * The connector's config must already be set, since the mode is read from it here.
     */
    public MOMConsumerProxy(JMSClientConnector connector) {
        this.connector = connector;
        this.config = connector.getConfig();
        this.mode = config.getMode();
    }

    @Override
    public Object receive(IBaseContext context) throws IOException {
        // The error code is stored on the context before throwing so the caller can report it.
        if (!isStarted()) {
            String msg = "协议没有启动，读取数据失败";
            AdaptorHelper.setError(context, "ESB-E-000042", msg);
            throw new IOException(msg);
        }
        // This is the message `MOMClientListener` stored in the context.
        MessageServerBytesMessage msg = (MessageServerBytesMessage) context.getLocalizedValue("jmsRespMsg");
        Object obj = null;
        try {
            obj = JMSDataHandler.receiveMessage(msg);
            
            // The correlation and message IDs become global context values under the names `send`
            // reads back, so a later send can correlate with this message.
            String corrid = msg.getJMSCorrelationID();
            ((ITransferableContext)context).setDelocalizedValue("JMSCorrelationID", corrid, PropertyType.RGLOBALVAR);

            String msgid = msg.getJMSMessageID();
            ((ITransferableContext)context).setDelocalizedValue("JMSMessageID", msgid, PropertyType.RGLOBALVAR);
            
            // Fixed header entries from the response config are copied into the context as well.
            Map<String, String> header = config.getRespConfig().getPropHeader();
            if (header != null)
            {
                for (String key: header.keySet()) {
                    context.setDelocalizedValue(key, header.get(key));
                }
            }
        } catch (JMSException e) {
            // JMS failures surface as an `IOException` carrying the full exception text.
            throw new IOException("Read data from JMS message failed: " + ExceptionHelper.fullPrintException(e));
        }
        if( log.isDebugEnabled() )
            log.debug("JMSClient has received response message:\n" + LogHelper.format2String(obj));
        return obj;
    }

    @Override
    public Object send(IBaseContext context) throws IOException {
        if (!isStarted()) {
            String msg = "协议没有启动，发送数据失败";
            AdaptorHelper.setError(context, "ESB-E-000043", msg);
            throw new IOException(msg);
        }
        Sender sender = null;
        Object body = ContextDataHelper.drawOriginalObject(context);

        MOMContext ctx = null;
        // Round-robin example: with 3 keys the counter values 0, 1, 2, 3 select keys 0, 1, 2, 0.
        String reqKey = mod == 1 ? reqKeys.get(0) : reqKeys.get((int) (al.getAndIncrement() % mod));
        try {
            ctx = MOMSessionPool.getInstance().get(reqKey);
            sender = ctx.getSender();
            if (log.isDebugEnabled()) {
                log.debug("Queuename = " + config.getReqConfig().getQueueName());
                log.debug("Sender = " + sender);
            }

            // Properties are layered in order: fixed request headers first, then context
            // properties in mode 1, which overwrite equal keys, then the correlation ID.
            Properties props = new Properties();
            Map<String, String> header = config.getReqConfig().getPropHeader();
            if (header != null)
            {
                for (String key: header.keySet()) {
                    props.setProperty(key, header.get(key));
                }
            }
            // Modes 0 and 2 throw inside the try, so the caller sees them wrapped as "JMS send
            // error" and the session is still released.
            switch (this.mode) {
            case 2:
                throw new IOException("Psuedo-Asynchrounous mode is not supported!");
            case 1:
                Properties pro = ContextPropertiesConverter.context2Properties(context);
                Set<Map.Entry<Object, Object>> entrySet = pro.entrySet();
                for(Map.Entry<Object, Object> entry: entrySet) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    props.setProperty(key, value);
                }
                break;
            case 0:
                throw new IOException("Synchronized mode is not supported for MOM!");
            }
            // When both IDs are present the stored correlation ID wins because it is set last;
            // otherwise the incoming message ID becomes the correlation ID.
            String msgid = context.getDelocalizedValue("JMSMessageID");
            String corrid = context.getDelocalizedValue("JMSCorrelationID");
            if(msgid != null) {
                props.setProperty("JMSCorrelationID", msgid);
            }
            if(corrid != null) {
                props.setProperty("JMSCorrelationID", corrid);
            }
            
            DCMessage msg = JMSDataHandler.assembleMOMMessage(body, props);
            JMSDataHandler.sendMOMMessage(sender, msg);
            
            if( log.isDebugEnabled() )
                log.debug("Send message finished!");
        } catch (Exception e) {
            throw new IOException("JMS send error: " + ExceptionHelper.fullPrintException(e));
        } finally {
            if (log.isDebugEnabled())
                log.debug("Release session with key: " + reqKey);
            // The session is returned even when borrowing or sending failed, in which case `ctx`
            // may still be null.
            MOMSessionPool.getInstance().releaseSession(reqKey, ctx);
        }
        // Nothing comes back synchronously; replies arrive through the registered listener.
        return null;
    }

    @Override
    public synchronized void start() throws ConnectException {
        if (isStarted())
            return;
        this.establish();
        if (log.isDebugEnabled()) {
            log.debug("JMS Client started!");
        }
        // The flag is set only after `establish` returns, so a failed establish leaves the proxy
        // stopped.
        isStarted = true;
    }

    @Override
    public synchronized void stop() throws ConnectException {
        if (!isStarted())
            return;
        this.destroy();
        if (log.isDebugEnabled()) {
            log.debug("JMS Client stopped!");
        }
        // The flag is cleared after `destroy`, so a later `start` runs `establish` again.
        isStarted = false;
    }

    @Override
    public void establish() throws ConnectException {
        JMSBaseConfig reqBC = config.getReqConfig();
        JMSBaseConfig respBC = config.getRespConfig();
        String respQueue = respBC.getQueueName();
        String reqQueue = reqBC.getQueueName();

        String respURL = respBC.getProviderUrl();
        String reqURL = reqBC.getProviderUrl();
        boolean setEListener = false;
        try {
            // for send request to server
            if (config.getIODirection() == 2) {
                String[] queues = reqQueue.split(";");
                mod = queues.length;
                for (String queue : queues) {
                    // Each request queue gets its own pool key made from that queue plus URL.
                    String reqKey = queue + reqURL;
                    MOMDataSource reqDS = JMSSourceHandler.createMOMSenderSessionPool(
                            config,
                            queue,
                            reqKey,
                            new MOMExceptionListener(this));
                    reqDSs.add(reqDS);
                    reqKeys.add(reqKey);
                }
            }

            // for recieve response from server
            if (config.getIODirection() == 1) {
                // Response queues are separated by ':', and each one gets its own registered
                // listener and pool key.
                String[] queues = respQueue.split(":");
                for (String queue : queues) {
                    String respKey = queue + respURL;
                    MOMDataSource respDS = JMSSourceHandler.registerMOMListener(this.connector,
                            config, 
                            queue, 
                            respKey,
                            respBC.getSelector(),
                            new MOMExceptionListener(this));
                    respDSs.add(respDS);
                    respKeys.add(respKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Pools already created before the failure are destroyed and the lists emptied, so a
            // retried start begins clean.
            destroy();
            throw new ConnectException(e);
        }
    }

    @Override
    public void destroy() {
        // Every pool is destroyed by key, then all lists are cleared so a later `establish` does
        // not append duplicate keys.
        for (String key : reqKeys) {
            MOMSessionPool.getInstance().destroy(key);
        }
        for (String key : respKeys) {
            MOMSessionPool.getInstance().destroy(key);
        }
        reqDSs.clear();
        respDSs.clear();
        reqKeys.clear();
        respKeys.clear();
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public long getInterval() {
        return this.recInterval;
    }

    @Override
    public void setInterval(long interval) {
        this.recInterval = interval;
    }

}
