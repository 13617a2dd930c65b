/*
 * Converts between application data and JMS or DCMessage messages, and sends them. assembleMessage
 * and receiveMessage are matching halves: byte arrays travel as BytesMessage, strings as
 * TextMessage and other serializable objects as ObjectMessage, and each comes back as the same
 * kind of value. setMessageProperties and drawMessageProperties copy string properties onto and
 * off a message. assembleMOMMessage packs a body and a Properties header into a DCMessage for
 * sendMOMMessage.
 */
package com.dc.esb.container.protocol.jms;

import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.messageclient.interfaces.Sender;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.impl.command.DCMessageImpl;
import com.dc.messageserver.core.impl.command.IlleageMessageHeaderException;
import com.dc.messageserver.util.FormatHeaderUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

public class JMSDataHandler {
	
	public static void sendMessage(MessageProducer sender,Message message)throws JMSException{
		sender.send(message);
	}
	
	public static void sendMOMMessage(Sender sender,DCMessage msg)throws IOException{
		sender.send(msg);
	}
	
	public static Object receiveMessage(Message message)throws JMSException{
		Object obj=null;
		if(message instanceof BytesMessage){
			BytesMessage bm=(BytesMessage)message;
			// The array is sized from getBodyLength, so one readBytes call takes the whole body.
			byte[] bytes=new byte[(int)bm.getBodyLength()];
			bm.readBytes(bytes);
			obj=bytes;
		}
		else if(message instanceof TextMessage){
			obj=((TextMessage)message).getText();
		}
		else if(message instanceof ObjectMessage){
			obj=((ObjectMessage)message).getObject();
		}
		else{
			// Map and stream messages, and any other type, end here.
			throw new JMSException("Unsupported JMS message type: "+message.getJMSType());
		}
		return obj;
	}
	
	public static Message assembleMessage(Session session,Object body)throws JMSException{
		Message msg=null;
		if(body instanceof byte[]){
			msg=session.createBytesMessage();
			((BytesMessage)msg).writeBytes((byte[])body);
		}
		else if(body instanceof String){
			msg=session.createTextMessage();
			((TextMessage)msg).setText((String)body);
		}
		else{
			// Any other body, including null, lands here and is cast to Serializable, so a
			// non-serializable object fails with ClassCastException.
			msg=session.createObjectMessage();
			((ObjectMessage)msg).setObject((Serializable)body);
		}
		return msg;
	}
	
	public static void setMessageProperties(Message msg,Properties props)throws JMSException{
		for(Object obj:props.keySet()){
			String key=String.valueOf(obj);
			// The JMS specification reserves names starting with JMS for JMSX and provider
			// properties, so such keys are skipped rather than set.
			if(key.startsWith("JMS")){
				continue;
			}
			msg.setStringProperty(key, props.getProperty(key));
		}
	}
	
	public static HashMap<String,String> drawMessageProperties(Message msg)throws JMSException{
		HashMap<String,String> props=new HashMap<String,String>();
		Enumeration<String> enums=msg.getPropertyNames();
		while(enums.hasMoreElements()){
			String key=enums.nextElement();
			// getStringProperty converts non-string property values to text, and entries that come
			// back null are left out of the map.
			String value=msg.getStringProperty(key);
			if(value!=null){
				props.put(key, value);
			}
		}
		return props;
	}
	
	public static DCMessage assembleMOMMessage(Object body,Properties header)throws IlleageMessageHeaderException{
		byte[] bytes = ObjectHelper.objectToByteArray(body);
		// A null serialization result becomes an empty body, so DCMessageImpl is given an array.
		bytes = bytes==null?new byte[0]:bytes;
		Map<String,String> hmap = new HashMap<String,String>();
		Set keyset = header.keySet();
		for(Object o:keyset)
			hmap.put((String)o, header.getProperty((String)o));
		DCMessage msg = null;
		
		msg = new DCMessageImpl(FormatHeaderUtil.getInstance().map2bytes(hmap), bytes);
		return msg;
	}
	
	
}
