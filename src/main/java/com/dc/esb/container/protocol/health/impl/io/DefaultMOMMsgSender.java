/*
 * Sends a health-detection reply through a MessageServer connection for a request described by a
 * MessageSourceBean. The reply headers are gathered into a Properties object. They hold the
 * correlation id under "correlationid", or the request's message id when that id is missing, plus
 * every property drawn from the request. A MOMContext is borrowed from MOMSessionPool by response
 * key and used to send a DCMessage built from the UTF-8 signal and those properties. The context
 * is then returned in a finally block.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.interfaces.io.IJMSMsgSender;
import com.dc.esb.container.protocol.health.interfaces.io.MessageSourceBean;
import com.dc.esb.container.protocol.jms.JMSDataHandler;
import com.dc.esb.container.protocol.jms.util.MOMContext;
import com.dc.esb.container.protocol.jms.util.MOMSessionPool;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.command.IlleageMessageHeaderException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * 基于MessageServer的MOM协议消息发送器
 * 
 * */
public class DefaultMOMMsgSender implements IJMSMsgSender<MessageSourceBean> {
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultMOMMsgSender.class);

	@Override
	public void send(String signal, MessageSourceBean bean) {
		Message reqMessage=bean.getReqMessage();
		try {
			String corrid=reqMessage.getJMSCorrelationID();
			String msgid=reqMessage.getJMSMessageID();
			Properties props=new Properties();
			if(corrid==null){
				corrid=msgid;
				// With both ids null the method logs an error and returns before any context is
				// borrowed.
				if(corrid==null){
				    log.error("Can not find correlation id or message id, send failed!");
					return ;
				}
			}
			if(corrid!=null){
				props.setProperty("correlationid",corrid);
				if(log.isDebugEnabled()){
					log.debug("Set JMSCorrelationID as "+corrid);
				}
			}
			HashMap<String, String> map=JMSDataHandler.drawMessageProperties(reqMessage);
			// Copied properties are set after correlationid, so a request property with that same
			// key replaces it.
			for(String key : map.keySet()){
				props.setProperty(key,map.get(key));
			}
			String respKey=bean.getRespKey();
			MOMContext ctx=MOMSessionPool.getInstance().get(respKey);
			if(ctx!=null){
				try{
					DCMessage msg=JMSDataHandler.assembleMOMMessage(signal.getBytes("UTF-8"),props);
					JMSDataHandler.sendMOMMessage(ctx.getSender(), msg);
				} finally{
					MOMSessionPool.getInstance().releaseSession(respKey, ctx);
				}
			}
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IlleageMessageHeaderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
