/*
 * Sends a health-detection reply over JMS for a request described by a MessageSourceBean. The
 * reply reuses the request's correlation id, or its message id when that is missing, and copies
 * the request properties drawn by JMSDataHandler. A JMSContext is borrowed from JMSSessionPool
 * under the bean's response key and used to build and send a bytes reply of the UTF-8 signal. The
 * context is then released in a finally block.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.interfaces.io.IJMSMsgSender;
import com.dc.esb.container.protocol.health.interfaces.io.MessageSourceBean;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.util.JMSContext;
import com.dc.esb.container.protocol.jms.util.JMSSessionPool;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * JMS协议消息发送器
 * 
 * */
public class DefaultJMSMsgSender implements IJMSMsgSender<MessageSourceBean> {
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultJMSMsgSender.class);

	@Override
	public void send(String signal, MessageSourceBean bean) {
		Message reqMessage=bean.getReqMessage();
		try {
			String corrid=reqMessage.getJMSCorrelationID();
			String msgid=reqMessage.getJMSMessageID();
			// When both ids are null the method logs an error and returns without borrowing a
			// session.
			if(corrid==null){
				corrid=msgid;
				if(corrid==null){
				    log.error("Can not find correlation id or message id, send failed!");
					return ;
				}
			}
			HashMap<String, String> map=JMSDataHandler.drawMessageProperties(reqMessage);
			JMSContext ctx=JMSSessionPool.getInstance().get(bean.getRespKey());
			// A null context means the pool returned nothing for this key, and no reply is sent or
			// logged.
			if(ctx!=null){
				try{
					Message ret=JMSDataHandler.assembleMessage(ctx.getSession(), signal.getBytes("UTF-8"));
					if(corrid!=null){
						ret.setJMSCorrelationID(corrid);
						if(log.isDebugEnabled()){
							log.debug("Set JMSCorrelationID as "+corrid);
						}
					}
					for(String key : map.keySet()){
						ret.setStringProperty(key,map.get(key));
					}
					JMSDataHandler.sendMessage(ctx.getQueueSender(), ret);
				} finally{
					// The release runs even when assembling or sending throws, so the borrowed
					// context goes back to the pool under the same key.
					JMSSessionPool.getInstance().releaseSession(bean.getRespKey(), ctx);
				}
			}
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
