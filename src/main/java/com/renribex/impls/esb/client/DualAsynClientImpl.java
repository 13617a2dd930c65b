/*
 * DualAsynClientImpl is a single shared client that starts message receivers for services and
 * sends outgoing messages through senders cached per mailbox. startListener resolves a service's
 * inboxes from the client configuration. It starts one receiver per inbox and records each
 * provider URL plus service name, so the same listener is not started twice. send fills routing
 * headers and picks an outbox by trying service descriptors in order. It checks the outbox's
 * health when there are alternatives, then reuses or creates the sender for that outbox's string
 * key. setClientConfig must be called before any listener or send call, because those read conf.
 */
package com.renribex.impls.esb.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.Address;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.scout.MailboxControllerImpl;
import com.renribex.impls.esb.scout.MailboxScoutImpl;
import com.renribex.interfaces.esb.IAddress;
import com.renribex.interfaces.esb.client.ClientConfigException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IDualAsynClient;
import com.renribex.interfaces.esb.client.IServiceAddress;
import com.renribex.interfaces.esb.communication.IMessageListener;
import com.renribex.interfaces.esb.communication.IMessageReceiver;
import com.renribex.interfaces.esb.communication.IMessageSender;
import com.renribex.interfaces.esb.scout.IMailboxController;
import com.renribex.interfaces.esb.scout.IMailboxScout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class DualAsynClientImpl implements IDualAsynClient{
	
	/**
	 * Keyed by the outbox's valueOfString(); send creates at most one sender per key while holding
	 * this map's lock.
	 */
	private Map<String,IMessageSender> senders = new ConcurrentHashMap();
	/**
	 * Maps each service name to the receivers started for it.
	 */
	private HashMap<String,List<IMessageReceiver>> receivers = new HashMap();
	private IClientConfig conf;
	private int nodeType = ESBConfig.getConfig().getNodeType();
	
	/**
	 * Holds provider URL and service name joined without a separator. startListener compares these
	 * entries ignoring case to skip duplicate listeners.
	 */
	private List<String> url = new ArrayList();
	private IMailboxScout mailboxScout;

	private static DualAsynClientImpl impl = new DualAsynClientImpl();
	private static MyLog log = MyLogHelper.getFactory().getLog(DualAsynClientImpl.class);
	private static IMailboxController mailboxController = MailboxControllerImpl.getInstance();
	public static final String MAILBOX_STRING_VALUE = "mailbox_string_value";
	private DualAsynClientImpl(){
		mailboxScout = new MailboxScoutImpl();
	}
	public static DualAsynClientImpl getInstance(){
		if(impl == null){
			impl = new DualAsynClientImpl();
		}
		return impl;
	}
	
	public void startListener(String serviceName,IMessageListener listener)throws JMSException{
		startListener(serviceName,null,listener);
	}

	public void startListener(String serviceName, String selector,
			IMessageListener listener) throws JMSException {
		if (log.isDebugEnabled()) {
			log.debug("begin to start IMessageListener for service ["
					+ serviceName + "]");
		}
		List<IAddress> inboxs = getInbox(serviceName);
		for (IAddress inbox : inboxs) {
			startListener(inbox, serviceName, selector, listener);
		}
	}
	/**
	 * When receivers already exist for the service, a matching URL entry makes the method return
	 * without starting anything. A new service gets an empty list and its URL entry before the
	 * receiver is built.
	 */
	public void startListener(IAddress inbox,String serviceName, String selector,IMessageListener listener) throws JMSException {
		/* 如果存在listener，则不再另外启动listener，该"知识"有待商确 */
		List msgRecs = receivers.get(serviceName);
		if(msgRecs!=null ){
			for(int i=0;i<url.size();i++){
				if ((inbox.getProviderURL()+serviceName).equalsIgnoreCase(url.get(i))) {
					return;
				}
			}
			url.add(inbox.getProviderURL()+serviceName);
		}else{
			msgRecs = new ArrayList<IMessageReceiver>();
			receivers.put(serviceName, msgRecs);
			url.add(inbox.getProviderURL()+serviceName);
		}
		if(inbox == null)
			throw new ClientConfigException("There is no inbox configuration of service ["+serviceName+"]");
		
		/* 如果serviceAddress显示depend-location是true，但selector未设置(null)，则自动设置为本地地点*/
			if(selector == null && inbox.isLocationDepend()){
				selector = conf.getLocation();
				selector = "MXSD_DISTINCT_TO='"+selector+"'";
				
			}
			
		IMessageReceiver receiver = MessageReceiverFactory.instance(inbox);
		receiver.init(listener,inbox,selector);
		
		// The receiver is registered before start, so close can reach it even if start fails.
		msgRecs.add(receiver);
		receiver.start();
		if (log.isDebugEnabled()) {
			log.debug("IMessageListener for "+serviceName+" url:"
					+ inbox.getProviderURL()
					+ " started successfully");
		}
	}
	
	/**
	 * For the client's own service name, uses the configured inbox. If that inbox is null, or the
	 * name is another service, uses that service's full inbox set.
	 */
	private final List<IAddress> getInbox(String serviceName){
		List<IAddress> inboxs = null;
		IAddress inbox = null;
		/* 如果是消费者启动侦听器，选择消费者指定的特定Inbox */
		if(serviceName.equals(conf.getServiceName())
				){
			inboxs = new ArrayList<IAddress>();
			inbox = conf.getInbox();
			inboxs.add(inbox);
		}
		if(inbox == null){
			inboxs = conf.getServices().getIServiceAddress(serviceName).getInboxSet();
		}
		return inboxs;
	}
	
	public void send(String channelName,String serviceName, byte[] data,
		Properties msgHeaders,final String correlationID,String distinct_to)
		throws JMSException, NamingException {
		//检查mailbox是健康的，如果不健康，则选择其他可用的mailbox
		
		String fromName = channelName == null ? 
	    			conf.getServiceName() :
	    			channelName;
	    	String toName = serviceName;
	    	// MXSD_DISTINCT_TO is only set for a non-empty target, while MXSD_DISTINCT_FROM always
	    	// carries this node's location.
	    	msgHeaders.put("MXSD_FROM", fromName);
	    	msgHeaders.put("MXSD_TO", toName);
	    	if(!(distinct_to==null || distinct_to.length()==0))
	    	msgHeaders.put("MXSD_DISTINCT_TO", distinct_to);
	    	msgHeaders.put("MXSD_DISTINCT_FROM", conf.getLocation());
	    	if (log.isDebugEnabled()) {
				log.debug("from service : " + fromName
						+ " to service : " + toName
						);
			}
			/* 取得发送通道对应的sender，进行消息的发送 */
			IAddress outbox = null;
			String senderKey = "";
			// findMailbox may throw when every outbox of the service fails its check. It also
			// stores the chosen outbox in the headers under MAILBOX_STRING_VALUE.
			outbox = findMailbox(channelName, toName, outbox, msgHeaders);
			senderKey = outbox.valueOfString();
	    	
	    	
	        IMessageSender sender = null;
	    	sender = senders.get(senderKey);
	    	// Double-checked lookup: the second get under the lock stops two threads from each
	    	// building a sender for the same key.
	    	if(sender==null){
	    		synchronized(senders){
	    			sender = senders.get(senderKey);
	    			if(sender==null){
	    				sender = initSenderByQueue(serviceName,
	    					outbox, senderKey, sender);
	    			}
	    		}
	    	}
			
	        /* 在管理监控中，通过不同的消息时间来判断相应的机器时间
	         * 
	         */
	        if (toName != null && toName.equalsIgnoreCase("SystemAdminService")) {
				msgHeaders.put("MXSD_ADMINMESSAGE_TIMESTAMP",
						String.valueOf(System.currentTimeMillis()));
			}
		    // initSenderByQueue returns null when no session count could be found, which surfaces
		    // here as a JMSException.
		    if (sender == null) {
		    	throw new JMSException("Cannot instance messageSender for address [" + senderKey + "]");
		    }
		    sender.send(data, msgHeaders, correlationID, outbox.getDeliveryMode());
	}
	/**
	 * The outbox argument is overwritten before use. The default outbox is used only when no
	 * service address yields one, and that default is not checked.
	 */
	private IAddress findMailbox(String channelName, String toName,
			IAddress outbox, Properties msgHeaders) throws JMSException {
		IServiceAddress serviceAddress = null;
		int findTimes = 0;
		serviceAddress = findServiceAddress(channelName, toName, msgHeaders);
		if(serviceAddress!=null){
			outbox = serviceAddress.getOutAddress();
		}
		if(outbox == null){//如果根据服务循环找不到有效的发送通道，则返回默认发送通道
			outbox = getDefaultOutbox();
		}
		msgHeaders.put(MAILBOX_STRING_VALUE, outbox.valueOfString());
		if(serviceAddress!=null){
			String property = msgHeaders.getProperty("MXSD_DETECTION_MSG");
			if(property != null && property.equalsIgnoreCase("true")){
				/**
				 * 如果发送的是探测消息，则无需 进行轮询服务的所有发送通道，因为无论该通道是否可用，都需要发送该探测消息，
				 * 而且是向特定的mailbox发送消息
				 */
				return outbox;
			}
			// Health checks only run when the service has more than one outbox; a single outbox is
			// returned unchecked.
			int size = serviceAddress.getOutboxSet().size();
			// findTimes counts attempts up to the set size. With three outboxes, the third failed
			// check throws before another address is requested.
			while(size>1 && findTimes++<size){
				boolean beOk = mailboxScout.scout(outbox);
				// An outbox is accepted only if the scout reaches it and the controller has not
				// marked it stopped.
				if(beOk && !(mailboxController.beStopped(outbox))){
					break;
				}
				if(findTimes==size){
					msgHeaders.put(MAILBOX_STRING_VALUE, outbox.valueOfString());
					throw new JMSException("communication with all mailboxs for service "+
							serviceAddress.getServiceName()+" is invalid.");
				}
				// getOutAddress is called again to get the next candidate for the following check.
				outbox = serviceAddress.getOutAddress();
			}
		}
		return outbox;
	}
	private IAddress getDefaultOutbox() throws ClientConfigException {
		IAddress outbox = null;
		outbox = conf.getOutbox();
		if(outbox == null)
			throw new ClientConfigException("There is no suitable outbox ,please review mxsd_client.xml");
		return outbox;
	}
	/**
	 * Descriptors are tried from most to least specific, and the first address with a non-empty
	 * outbox set wins. Node type 2 tries the message's MXSD_DISTINCT_TO first. If none qualifies,
	 * the last address found is returned, which may be null or have no outboxes.
	 */
	private IServiceAddress findServiceAddress(String channelName,
			String toName, Properties msgHeaders) {
		IServiceAddress serviceAddress = null;
		String[] serviceCategory = null;
		if(nodeType == 2){
			serviceCategory = new String[4];
			serviceCategory[0] = msgHeaders.getProperty("MXSD_DISTINCT_TO");
			serviceCategory[1] = getCompositeServiceDesc(channelName, toName);
			serviceCategory[2] = channelName;
			serviceCategory[3] = toName;
		}else{
			serviceCategory = new String[3];
			serviceCategory[0] = getCompositeServiceDesc(channelName, toName);
			serviceCategory[1] = channelName;
			serviceCategory[2] = toName;
		}
		for (int i = 0; i < serviceCategory.length; i++) {
			String serviceDesc = serviceCategory[i];
			if(serviceDesc != null)
				serviceAddress = getServiceAddress(serviceDesc);
			if(serviceAddress!=null && serviceAddress.getOutboxSet().size()>0){
				break;
			}
		}
		return serviceAddress;
	}
	/**
	 * Joins the names with '+'. Channel "A" and service "B" give "A+B"; a null channel becomes
	 * "null+B" through StringBuffer.
	 */
	private String getCompositeServiceDesc(String channelName,
			String toName) {
		StringBuffer specialCompositeService = new StringBuffer();
		specialCompositeService = specialCompositeService.append(channelName)
				.append('+').append(toName);
		return specialCompositeService.toString();
	}
	private IServiceAddress getServiceAddress(String svc) {
		if(svc!=null){
			return conf.getServices().getIServiceAddress(svc);
		}
		return null;
	}
	/**
	 * The session count is the sum over every service outbox whose string equals the key, plus the
	 * default outbox if it matches ignoring case. Two services with outbox X at 2 sessions each,
	 * plus a default X at 1, give 5. The sender is only created and cached when the total is
	 * positive and the outbox is an Address. Otherwise the passed-in sender is returned, which
	 * send passes as null. Callers hold the senders lock.
	 */
	private IMessageSender initSenderByQueue(String serviceName,
			IAddress outbox, String senderKey, IMessageSender sender)
			throws JMSException, NamingException {
		/*通过遍历发送队列来确定当前队列的sessionCount,
		 * 现在就以这种方式为主，因为可能会同一个mailbox
		 * 在多个service配置中均存在。
		 */
		Map services = conf.getServices().getAllService();
		int sessionCount = 0;
		for (Iterator it = services.keySet().iterator(); it.hasNext();) {
			String service = (String) it.next();
			IServiceAddress nServiceAddress = (IServiceAddress) services.get(service);
			ArrayList<IAddress> outboxset = nServiceAddress.getOutboxSet();
			for(int i=0;i<outboxset.size();i++){
				IAddress outAddress = outboxset.get(i);
				if(outAddress != null && outAddress.valueOfString().equals(senderKey))
					sessionCount += outAddress.getSessionCount();
			}
		}
		IAddress defaultOutbox = conf.getOutbox();
		if(defaultOutbox!=null && defaultOutbox.valueOfString().equalsIgnoreCase(senderKey)){
			sessionCount += defaultOutbox.getSessionCount();
		}
		if((outbox instanceof Address) && sessionCount>0){
			((Address)outbox).setSessionCount(sessionCount);
			sender = MessageSenderFactory.instance(outbox);
			sender.init(outbox, serviceName);
			senders.put(senderKey, sender);
			if (log.isDebugEnabled()) {
				log.debug("the value of sessionCount of address ["+senderKey+"] is "+sessionCount);
			}
		}else{
			log.error("sessionCount = ["+sessionCount+"] Cannot instance messageSender...");
			return sender;
		}
		return sender;
	}
	
	public void setClientConfig(IClientConfig conf) {
		this.conf = conf;
	}
	/**
	 * Closes every receiver and sender, then clears the maps. url is cleared too, so later
	 * startListener calls start fresh receivers.
	 */
	public void close() throws JMSException {
		IMessageReceiver receivertemp = null;
		synchronized (receivers) {
			for (Iterator it = receivers.keySet().iterator(); it.hasNext();) {
				String serviceName = (String) it.next();
				List<IMessageReceiver> msgrs = receivers.get(serviceName);
				for (IMessageReceiver msgr : msgrs) {
					msgr.close();
				}
			}
			receivers.clear();
		}
		synchronized (senders) {
			for (Iterator it = senders.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				IMessageSender sender = senders.get(key);
				sender.close();
			}
			senders.clear();
		}
		url.clear();
	}
	
	/**
	 * Adds the receiver without touching url, so startListener's duplicate check does not see it.
	 */
	public void addRecevier(String serviceName,IMessageReceiver receiver){
		List msgRecs = receivers.get(serviceName);
		if(msgRecs == null){
			msgRecs = new ArrayList<IMessageReceiver>();
			receivers.put(serviceName, msgRecs);
		}
		msgRecs.add(receiver);
	}
	
	/**
	 * Drops the service's receivers without closing them or clearing their url entries; use
	 * removeUrl for that.
	 */
	public void removeReceiver(String serviceName){
		if(receivers.containsKey(serviceName))
			receivers.remove(serviceName);
	}
	
	/**
	 * Returns the live internal map, not a copy.
	 */
	public Map getReceivers(){
		return receivers;
	}

	public Map getSenders(){
		return senders;
	}
	public void removeUrl(String urlStr) {
		this.url.remove(urlStr);
	}
}
