/*
 * Connector proxy for the MOM provider. establish registers one listener per request queue and one
 * sender session pool per response queue, recording each under a key in MOMSessionPool, and
 * destroy tears them down by the same keys. Incoming messages reach receive through the context
 * value "jmsReqMsg", which it turns into a payload plus global context variables. send builds a
 * reply with a correlation ID and writes it through a session borrowed from a response pool picked
 * round-robin. start and stop are synchronized and guarded by the isStarted flag, and receive and
 * send refuse to work while it is false.
 */
package com.dc.esb.container.protocol.jms.server;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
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
import com.dc.messageserver.core.impl.command.DCMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Message;

class MOMProviderProxy implements ConnectorProxy, Reconnectable{
	//日志系统
	private static final MyLog log = MyLogHelper.getFactory().getLog(MOMProviderProxy.class);
	
	//JMS接收器
	private IConnector  connector = null;
	
	//协议配置
	private JMSProtocolConfig config = null;

    /**
     * Data sources returned by listener registration, one per request queue; destroy clears them
     * together with reqKeys.
     */
    private List<MOMDataSource> reqDSs = new ArrayList<MOMDataSource>();
	
	//响应数据源列表
	private List<MOMDataSource> respDSs = new ArrayList<MOMDataSource>();
	
	//轮循因子
	private AtomicLong al = new AtomicLong();
	/**
	 * Number of response queues, set by establish; send uses it as the round-robin divisor, and
	 * when it is 1 send skips the counter.
	 */
	private int mod = 1;
	
	/**
	 * Pool keys of the request listeners, each built as queue name + config ID + request provider
	 * URL.
	 */
	private List<String> reqKeys = new ArrayList<String>(); 
	
	//源标识符列表
	private List<String> respKeys = new ArrayList<String>();
	
	//协议模式(0、1、2)
	private int mode;
	
	//服务是否已经启动
	private boolean isStarted = false;

	//最坏情况重连间隔,单位毫秒
	private long recInterval = 5000L;
	
	/**
	 * 构造函数
	 * @param conn
	 */
	MOMProviderProxy(IConnector conn){
		this.connector = conn;
		// The connector must already hold a JMSProtocolConfig, so its setConfig has to run before
		// this proxy is constructed.
		this.config = (JMSProtocolConfig)conn.getConfig();
		this.mode = conn.getProtocolMode();
	}
	
	@Override
	public Object receive(IBaseContext context) throws IOException {
		if (!this.isStarted()){
			String msg = "协议没有启动，读取数据失败";
			AdaptorHelper.setError(context, "ESB-E-000042", msg);
			throw new IOException(msg);
		}
		//获取JMS消息
		MessageServerBytesMessage msg = (MessageServerBytesMessage)context.getLocalizedValue("jmsReqMsg");
		Object obj = null;
		try {
			//获取对象
			obj = JMSDataHandler.receiveMessage(msg);
			
			//获取关联属性
			HashMap<String,String> props = JMSDataHandler.drawMessageProperties(msg);
			// Configured request headers are added after the message properties, so on a duplicate
			// key the configured value wins.
			Map<String,String> reqProps =  this.config.getReqConfig().getPropHeader();
			if (reqProps != null){
				props.putAll(reqProps);
			}
			
			String corrID = null; 
			String msgID = null;
			//获取JMS头部
			switch (mode){
			case 0:
				break;
			// Mode 1 keeps the message and correlation IDs as context variables so that send can
			// later use them as the reply's correlation ID.
			case 1:
				msgID = msg.getJMSMessageID();
				if (msgID != null){
					props.put("JMSMessageID", msgID);
				}
				corrID = msg.getJMSCorrelationID();
				if (corrID != null){
					props.put("JMSCorrelationID", corrID);
				}
				break;
			case 2:
				throw new IOException("Psuedo-Asynchronous mode is not supported for MOM server......");
			}
			//设置属性
			for (String key : props.keySet()){
				((ITransferableContext)context).setDelocalizedValue(key, props.get(key), PropertyType.RGLOBALVAR);
			}
		
			if (log.isDebugEnabled())
				log.debug("JMSServer has received request message:\n" + LogHelper.format2String(obj));
			
			return obj;
		} catch (JMSException e) {
			// JMS failures are rethrown as IOException, the only checked exception this method
			// declares.
			throw new IOException("JMS receive error: " + ExceptionHelper.fullPrintException(e));
		}
	}

	@Override
	public Object send(IBaseContext context) throws IOException{
		if (!this.isStarted()){
			String msg = "协议没有启动，发送数据失败";
			AdaptorHelper.setError(context, "ESB-E-000043", msg);
			throw new IOException(msg);
		}
		//获取原始对象
		Object obj = ContextDataHelper.drawOriginalObject(context);
			
		//获取原始设置属性
		Properties props = new Properties();
		// Starts from all delocalized context values, so variables set by receive travel with the
		// reply unless the response headers added below override them.
		props.putAll(context.getDelocalizedValues());
		
		//轮循算法
		String respKey = (this.mod == 1) ? this.respKeys.get(0) : this.respKeys.get((int) (al.getAndIncrement() % mod));
		// respKey is chosen by taking the shared counter modulo mod: with three response queues,
		// successive sends use keys 0, 1, 2, 0 and so on. The session borrowed here for that key
		// is handed back in the finally block.
		MOMContext ctx = MOMSessionPool.getInstance().get(respKey);
		
		//设置发送属性
		Map<String,String> propHeader = this.config.getRespConfig().getPropHeader();
		if (propHeader != null){
			props.putAll(propHeader);
		}

		try {
			String corrID = null;
			String distinct_to = null;
			switch (mode){
			case 0:
				// Mode 0 answers the original request: its correlation ID, or its message ID if
				// that is null, becomes the reply's correlation ID, and its MXSD_DISTINCT_FROM
				// property becomes the reply's target.
				Message oldmsg = (Message)context.getLocalizedValue("jmsReqMsg");
				corrID = oldmsg.getJMSCorrelationID();
				corrID = (corrID == null)?oldmsg.getJMSMessageID():corrID;
				
				distinct_to = oldmsg.getStringProperty("MXSD_DISTINCT_FROM");
				break;
			case 1:
				// Mode 1 reads the IDs that receive stored in the context; with neither present,
				// the reply goes out without a correlation ID.
				corrID = context.getDelocalizedValue("JMSCorrelationID");
				if (corrID == null){
					corrID = context.getDelocalizedValue("JMSMessageID");
					if (corrID == null && log.isDebugEnabled()){
						log.debug("JMSCorrelationID is not set!");
					}
				}
				break;
			case 2:
				throw new IOException("Psuedo-Asynchronous mode is not supported for JMS server......");
			}
			
			if (corrID != null){
				props.setProperty("correlationid", corrID);
				if (log.isDebugEnabled())
					log.debug("Set JMSCorrelationID as " + corrID);
			}
			// A known target is written to both MXSD_DISTINCT_TO and MXSD_TO, and the message is
			// marked as a reply.
			if ( distinct_to != null){
				props.setProperty("MXSD_DISTINCT_TO", distinct_to);
				props.setProperty("MXSD_REPLY_TAG", "true");
				props.setProperty("MXSD_TO", distinct_to);
				if (log.isDebugEnabled())
					log.debug("Set MXSD_DISTINCT_TO as " + distinct_to);
			}
			
			DCMessage msg = JMSDataHandler.assembleMOMMessage(obj, props);
			
			//发送信息
			JMSDataHandler.sendMOMMessage(ctx.getSender(),msg);
		} catch (Exception e) {
			throw new IOException("JMS send error: " + ExceptionHelper.fullPrintException(e));
		} finally {
			// The borrowed session is returned to the pool under the same key whether sending
			// succeeded or failed.
			if (ctx != null){
				MOMSessionPool.getInstance().releaseSession(respKey, ctx);
			}
		}
		
		// Always returns null; the reply is only written to the response queue.
		return null;
	}

	@Override
	public synchronized void start() throws ConnectException {
		// Repeated calls do nothing while the proxy is started.
		if (this.isStarted())
			return;
		
		// If establish throws, it has already destroyed what it created and isStarted stays false,
		// so start can be called again.
		this.establish();

		if (log.isDebugEnabled())
			log.debug("Start JMS server successfully......");
		
		this.isStarted = true;
	}

	@Override
	public synchronized void stop() throws ConnectException {
		if (!this.isStarted())
			return ;
		
		// All pools are released through destroy before the flag is cleared.
		this.destroy();
		
		if (log.isDebugEnabled())
			log.debug("Stop JMS server successfully......");
	
		this.isStarted = false;
	}

	@Override
	public void destroy() {
		// Destroys every pool entry by the keys recorded in establish, then empties the lists.
		// getRespKeys hands out this same list, so callers see it empty afterwards.
		for (String key : this.reqKeys){
			MOMSessionPool.getInstance().destroy(key);
		}
		for (String key : this.respKeys){
			MOMSessionPool.getInstance().destroy(key);
		}	
		reqDSs.clear();
		respDSs.clear();
		
		this.reqKeys.clear();
		this.respKeys.clear();
	}

	@Override
	public void establish() throws ConnectException {
		JMSBaseConfig respBC =  this.config.getRespConfig();
		JMSBaseConfig reqBC =  this.config.getReqConfig();
		String respQueue = respBC.getQueueName();
		String reqQueue = reqBC.getQueueName();

		String respURL = respBC.getProviderUrl();
		String reqURL = reqBC.getProviderUrl();
		
		boolean setEListener = false;
		// Request listeners are registered in mode 0 or when the IO direction is 1, and response
		// sender pools in mode 0 or when it is 2. Both accept several queues as a ';'-separated
		// list; for example, "A;B" yields the keys "A"+ID+URL and "B"+ID+URL.
		try{
			//监听消息
			if (this.mode == 0 ||this.config.getIODirection() == 1){
				//获取消息列表
				String[] queues = reqQueue.split(";");
				for (String queue : queues){
					String reqKey = queue + this.config.getID() + reqURL;
					// Each listener and each pool gets a MOMExceptionListener built with this
					// proxy as its Reconnectable.
					MOMDataSource reqDS = JMSSourceHandler.registerMOMListener(this.connector,this.config,queue,reqKey,reqBC.getSelector(),new MOMExceptionListener(this));
					this.reqDSs.add(reqDS);
					this.reqKeys.add(reqKey);
				}	
			}
			
			if (this.mode == 0 || this.config.getIODirection() ==  2){
				String[] queues = respQueue.split(";");
				// The response queue count becomes the divisor send uses for round-robin
				// selection.
				this.mod = queues.length;
				for (String queue : queues){
					String respKey = queue + this.config.getID() + respURL;
					MOMDataSource respDS = JMSSourceHandler.createMOMSenderSessionPool(this.config,queue,respKey,new MOMExceptionListener(this));
					this.respDSs.add(respDS);
					this.respKeys.add(respKey);
				}
			}
			
		}catch (Exception e){
			// A failure part-way tears down whatever was already registered before it is rethrown
			// as ConnectException.
			log.error("Start JMS server failed!",e);
			this.destroy();
			throw new ConnectException(e);
		} 
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}
		
	@Override
	public long getInterval() {
		// Reconnect interval in milliseconds; it is 5000 unless setInterval changes it.
		return this.recInterval;
	}
	
	@Override
	public void setInterval(long interval) {
		this.recInterval = interval;
	}
	public List<MOMDataSource> getRespDS(){
		return this.respDSs;
	}
	
	/**
	 * Returns the live list, not a copy; MOMServerListener checks it to decide whether this proxy
	 * needs starting.
	 */
	public List<String> getRespKeys(){
		return this.respKeys;
	}
}
