/*
 * Receives messages from one receiver address, queues them, and forwards each one to the service
 * it is bound for. onMessage appends to recievedMessage and notifies; the thread started by
 * startListener drains the list in batches and hands each message to _sendOne, which runs
 * sendMessage on the executor or on a new thread. sendMessage drops cumulated messages, sets
 * MXSD_TO when there is a next stop, and calls _send, which picks a config through
 * ServiceManagerInTurn and then uses either MemoryTransfer for memory URLs or cached senders, one
 * per logical address. JMS and naming failures go to dealJMSException, which retries when the
 * service has more than one config, and an ESBException raised in a worker ends in sendError.
 * Senders sit in a static map shared by every listener, while the physicalAddresses cache belongs
 * to each instance.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.adaptor.CumulateMessageHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.router.transfer.impls.MemoryTransfer;
import com.dc.esb.container.router.transfer.interfaces.RouterTransfer;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.impls.esb.client.MessageReceiverFactory;
import com.renribex.impls.esb.client.MessageSenderFactory;
import com.renribex.impls.esb.client.util.ErrorHandler;
import com.renribex.interfaces.esb.ESBException;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.IESBConfig;
import com.renribex.interfaces.esb.IMXSDMessage;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.router.IMaddressServiceConfig;
import com.renribex.interfaces.esb.router.IServiceConfig;
import com.renribex.interfaces.esb.security.IKeyManager;
import com.renribex.interfaces.esb.security.ISecurityConfig;
import com.renribex.interfaces.esb.security.ISecurityHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 路由监听器,它本身也是一个消息监听器.
 * 通过一个MessageReceiver接收消息, 再按目标地址使用缓存的MessageSender转发.
 */
public class RouterQueueListener implements IMessageListener {
    private static MyLog log = MyLogHelper.getFactory().getLog(RouterQueueListener.class);

    /**
     * Static, so every RouterQueueListener shares one sender per address key; reads are
     * thread-safe without the lock, and only creation locks this map.
     */
    private static Map senders = new ConcurrentHashMap();

    /**
     * Set through setExecutor; _sendOne reads it for each message, and while it is null every
     * message gets a newly started thread.
     */
    private Executor executor;

    /**
     * Receiver that feeds onMessage; created in the constructor, started by startListener and
     * closed by stopListener.
     */
    private IMessageReceiver listener;

    private RouterSessionCountManager sessionCountManager;

    /**
     * Maps a service name to the Vector built by getPhysicalAddress; filled by loadPhysicalAddress
     * in the constructor and again from initSenderByQueue when an entry is missing or holds an
     * Address whose session count is below 1.
     */
    private ConcurrentHashMap physicalAddresses = new ConcurrentHashMap();

    /**
     * Hand-off queue between onMessage and the drain thread; every access is inside a block
     * synchronized on this list, whose monitor also serves wait and notify.
     */
    private LinkedList recievedMessage = new LinkedList();

    /**
     * Cleared by stopListener to end the drain loop, which checks it again inside the synchronized
     * block after waking.
     */
    private boolean isStarted = true;

    /**
     * Loads the physical address cache first, then creates the receiver for the address and
     * initialises it with this object as its listener; receiving itself begins in startListener.
     */
    public RouterQueueListener(IAddress address)
            throws JMSException {
        sessionCountManager = RouterSessionCountManager.getManager();

        loadPhysicalAddress();

        listener = MessageReceiverFactory.instance(address);
        listener.init(this, address, "");
    }

    /**
     * Resolves the target service, takes the next config for it in turn, and asks ServiceRegister
     * for a physical address from that config, the reply loop and the reply flag; the address URL
     * then decides between in-memory transfer and pooled senders.
     */
    private final void _send(IMXSDMessage mxmsg, Object msg, Properties pro)
            throws JMSException, UnknowServiceException, NamingException,
            IOException, SAXException, ParserConfigurationException {
        //获取消息发送的目标服务名称
        String serviceName = getServiceName(mxmsg, msg);
        //从服务管理类中获取一个ServiceConfig实例.
        IMaddressServiceConfig sc = (IMaddressServiceConfig) ServiceManagerInTurn.getInstance().getNextServiceConf(serviceName);
        //是否为回复消息
        String replyTag = pro.getProperty("MXSD_isReply");
        // Only the text true, in any letter case, marks a reply; a missing property means not a
        // reply.
        boolean isReply = (replyTag != null && replyTag.equalsIgnoreCase("true"));
        // The reply loop is read from the message's own properties rather than pro, and it is used
        // both by findAddress and, for replies, to choose a logical address by IP.
        String replyLoop = mxmsg.getProperties().getProperty("MXSD_REPLY_LOOP");
        //根据配置和位置标记,算出适合的物理地址.
        IAddress address = ServiceRegister.findAddress(sc, replyLoop, isReply);
        String url = address.getProviderURL();
        //如果是内存通讯
        if (url.toLowerCase().startsWith("memory")) {
            if (log.isDebugEnabled()) {
                log.debug("Transfer to " + serviceName + " using MemoryTransfer!");
            }
            //使用MemoryTransfer发送消息,
            RouterTransfer transfer = new MemoryTransfer();
            transfer.send(serviceName, msg, pro, isReply);
        } else {
            //使用MQ发送,找到发送方式的地址.
            if (isReply) {
                // A reply goes to the one logical address that matches the reply loop, and falls
                // back to the address from findAddress when none matches.
                IAddress replyAddress = sc.getLogicalAddressByIp(replyLoop);
                if (replyAddress == null) {
                    replyAddress = address;
                }
                sendWithPool(mxmsg, msg, pro, serviceName, sc, replyLoop, replyAddress);
            } else {
                // A non-reply is sent once to each logical address of the config, in array order;
                // an exception on one address leaves this loop, so later addresses in the array
                // get nothing for that attempt.
                IAddress[] mAddress = sc.getLogicalAddress();
                for (IAddress add : mAddress) {
                    sendWithPool(mxmsg, msg, pro, serviceName, sc, replyLoop, add);
                }
            }
        }
    }

    /**
     * Gets the sender cached under the address's valueOfString, creating it on first use, and
     * sends through it; a null sender after creation is reported as a JMSException.
     */
    private void sendWithPool(IMXSDMessage mxmsg, Object msg, Properties pro,
                              String serviceName, IMaddressServiceConfig sc, String replyLoop, IAddress address)
            throws JMSException, NamingException {
        String senderKey = address.valueOfString();
        IMessageSender sender = (IMessageSender) senders.get(senderKey);

        // The unlocked get serves the common case, and the second get under the lock keeps two
        // threads from both creating a sender for the same key.
        if (sender == null) {
            synchronized (senders) {
                sender = (IMessageSender) senders.get(senderKey);
                if (sender == null) {
                    // May return null when no positive session count is found, which is then
                    // reported as a JMSException.
                    sender = initSenderByQueue(serviceName, replyLoop, address, senderKey,
                            sender);
                }
            }
        }

        if (sender == null) {
            throw new JMSException("Cannot instance messageSender for address [" + senderKey + "]");
        }
        __send(mxmsg, msg, pro, sc, sender, address);
    }

    /**
     * Builds the bytes to send and sends them with the message's correlation ID and the address's
     * delivery mode. A message payload is read and passed through transEncrypt; an ESBException
     * turns pro into an error message carrying the stack trace and error code, with the original
     * message's bytes as body.
     */
    private void __send(IMXSDMessage mxmsg, Object msg, Properties pro,
                        IServiceConfig sc, IMessageSender sender, IAddress address) throws JMSException {
        byte[] msgSend = null;
        if (msg instanceof IMXSDMessage) {
            msgSend = ((IMXSDMessage) msg).readFromMessage();

            // 数据加密处理
            msgSend = transEncrypt(mxmsg, msgSend, sc);
        } else if (msg instanceof ESBException) {
            ESBException esbException = (ESBException) msg;
            if (log.isDebugEnabled()) {
                esbException.printStackTrace();
            }
            try {
                byte[] statckInfo = ErrorHandler.getStackInfo((Throwable) msg);
                // The error text names the original sender and first target, then appends the
                // stack trace bytes decoded with the platform default charset.
                String sError = "Error: Location, From:" + mxmsg.getFrom() + ", to: " + mxmsg.getFirstTo() + "\n" + new String(statckInfo);
                pro.put("MXSD_MSG_TYPE", "MXSD_TYPE_ERROR");
                pro.put("MXSD_ERROR_MSG", sError);
                pro.put("MXSD_ERROR_CODE", esbException.getErrorCode());
                // A reply just loses its reply tag; otherwise the error is sent back by copying
                // MXSD_DISTINCT_FROM into MXSD_DISTINCT_TO.
                if (pro.containsKey("MXSD_REPLY_TAG")) {
                    pro.remove("MXSD_REPLY_TAG");
                } else {
                    pro.put("MXSD_DISTINCT_TO", pro.getProperty("MXSD_DISTINCT_FROM"));
                }
                // The original message bytes go out as read; transEncrypt is not applied on this
                // path.
                msgSend = mxmsg.readFromMessage();
            } catch (Exception e) {
                log.error("create error message error", e);
            }
        }
        sender.send(msgSend, pro,
                mxmsg.getJMSCorrelationID(), address.getDeliveryMode());
        if (log.isDebugEnabled()) {
            log.debug("send message finished...");
        }
    }

    /**
     * Runs sendMessage for one message away from the drain thread. An ESBException from
     * sendMessage is passed to sendError; on the executor path it is printed first, together with
     * any linked exception of a JMSException cause. Anything thrown while scheduling, such as a
     * rejected task or a thread that cannot start, is wrapped and passed to sendError as well.
     */
    private final void _sendOne(final IMXSDMessage msg) {
        try {
            if (executor != null) {
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            // The message is both the header source and the payload, so
                            // getServiceName routes it to its first target.
                            sendMessage(msg, msg);
                        } catch (ESBException e) {
                            e.printStackTrace();
                            Throwable cause = e.getCause();
                            if (cause instanceof JMSException) {
                                Exception linkedException = ((JMSException) cause).getLinkedException();
                                if (linkedException != null) {
                                    linkedException.printStackTrace();
                                }
                            }
                            sendError(msg, e);
                        }
                    }
                });
            } else {
                Thread trd = new Thread(new Runnable() {
                    public void run() {
                        try {
                            sendMessage(msg, msg);
                        } catch (ESBException e) {
                            sendError(msg, e);
                        }
                    }
                });
                trd.start();
            }
        } catch (Throwable jmsex) {
            sendError(msg, new ESBException("0003", jmsex));
        }
    }

    /**
     * Handles a JMS or naming failure from _send: it logs the address of the config most recently
     * chosen for the service, rethrows when the service has at most one config, and otherwise
     * hands the message to reSend. Checked exceptions raised along the way are wrapped in
     * ESBException with the codes shown.
     */
    private void dealJMSException(IMXSDMessage mxmsg, Object msg, Properties pro, Exception exception) throws ESBException {
        try {
            String serviceName = getServiceName(mxmsg, msg);
            // The position most recently handed out by ServiceManagerInTurn indexes the service's
            // config Vector, giving the config that was tried.
            int lastPostion = ServiceManagerInTurn.getInstance().getLastPosition(serviceName);
            //取出上一次使用的ServiceConfig实例
            IServiceConfig sc = (IServiceConfig) RouterManager.getInstance().nameToService(serviceName).get(lastPostion);
            String location = mxmsg.getProperties().getProperty("MXSD_DISTINCT_TO");
            // The resolved address is used only in the warning below.
            IAddress address = getAddress(location, sc);
            log.warn("Can not communication with address " + address + " of service " +
                    "[" + serviceName + "], please review mxsd_process.xml", exception);

            Vector addresses = RouterManager.getInstance().nameToService(serviceName);
            // With at most one config there is no other one to try, so the original exception is
            // wrapped and thrown.
            if (addresses.size() <= 1) {
                throw new ESBException("0002", exception);
            } else {
                reSend(serviceName, mxmsg, msg, pro, addresses);
            }
        } catch (JMSException e) {
            throw new ESBException("0002", e);
        } catch (UnknowServiceException e) {
            throw new ESBException("0001", e);
        } catch (IOException e) {
            throw new ESBException("0001", e);
        } catch (SAXException e) {
            throw new ESBException("0001", e);
        } catch (ParserConfigurationException e) {
            throw new ESBException("0001", e);
        }
    }

    /**
     * Returns the physical address that RouterManager holds for the location and the config's
     * queue name, or the config's own address when it has none.
     */
    private static IAddress getAddress(String location, IServiceConfig sc) throws IOException, SAXException, ParserConfigurationException {
        IAddress address = sc.getAddress();
        String queueName = address.getQueueName();
        IAddress physicalAddress = RouterManager.getInstance().getPhysicalAddress(location, queueName);
        if (physicalAddress != null) {
            address = physicalAddress;
        }
        return address;
    }

    /**
     * Builds one Vector entry per config of the service, in config order. A queue without a
     * location map contributes the config's address itself; otherwise the entry is a HashMap from
     * each location to its physical address. Example: configs on queues A and B, where only B has
     * locations x and y, give [address of A, {x: physical x, y: physical y}].
     */
    private Object getPhysicalAddress(String serviceName)
            throws UnknowServiceException, IOException, SAXException, ParserConfigurationException {
        Vector physicalAddress = new Vector();
        Vector scfgs = RouterManager.getInstance().nameToService(serviceName);
        for (int i = 0; i < scfgs.size(); i++) {
            IAddress destionAddress = ((IServiceConfig) scfgs.get(i)).getAddress();
            String queueName = destionAddress.getQueueName();
            Map locations = PhysicalAddressConfig.getInstance().getLocations(queueName);
            if (locations == null) {
                physicalAddress.add(destionAddress);
            } else {
                Map allLocation = new HashMap();
                Iterator it = locations.keySet().iterator();
                while (it.hasNext()) {
                    String location = (String) it.next();
                    IAddress address = RouterManager.getInstance().getPhysicalAddress(location, queueName);
                    allLocation.put(location, address);
                }
                physicalAddress.add(allLocation);
            }
        }
        return physicalAddress;
    }

    public Map getPyhsicalAddresses() {
        // Returns the cache map itself, so callers see later reloads.
        return physicalAddresses;
    }

    public IMessageReceiver getReceiver() {
        return listener;
    }

    public Map getSenders() {
        // This is the static map, so it holds the senders created by every listener.
        return senders;
    }

    /**
     * A normal message is routed to its first target, while an exception payload goes back to the
     * message's sender; any other payload type raises JMSException.
     */
    private String getServiceName(IMXSDMessage mxmsg, Object msg)
            throws JMSException {
        String serviceName;
        if (msg instanceof IMXSDMessage) {
            serviceName = mxmsg.getFirstTo();
        } else if (msg instanceof Throwable) {
            serviceName = mxmsg.getFrom();
        } else {
            throw new JMSException("Error send type:" + msg.getClass());
        }
        return serviceName;
    }

    /**
     * Runs under the senders lock. It first reloads the physical address cache when the service
     * has no entry or an Address entry whose session count is below 1, logging any failure, then
     * chooses a session count. Only an Address with a positive count gets a sender, which is
     * stored under senderKey and returned; otherwise the sender passed in, null from sendWithPool,
     * comes back.
     */
    private IMessageSender initSenderByQueue(String serviceName, String location, IAddress outbox,
                                             String senderKey, IMessageSender sender) throws JMSException, NamingException {
        int sessionCount = 0;
        //物理地址缺失或线程数为0时重新加载物理地址
        if (serviceName != null && !"".equals(serviceName)) {
            try {
                Object value = physicalAddresses.get(serviceName);
                if (value == null) {
                    loadPhysicalAddress();
                } else {
                    Vector addresses = (Vector) value;
                    for (int i = 0; i < addresses.size(); i++) {
                        //只要有一个地址的线程数为0就重新加载
                        Object itemValue = addresses.get(i);
                        if (itemValue instanceof Address) {
                            if (((Address) itemValue).getSessionCount() < 1) {
                                // Each Address entry with a count below 1 triggers its own full
                                // reload, so one service can rebuild the whole cache several times
                                // here.
                                loadPhysicalAddress();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
            }
        }

        // The manager stores only the all value, so this yields that value for any service name,
        // or 20 when it is absent; the address's own count is used only when the configured value
        // is below 1.
        sessionCount = sessionCountManager.getSessionCount(serviceName);

        if (sessionCount < 1) {
            sessionCount = outbox.getSessionCount();
        }
        if ((outbox instanceof Address) && sessionCount > 0) {
            ((Address) outbox).setSessionCount(sessionCount);
            sender = MessageSenderFactory.instance(outbox);
            sender.init(outbox, serviceName);
            // Storing the sender here lets later sendWithPool calls for the same key skip
            // creation.
            senders.put(senderKey, sender);
            if (log.isDebugEnabled()) {
                log.debug("the value of sessionCount of address " +
                        "[" + senderKey + "] is " + sessionCount);
            }
        } else {
            log.error("sessionCount = [" + sessionCount +
                    "] Cannot instance messageSender...");
        }
        return sender;
    }

    /**
     * Rewrites the cache entry of every service RouterManager lists; entries of services no longer
     * listed remain. A failure partway is logged and keeps the entries already written.
     */
    private void loadPhysicalAddress() {
        Map services = null;
        try {
            services = RouterManager.getInstance().getServices();
            Iterator it = services.keySet().iterator();
            while (it.hasNext()) {
                String serviceName = (String) it.next();
                physicalAddresses.put(serviceName, getPhysicalAddress(serviceName));
            }
        } catch (Exception e) {
            log.error("Get services in router error ", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("Init services list successfully in router...");
        }
    }

    /**
     * When LogInvoker is enabled, hands the message bytes and pro to the manager as an admin
     * message, overwriting MXSD_MSG_TYPE and the admin sub type in pro. A read failure leaves the
     * bytes null, and any other failure only produces a warning.
     */
    private void log(IMXSDMessage msg, Properties pro) {
        try {
            //添加LogInvoker属性
            if (ESBConfig.getConfig().isLogInvokerEnable()) {
                byte[] bytes = null;
                try {
                    bytes = msg.readFromMessage();
                } catch (JMSException e) {
                }
                pro.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
                pro.setProperty("MXSD_ADMIN_SUB_TYPE", "208");
                ManagerFactory.getManager().process(bytes, pro);
            }
        } catch (Throwable ex) {
            if (log.isWarnEnabled()) {
                log.warn("LogInvoker process message error which correlationID is : " + msg.getJMSCorrelationID());
            }
        }
    }

    /**
     * Called by the receiver; it only enqueues the message and wakes the drain thread, so routing
     * work happens off the receiver's call. With debug on it first logs the body decoded as UTF-8.
     */
    public void onMessage(IMXSDMessage msg) {
        // The instanceof test is false only when msg is null.
        if (log.isDebugEnabled() && msg instanceof IMXSDMessage) {
            try {
                byte[] message = msg.readFromMessage();
                log.debug("received message finished");
                log.debug("The received message is :>> " + new String(message, "UTF-8"));
            } catch (JMSException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        synchronized (recievedMessage) {
            recievedMessage.addLast(msg);
            try {
                // notify wakes the drain thread if it waits on this list, and it is called while
                // the lock is held, as Object.notify requires.
                recievedMessage.notify();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Retries the whole send at most size - 1 times, stopping at the first success; each try asks
     * for the next config again, and the last failure is rethrown when every try fails.
     */
    private void reSend(String serviceName, IMXSDMessage mxmsg, Object msg,
                        Properties pro, Vector addresses)
            throws UnknowServiceException, IOException, SAXException, ParserConfigurationException, ESBException {
        // Example: with three configs _send is tried at most twice, with two configs once.
        int size = addresses.size();
        int count = 0;
        Exception last = null;
        while (count < size - 1) {
            try {
                // A successful try returns at once and skips the rethrow below.
                _send(mxmsg, msg, pro); //retry until one send succeeds
                return;
            } catch (Exception e) {
                last = e;
            }

            count++;
        }
        if (last != null) {
            // Reached only when every try failed, so last holds the exception of the final try.
            throw new ESBException("0002", last);
        }
    }

    /**
     * Sends the exception back toward the message's sender through _send, which routes an
     * exception payload by getFrom. Any failure on this path is only logged, so the worker ends
     * without throwing.
     */
    private void sendError(IMXSDMessage mxmsg, ESBException e) {
        Properties pro = null;
        try {
            pro = mxmsg.getProperties();
            if (log.isErrorEnabled()) {
                log.error("Send Error:", e);
            }
            _send(mxmsg, e, pro);
        } catch (Throwable ex) {
            if (log.isErrorEnabled()) {
                log.error("Error handler fail:", ex);
            }
        }
    }

    /**
     * Drops a message that CumulateMessageHelper reports as cumulated; if that check itself fails,
     * the error is logged and the message is still sent.
     */
    private void sendMessage(IMXSDMessage mxmsg, Object msg) throws ESBException {
        //增加对重复消息的处理
        try {
            IESBConfig config = ESBConfig.getConfig();
            Properties pro = mxmsg.getProperties();
            boolean isCumulate = CumulateMessageHelper.isCumulate(pro, config.getNodeType(), config);
            if (isCumulate) return;
        } catch (Throwable e) {
            log.error("deal cumulate message error!", e);
        }

        //获取发送属性
        Properties pro = null;
        try {
            pro = mxmsg.getProperties();
        } catch (JMSException e1) {
            throw new ESBException("0003", e1);
        }

        //判断是否有下一站,如果有,更新本次发送的目标.
        if (mxmsg.getLastTo() != null) {
            try {
                // Errors from rebuildMessage are printed and ignored, so MXSD_TO is still set from
                // getLastTo.
                mxmsg.rebuildMessage();
            } catch (Throwable e) {
                e.printStackTrace(); //捕获所有异常并输出, 这里不向上抛出异常
            }
            pro.put("MXSD_TO", mxmsg.getLastTo());
        }

        //发送消息
        try {
            // Configuration and parsing failures become ESBException at once, while JMS and naming
            // failures go to dealJMSException, which may retry with another config.
            _send(mxmsg, msg, pro);
        } catch (UnknowServiceException e) {
            throw new ESBException("0001", e);
        } catch (IOException e) {
            throw new ESBException("0001", e);
        } catch (SAXException e) {
            throw new ESBException("0001", e);
        } catch (ParserConfigurationException e) {
            throw new ESBException("0001", e);
        } catch (JMSException jmsException) {
            dealJMSException(mxmsg, msg, pro, jmsException);
        } catch (NamingException namingException) {
            dealJMSException(mxmsg, msg, pro, namingException);
        }
    }

    void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Starts the receiver, then a drain thread that waits on recievedMessage, moves every queued
     * message into a local list under the lock, and dispatches them through _sendOne after
     * releasing it, so onMessage is held only during the copy.
     */
    void startListener() throws NamingException, JMSException {
        listener.start();
        new Thread(new Runnable() {
            public void run() {
                ArrayList tempList = new ArrayList();
                while (isStarted) {
                    synchronized (recievedMessage) {
                        // Checked again under the lock so that a stop made before this thread
                        // reached the block is not followed by a wait that nothing ends.
                        if (isStarted) {
                            // A single check guards the wait, so a wake-up with an empty list
                            // copies nothing and the loop goes round again.
                            if (recievedMessage.size() == 0) {
                                try {
                                    recievedMessage.wait();
                                } catch (Exception e) {
                                }
                            }
                            tempList.addAll(recievedMessage);
                            recievedMessage.clear();
                        }
                    }
                    // Dispatch happens outside the lock, so onMessage can keep enqueuing while
                    // this batch is handed out.
                    for (int i = 0; i < tempList.size(); i++)
                        _sendOne((IMXSDMessage) tempList.get(i));
                    tempList.clear();
                }
            }
        }).start();
    }

    /**
     * Setting the flag before notifyAll makes the drain thread leave its loop once it wakes;
     * messages still in the list at that point are left there, and the receiver is closed
     * afterwards.
     */
    void stopListener() {
        //先停止接收线程再关闭接收器
        isStarted = false;
        synchronized (recievedMessage) {
            recievedMessage.notifyAll();
        }
        listener.close();
    }

    /**
     * With encryption on, decrypts with key 0 and re-encrypts with key 1 for the target; returns
     * the bytes to send.
     */
    private final byte[] transEncrypt(IMXSDMessage mxmsg, byte[] data, IServiceConfig sc) throws JMSException {
        // With encryption off the data is returned unchanged.
        if (ESBConfig.getConfig().isEncrypt()) {
            ISecurityConfig conf = SecurityConfig.getInstance();
            IKeyManager km = conf.getKeyManager();
            ISecurityHandler handler = conf.getSecurityHandler();

            // 找出密钥,并先解密
            byte[] keySelf = null;
            keySelf = km.getKey(mxmsg, 0, sc);
            data = handler.decrypt(keySelf, data);

            // 然后再加密
            byte[] keyTo = null;
            keyTo = km.getKey(mxmsg, 1, sc);
            data = handler.encrypt(keyTo, data);
        }
        return data;
    }

}
