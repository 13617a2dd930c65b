/*
 * Keeps JMS topic publishers and subscribers grouped by service name, using the addresses read
 * from TopicConf. The constructor opens publishers and starts two background threads. Each thread
 * takes failed addresses from pubQue or subQue, retries them, and adds the connections that open
 * to initPubtopic or initSubtopic. publish picks a connection for the service in turn; if the send
 * fails, it drops that connection and queues its address for reconnection. Subscribers open only
 * after subscribersReady registers a handler, and each received message's string properties and
 * bytes body are passed to that handler. close posts a new TopicAddress that each thread tests
 * with isBreak, waits for both threads to finish, then closes every resource; reset runs close,
 * reloads the configuration, rebuilds both maps and restarts the threads.
 */
package com.renribex.impls.esb.client.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 
 * 类名称：     TopicClient
 * 类描述：     topic消息订阅管理，发布者实例，订阅者通道管理
 */

public class TopicClient implements MessageListener {

	private static  MyLog log = MyLogHelper.getFactory().getLog(TopicClient.class);

	/**
	 * Built when the class initialises, so this constructor's threads start then and getInstance
	 * normally returns this object.
	 */
	private static TopicClient topicClient	= new TopicClient();

	/** 消息发布和订阅配置操作类 */
	private TopicConf	conf	= null;
	
	/** 线程休眠时间 */
	private static	int	SLEEPTIME = 2000;
	
	/** 消息处理接口实例 */
	private IServiceHandler handler = null;
	
	/** 发布断开连接队列 */
	private BlockingQueue<TopicAddress> pubQue = new LinkedBlockingQueue<TopicAddress>();
	
	/** 订阅断开连接队列 */
	private BlockingQueue<TopicAddress> subQue = new LinkedBlockingQueue<TopicAddress>();
	
	/** 消息发布- 发布者 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<PubResource>> initPubtopic = new ConcurrentHashMap<String, ConcurrentLinkedQueue<PubResource>>();
    
	/** 消息发布  - 订阅者 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<SubResource>> initSubtopic = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SubResource>>();
	
	/** 后台线程执行控制  */
    private boolean stop = true;
    
    /** 判断消息发送者状态 */
    private static boolean pubState = true;
    
    /** 判断消息接收者状态 */
    private static boolean subState = true;
	
    /** reconnect 线程状态 */
    private boolean reconSubBreak = false;
    /**
     * Each reconnect thread clears its flag when its run starts and sets it when run leaves the
     * loop; close polls until both are true.
     */
    private boolean reconPubBreak = false;

	public synchronized boolean isPubState() {
		return pubState;
	}

	public static synchronized  void setPubState(boolean State) {
		pubState = State;
	}

	public synchronized boolean isSubState() {
		return subState;
	}

	public static synchronized  void setSubState(boolean State) {
		subState = State;
	}

	private TopicClient(){
		try{
			conf = TopicConf.getInstance();
		}catch(Exception e2){
			e2.printStackTrace();
		}
		//初始化publish连接
		initPub(initPubtopic);
    	
        // stop must be false before the threads start, because each run loop only continues while
        // stop is false.
        stop = false;
        
		// Subscribers are not opened here, but the subscriber reconnect thread starts now and
		// blocks on subQue until an address is queued.
		Thread t1 = new Thread(new reConnectPublish(),"topicClient-reConnectPublish");
		t1.start();
		
    	//topic重新连接订阅者
		Thread t2 = new Thread(new reConnectSubscrib(),"topicClient-reConnectSubscrib");
		t2.start();
	}
	
	/** 初始化发布者*/
	private  ConcurrentHashMap<String, ConcurrentLinkedQueue<PubResource>> initPub(ConcurrentHashMap<String, ConcurrentLinkedQueue<PubResource>> tempPubtopic) {
		
		//取配置文件里面的配置信息 - 发布者
		Map<String,List<TopicAddress>> topicOutAddres =  conf.getOutTopics();

		// Each configured outbox address gets one PubResource. If the constructor throws, or the
		// resource reports getConnError, the address goes to pubQue for the reconnect thread, so
		// the map holds only connections that opened.
		Iterator<Map.Entry<String,List<TopicAddress>>> outIter = topicOutAddres.entrySet().iterator();
		//遍历发布
		for (;outIter.hasNext();) {
			List<TopicAddress> allAddress = outIter.next().getValue();
			for(TopicAddress address:allAddress){
				String servicename = address.getServiceName();
				PubResource pubResource = null;
				try{	
					pubResource = new PubResource(address);
				}catch(Exception e){
					log.error("Topic pub connect address error "+address.getProviderURL());
				}
				if(null == pubResource || pubResource.getConnError()){
					try {
						pubQue.put(address);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				else{
					// A queue is created for a service name on its first success; for example, two
					// working outbox addresses for service A give one queue holding two
					// PubResources.
					ConcurrentLinkedQueue<PubResource> list = tempPubtopic.get(servicename);
					if(list == null){
						list = new ConcurrentLinkedQueue<PubResource>();
						tempPubtopic.put(servicename, list);
					}
					list.add(pubResource);
				}
			}
		}
		// Returns the map it was given, so reset can fill a fresh map and assign it.
		return tempPubtopic;
	}
    
    /**
     * 
     * 类名称：            reConnectSubscrib
     * 类描述：            重新连接订阅 内部线程类
     */
    class reConnectSubscrib implements Runnable{

	    public void run() {
	    	reconSubBreak =false;
			while(!stop){
		    	String serviceName = null;
		    	TopicAddress address = null;
		    	try {
		    		// take blocks until an address arrives; an address whose isBreak is true, as
		    		// posted by close, ends the loop.
		    		address = subQue.take();
		    		if(address.isBreak()){  //判断中断
		    			break;
		    		}
			    	serviceName = address.getServiceName();
			    	
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A new SubResource is built for each attempt with this client as listener, so its
				// messages arrive in onMessage.
				SubResource subresource = new SubResource(address,TopicClient.this);
	    		try{
	    			subresource.start();
	    		}catch(Exception e){
	    			e.printStackTrace();
	    			subresource.close();
	    			subresource = null;
	    		}
	    		if(subresource == null || !subresource.getState()){
	    			try {
						// Sleeping before the requeue paces the retries: an address that keeps
						// failing is tried again about every 2000 ms instead of in a tight loop.
						Thread.sleep(SLEEPTIME);
		    			subQue.put(address);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    		else{
					// The list is put back after the add, which also registers a list created just
					// above.
					ConcurrentLinkedQueue<SubResource> list = initSubtopic.get(serviceName);
			    	if(list == null){
			    		list = new ConcurrentLinkedQueue<SubResource>();
			    	}
			    	list.add(subresource);
			    	initSubtopic.put(serviceName,list);
	    		}
			}
			reconSubBreak = true;
	    }
    }
	
    /**
     * 
     * 类名称：            reConnectPublish
     * 类描述：            重新连接发送 内部线程类
     */
    class reConnectPublish implements Runnable{
	
	    public void run() {
	    	reconPubBreak = false;
	    	String serviceName = null;
	    	while(!stop){ 	
	    		TopicAddress address = null;
	    		try {
		    		address = pubQue.take();
		    		if(address.isBreak()){  //判断中断
		    			break;
		    		}
		    		serviceName = address.getServiceName();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PubResource pubResource = null;
				try{
					pubResource = new PubResource(address);
				}catch(Exception e){
					e.printStackTrace();
					pubResource = null;
				}
				// Same retry rule as for subscribers: wait SLEEPTIME, then queue the address
				// again.
				if(null == pubResource || pubResource.getConnError()){
					try {
						Thread.sleep(SLEEPTIME);
						pubQue.put(address);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else{
					ConcurrentLinkedQueue<PubResource> list = initPubtopic.get(serviceName);
					if(list == null)
						list = new ConcurrentLinkedQueue<PubResource>();
					list.add(pubResource);
					initPubtopic.put(serviceName, list);
				}
			}
	    	reconPubBreak = true;
	    }
    }
	
	   /** 创建publish对象 */
		public static TopicClient getInstance()
				throws SAXException, IOException,ParserConfigurationException{
			
			if (topicClient == null) {
				synchronized (TopicClient.class) {
					if (topicClient== null) {
						topicClient = new TopicClient();
					}
				}
			}
			return topicClient;
		}

	/**  更新消息配置 */
	public synchronized void setTopicConf(TopicConf conf){
		// Only changes the source used by later initPub and initSub calls; open connections are
		// kept.
		this.conf = conf;
	}

	/**
	 * 消息发布
	 * servicename 服务名，msg 消息主体，appHeaders 消息头
	 */
	public synchronized void publish(String serviceName,byte[] msg,Properties appHeaders){
		
		// Synchronized on the instance, so publish, close, reset, setTopicConf and the add methods
		// never overlap on one client.
		PubResource pubResource = null;
		try{
		   pubResource = findSuccessPubRsource(serviceName);
		}catch(Exception e){
			e.printStackTrace();		
			log.equals(" pubResource error !! ");
		}
		if(pubResource == null){
			// With no open publisher for the service, the message is dropped and only an error is
			// logged.
			log.error("没有可用的  publish , 消息发送失败！");
		}else{
			try{
				// Any exception from the send removes this resource from its service's queue and
				// queues its address, so the thread opens a fresh PubResource; this message is not
				// sent again.
				pubResource.publish(msg,appHeaders);
				if(log.isDebugEnabled())
					log.debug("========the send message is==== [ "+ new String(msg)+" ]");	
			}catch (Exception e) {
				ConcurrentLinkedQueue<PubResource> topicArray = initPubtopic.get(serviceName);
				if(topicArray != null)
					topicArray.remove(pubResource);
				try {
					pubQue.put(pubResource.addr);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				log.error("Send "+pubResource.addr.getProviderURL() +" Error !!"+serviceName);
			}
		}
	}
	
	
	private PubResource  findSuccessPubRsource(String serviceName) {
		PubResource pubResource = null;
		ConcurrentLinkedQueue<PubResource> topicArray = initPubtopic.get(serviceName);
		if(topicArray==null){
			return null;
		}
		// Works as round-robin: it polls the head and, if healthy, puts it back at the tail and
		// returns it. For example, [A,B,C] becomes [B,C,A] and A is returned, so the next call
		// returns B. Resources reporting getConnError are removed and their address goes to
		// pubQue; if all fail, the queue ends empty and null is returned.
		while(topicArray.size()!=0){
			PubResource temp = topicArray.poll();
			if(temp.getConnError()){
				try {
					pubQue.put(temp.addr);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else{
				pubResource = temp;
				topicArray.offer(pubResource);
				break;
			}
		}
		return pubResource;
	}

	/**
	 * 消息接收入口 ： 用户通过这个接口将服务处理类注册进来
	 */
	public synchronized  void subscribersReady(IServiceHandler handler){
		// The handler is set before initSub opens subscribers, because onMessage reads it on each
		// delivery.
		this.handler = handler;
		// Each call opens every configured inbox again and adds the new subscribers to the
		// existing lists.
		initSub(initSubtopic);
	}
	
	/** 初始化订阅者*/
	private   ConcurrentHashMap<String, ConcurrentLinkedQueue<SubResource>> initSub(ConcurrentHashMap<String, ConcurrentLinkedQueue<SubResource>> tempSubtopic){
		//取配置文件里面的配置信息 - 订阅者
		Map<String,List<TopicAddress>> topicInAddres = conf.getInTopics();
		
		Iterator<Map.Entry<String,List<TopicAddress>>> inIter = topicInAddres.entrySet().iterator();
		for (; inIter.hasNext();) {
			List<TopicAddress> allInAddress = inIter.next().getValue();
			for(TopicAddress address:allInAddress){
				String sername = address.getServiceName();
				// Follows initPub, except that start can throw after construction; a failed start
				// is closed, and when getState is false the address is handed to subQue.
				SubResource sub = new SubResource(address ,this);
				try{
					sub.start();			
				}catch(Exception e2){
					e2.printStackTrace();
					sub.close();
				}
				if(!sub.getState()){
					try {
						subQue.put(address);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					ConcurrentLinkedQueue<SubResource> list = tempSubtopic.get(sername);
					if(list == null){
						list = new ConcurrentLinkedQueue<SubResource>();
						tempSubtopic.put(sername,list);
					}
					list.add(sub);
				}
			}
		}
		return tempSubtopic;
	}
	
	/** 消息主体接收接口 */
	public void onMessage(Message msg) {
		if(log.isDebugEnabled())
			log.debug("received a message...");
		byte[] body =null;
		Properties headers =  new Properties();
		try{
			// If reading a property fails, headers stays the empty Properties created above.
			headers = getMsgProperties(msg);
		}catch(JMSException e1){
			if(log.isErrorEnabled())
				log.error("Get message properties error...");
		}
		// Only a BytesMessage body is read; any other message type leaves body null, so nothing is
		// dispatched.
		if (msg instanceof BytesMessage) {
			BytesMessage bmsg = (BytesMessage) msg;
			try {
				body = readFromMessage(bmsg);		
				if(log.isDebugEnabled())
					log.debug("the received message is [ "+ new String(body)+" ]");
			} catch (JMSException e) {
				if(log.isErrorEnabled())
					log.error("Read message body error " + e);
			}
		}
		if(handler == null){
			log .error(" message handler is null!");
		}else if(body != null)
			//调用用户提供的接口
			handler.dispatch(null,body,headers);
	}
	
	/**
	 * Copies only properties whose string value is non-null; if the property names cannot be
	 * listed, the result is empty.
	 */
	private Properties getMsgProperties(Message msg) throws JMSException{
		Properties headers = new Properties();
		  Enumeration em= null;
		try{
			em = msg.getPropertyNames();
		}catch(JMSException e ){
		
		}
		  if( em!=null ){
	          while( em.hasMoreElements() ){
	              String key = (String)em.nextElement();
	              String value = msg.getStringProperty(key);
	              if(value!=null)
	              headers.put(key, value);
	          }
	      }
		return headers;
	}
	
	private byte[] readFromMessage(BytesMessage message) throws JMSException{
		// reset rewinds the body to its start. The buffer has the full body length, so the first
		// readBytes normally fills it and the next returns -1; for example, a 10-byte body gives
		// one write of 10 bytes. The final reset leaves the message readable again.
		message.reset();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] bytes = new byte[(int)message.getBodyLength()];
		long len = 0;
		while((len = message.readBytes(bytes))!=-1){
			bout.write(bytes, 0, (int)len);
		}
		message.reset();
		return bout.toByteArray();
	}
	

	/** 退出释放线程*/
	 public synchronized void close(){
		
		 // stop is set first so each thread leaves after its current take. The queues are cleared
		 // so the two new addresses put next are taken at once.
		 stop = true;
		try {
			pubQue.clear();
			subQue.clear();
			pubQue.put(new TopicAddress());
			subQue.put(new TopicAddress());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Polls every 1000 ms until both threads have set their flags, so no thread adds to the
		// maps while they are emptied below.
		while (!reconPubBreak||!reconSubBreak) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Drops any addresses that were queued before the threads stopped.
		pubQue.clear();
		subQue.clear();

		// Every resource is polled off and closed before the maps are cleared.
		synchronized (initPubtopic) {
			Set<String> keySet = initPubtopic.keySet();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String servicename =it.next();
				ConcurrentLinkedQueue<PubResource> temp = initPubtopic.get(servicename);
				while(!temp.isEmpty()){
				PubResource pubResource = temp.poll();
				log.debug("close the pubResouce URL" + pubResource.addr.getProviderURL() + " servicename:" +pubResource.addr.getServiceName());
				pubResource.close();
				}
			}
			initPubtopic.clear();
		}
		
		synchronized (initSubtopic) {
			Set<String> keySetSub = initSubtopic.keySet();
			Iterator<String> itSub = keySetSub.iterator();
			while(itSub.hasNext()){
				String servicename = itSub.next();
				ConcurrentLinkedQueue<SubResource> tempSub = initSubtopic.get(servicename);
				if(tempSub != null && tempSub.size() !=  0){
					while(!tempSub.isEmpty()){
						SubResource subResource = tempSub.poll();
						log.debug("close the SubResouce URL" + subResource.addr.getProviderURL() + " servicename:"+subResource.addr.getServiceName());
						subResource.close();
					}
				}
			}
			initSubtopic.clear();
		}
		 
	}
	/** jms重置（清空原有连接，重新初始化）*/
	 public synchronized void reset() throws SAXException, IOException,ParserConfigurationException{
		 // close must finish first. It leaves stop true and both flags set; stop is cleared below,
		 // and the new threads clear their own flags when they start.
		 this.close();
		 conf = TopicConf.reset();
		 // Fresh maps are filled and then assigned. Subscribers reopen with the handler kept from
		 // subscribersReady, or with null if none was registered.
		 ConcurrentHashMap<String, ConcurrentLinkedQueue<PubResource>> tempPubtopic = new ConcurrentHashMap<String, ConcurrentLinkedQueue<PubResource>>();
		 ConcurrentHashMap<String, ConcurrentLinkedQueue<SubResource>> tempSubtopic = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SubResource>>();
		 //初始化publish连接
		 initPubtopic = initPub(tempPubtopic);
		 initSubtopic = initSub(tempSubtopic);
	    	
		 stop = false;
	        
		Thread t1 = new Thread(new reConnectPublish(),"topicClient-reConnectPublish");
		t1.start();
		
	    	//topic重新连接订阅者
		Thread t2 = new Thread(new reConnectSubscrib(),"topicClient-reConnectSubscrib");
		t2.start();
		if(log.isDebugEnabled())
			log.debug( " Reset suceess !! ");
	 }
	 
    /** 手动添加发送者 */
    public synchronized void addPublisher(String servicename,TopicAddress address){
    	// Uses the same rule as initPub for a single address, but stores it under the caller's
    	// servicename rather than the address's own.
    	PubResource pubResource = null;
    	try{	
    		pubResource = new PubResource(address);
    	}catch(Exception e){
    		log.error("Topic pub connect address error "+address.getProviderURL());
    	}
    	if(null == pubResource || pubResource.getConnError()){
    		try {
    			pubQue.put(address);
    		} catch (InterruptedException e1) {
    			e1.printStackTrace();
    		}
    	}
    	else{
	    	ConcurrentLinkedQueue<PubResource> list = initPubtopic.get(servicename);
	    	if(list == null){
	    		list = new ConcurrentLinkedQueue<PubResource>();
	    		initPubtopic.put(servicename, list);
	    	}
	    	list.add(pubResource);
    	}
    }

    /** 手动添加接收者*/
    public synchronized  void addSubscribers(String servicename,TopicAddress address){
    	// Uses the same rule as initSub for a single address, stored under the caller's
    	// servicename.
    	SubResource sub = new SubResource(address,this);
       	try{
			sub.start();
		}catch(Exception e2){
			e2.printStackTrace();
			sub.close();
		}
		if(!sub.getState()){
    		try {
				subQue.put(address);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}else{
			ConcurrentLinkedQueue<SubResource> list = initSubtopic.get(servicename);
	    	if(list == null){
	    		list = new ConcurrentLinkedQueue<SubResource>();
	    		initSubtopic.put(servicename,list);
	    	}
	    	list.add(sub);
		}
    }

	/**
     * 
     * 类名称：      updateClient
     * 类描述：      内部线程类，主要用于验证配置文件更改
     */
    class updateClient implements Runnable{
		 /**
		  * Checks the configuration file every 2000 ms. On any change, it reloads TopicConf and
		  * resets the singleton client, which rebuilds every connection whether or not the
		  * addresses changed.
		  */
		 public void run() {
	            while (true) {
	                //判断配置文件是否修改
	                boolean beModified = conf.fileBeModified();
	                // 配置文件修改后清除全部连接，重新建立连接（不论地址是否修改）
					if (beModified) {
						try {
							conf.reset();
							getInstance().reset();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	                try {
	                    Thread.sleep(2000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }

	        }
       }

	

	/**
	 * For test
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		ESBConfig.setRoot("E:\\test\\topic\\in_conf");
		//先订阅再发布
		TopicConf conf = TopicConf.getInstance();
		Properties appHeaders = new Properties();
		appHeaders.setProperty("head", "value");

		TopicClient client = TopicClient.getInstance();
		client.setTopicConf(conf);

		client.subscribersReady(new com.renribex.interfaces.esb.client.IServiceHandler() {
			public byte[] dispatch(String serviceName, byte[] msg,Properties addHeaders) {
				System.out.println("=======receive msg==============" + new String(msg));
				return msg;
			}
		});
		// The subscriber is registered before the loop, so messages published to ctxbox1 every 100
		// ms can be received and printed.
		int i = 0 ;
		while(true) {
			client.publish("ctxbox1",("test "+i++).getBytes(), appHeaders);
			Thread.sleep(100);
		}
	}
}
