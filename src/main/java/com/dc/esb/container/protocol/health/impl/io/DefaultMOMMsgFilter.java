/*
 * Decides whether a MessageServer bytes message is a health-detection probe. A message whose
 * MXSD_DETECTION_MSG string property is "true" matches at once. Otherwise the body must have the
 * signal's length and the same UTF-8 bytes. JMS and encoding failures are printed and give false.
 */
package com.dc.esb.container.protocol.health.impl.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.health.impl.PHealthDetConfig;
import com.dc.esb.container.protocol.health.interfaces.io.IMOMMsgFilter;
import com.dc.esb.container.util.common.ByteUtil;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;

import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;

/**
 * 基于MessageServer的MOM协议消息过滤器
 * 
 * */
public class DefaultMOMMsgFilter implements IMOMMsgFilter<MessageServerBytesMessage>{
	
	private static final MyLog log=MyLogHelper.getFactory().getLog(DefaultJMSMsgFilter.class);

	@Override
	public boolean isDection(MessageServerBytesMessage msg) {
		String signal=PHealthDetConfig.getConfig().getRequestSignal();
		try {
			if("true".equals(msg.getStringProperty("MXSD_DETECTION_MSG"))){
				if(log.isDebugEnabled()){
					log.debug("收到探测信息，开始执行健康度探测");
				}
				return true;
			}
			// The length check runs before readBytes, so a body of a different size is rejected
			// without being read, while a read of a matching body moves the message's read
			// position.
			if(signal.length()!=msg.getBodyLength()){
				return false;
			}
			byte[] _rbytes=new byte[(int)msg.getBodyLength()];
			msg.readBytes(_rbytes);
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
	}

}
