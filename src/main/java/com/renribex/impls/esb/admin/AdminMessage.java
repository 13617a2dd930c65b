/*
 * Admin view of an MXSDMessage: the constructor rejects any JMS message that checkMessageType
 * refuses, and getSubType reads MXSD_ADMIN_SUB_TYPE as an int.
 */
package com.renribex.impls.esb.admin;

import com.renribex.impls.esb.MXSDMessage;
import com.renribex.interfaces.esb.admin.IAdminMessage;

import javax.jms.JMSException;
import javax.jms.Message;

public class AdminMessage extends MXSDMessage implements IAdminMessage{

	private Message msg;
	public AdminMessage(Message msg) throws JMSException {
		// super runs first, so MXSD_TO and the other routing headers are parsed before the type
		// check.
		super(msg);
		if(!checkMessageType(msg)){
			throw new ClassCastException("Error Message or Unsupportted Message Type!");
		}
		this.msg = msg;
	}
	
	public int getSubType() throws JMSException{
		return msg.getIntProperty("MXSD_ADMIN_SUB_TYPE");
	}

    /**
     * Accepts only an MXSD_MSG_TYPE of ADMIN_MESSAGE, ignoring case, whose sub type can be read as
     * an int without a JMSException.
     */
    public final static boolean checkMessageType(Message msg){
    	try {
			if(msg == null || msg.getStringProperty("MXSD_MSG_TYPE") == null || !msg.getStringProperty("MXSD_MSG_TYPE")
					.equalsIgnoreCase("ADMIN_MESSAGE")){
				return false;
			}
			msg.getIntProperty("MXSD_ADMIN_SUB_TYPE");
		} catch (JMSException e) {
			return false;
		}
		return true;
	}
}
