/*
 * Decides whether a JMS message is a health-detection probe by comparing its body with the
 * configured request signal. A text message matches when its text equals the signal exactly. A
 * bytes message matches when its body length equals the signal length and its bytes equal the
 * signal's UTF-8 bytes. An object message only produces a warning, and any other type or any JMS
 * failure yields false.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.interfaces.io.IJMSMsgFilter;
import com.dc.esb.container.util.common.ByteUtil;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * JMS协议消息过滤器
 * 
 * */
public class DefaultJMSMsgFilter implements IJMSMsgFilter<Message>{
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultJMSMsgFilter.class);

	@Override
	public boolean isDection(Message msg) {
		String signal=PHealthDetConfig.getConfig().getRequestSignal();
		if(msg instanceof TextMessage){
			TextMessage tm=(TextMessage)msg;
			String text="";
			try {
				text = tm.getText();
			} catch (JMSException e) {
				e.printStackTrace();
			}
			if(signal.equals(text)){
				if(log.isDebugEnabled()){
					log.debug("收到探测信息，开始执行健康度探测");
				}
				return true;
			}
		}else if(msg instanceof BytesMessage){
			BytesMessage bm=(BytesMessage)msg;
			try{
				// The length check runs before reading, so a body of a different size is rejected
				// without being consumed, while readBytes advances the message's read position.
				if(signal.length()!=bm.getBodyLength()){
					return false;
				}
				byte[] _rbytes=new byte[(int)bm.getBodyLength()];
				bm.readBytes(_rbytes);
				byte[] _sbytes=signal.getBytes("UTF-8");
				if(!ByteUtil.isEqualBytes(_sbytes, _rbytes)){
					return false;
				}
				if(log.isDebugEnabled()){
					log.debug("收到探测信息，开始执行健康度探测");
				}
				return true;
			} catch (JMSException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return false;
		}else if(msg instanceof ObjectMessage){
			log.warn("ObjectMessage is not supported for detection!");
		}
		return false;
	}

}
