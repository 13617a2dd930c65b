/*
 * Sends admin messages to a node through the ESB manager and tags each payload with properties for
 * the admin message type, the command as sub-type and the target location. The three overloads
 * send raw bytes, one MessageAction, or a list of them.
 */
package com.dc.esb.monitor.view.dualAsyn.util;

import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.List;
import java.util.Properties;

public class MessageUtil {
	public static byte [] sendToNode(byte [] data,String command,String location){

		try {
			Properties props = new Properties();
			props.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
			props.setProperty("MXSD_ADMIN_SUB_TYPE", command);
			props.setProperty("MXSD_DISTINCT_TO", location);
			return ManagerFactory.getManager().process(data, props);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed send returns null instead of throwing; the MessageAction overload stores
			// that null, and MessageAction.getResponse then returns an empty array.
			return null;
		}
	}
	
	public static MessageAction sendToNode(MessageAction action){
		try {
			// getRequest substitutes an empty array for a null request.
			action.setResponse(sendToNode(action.getRequest(),action.getCommand(),action.getLocation()));
			return action;
		} catch (Exception e) {
			e.printStackTrace();
			return action;
		}
	}
	
	public static List<MessageAction> sendToNode(List<MessageAction> actions){
		// Each action is sent in its own try block, so an exception affects only that action,
		// which then stores a null response.
		for(MessageAction action:actions){
			try {
				Properties props = new Properties();
				props.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
				props.setProperty("MXSD_ADMIN_SUB_TYPE", action.getCommand());
				props.setProperty("MXSD_DISTINCT_TO", action.getLocation());
				byte [] ret = ManagerFactory.getManager().process(action.getRequest(), props);
				action.setResponse(ret);
			} catch (Exception e) {
				e.printStackTrace();
				action.setResponse(null);
			}
		}
		return actions;
	}
}
