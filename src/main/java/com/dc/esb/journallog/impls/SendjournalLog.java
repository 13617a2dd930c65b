/*
 * Decides from journal header fields whether a message goes to JournalLogService, then sends it
 * synchronously with a reply (sendJournalLog) or one-way (sendAsynJournalLog). Both methods use
 * the same routing rule. Both overwrite the admin message fields in the caller's header, with
 * different sub types. The query methods return null and getNodeType returns an empty string.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.interfaces.ISendjournalLog;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class SendjournalLog implements ISendjournalLog{
    private static MyLog log = MyLogHelper.getFactory().getLog(SendjournalLog.class);
    /**
     * An instance field rewritten from journalTimeOut (default 10000) on every sendJournalLog
     * call.
     */
    private int TIME;
	public boolean sendJournalLog(byte[] body,  Properties appHeader) {
		// MXSD_3 and MXSD_r are dereferenced on every call, and MXSD_1, MXSD_s and MXSD_h in the
		// second condition. A missing value throws NullPointerException, which none of the catch
		// clauses handle.
		String nodeType=appHeader.getProperty("MXSD_1");
		String flowStepId = appHeader.getProperty("MXSD_3");
        String flowFlag = appHeader.getProperty("MXSD_r");
        String flowLoc =  appHeader.getProperty("MXSD_s");
        // A non-numeric journalTimeOut throws NumberFormatException before anything is sent.
        TIME=Integer.parseInt(ESBConfig.getConfig().getProperty("journalTimeOut", "10000"));
        if( log.isDebugEnabled() ){
        	log.debug("流水参数，flowFlag=" + flowFlag + " flowloc=" + flowLoc);
        }    	
		ConsumerClient client = ConsumerClient.getInstance();
		appHeader.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeader.setProperty("MXSD_ADMIN_SUB_TYPE", "SYNJOURNALLOGSENDCOMMAND");
		appHeader.setProperty("MXSD_DISTINCT_TO", "adminSrv");
        byte[] resp = null;
        try {
			// A null body is sent as an empty array.
			byte[] respBytes = body == null ? new byte[0]: body;
			String journalService="JournalLogService";
			// Step "4" is sent unless the flag is "3". Otherwise the flag must not be "3", and
			// flag "4" needs MXSD_h "0". Then the location must be "3", the node type "3", or
			// location and node type both "1" or both "2". Example: location "1" with node type
			// "1" is sent; location "1" with node type "2" is not.
			if(flowStepId.equals("4") && !flowFlag.equals("3")){//逻辑流水
			   if(log.isDebugEnabled()){
			    	log.debug("开始传送流水报文到消息队列，esbAppHeader=" + appHeader.toString());
			    }  
				resp = client.send(journalService, respBytes, TIME, appHeader);
			} else if (!flowFlag.equals("3")
					&& (!flowFlag.equals("4") || (flowFlag.equals("4") && appHeader.getProperty("MXSD_h").equals("0")))
					&& (flowLoc.equals("3") ||nodeType.equals("3") || (flowLoc.equals("1") && nodeType.equals("1")) || (flowLoc.equals("2") && nodeType.equals("2")))) {
			    	// 传送流水到消息队列
			    if(log.isDebugEnabled()){
			    	log.debug("开始传送流水报文到消息队列，esbAppHeader=" + appHeader.toString());
			    }
		        resp = client.send(journalService, respBytes, TIME, appHeader);
			}
		} catch (JMSException e) {
			log.error(e);
		} catch (UnknowServiceException e) {
			log.error(e);
		} catch (NamingException e) {
			log.error(e);
		} catch (IllegalAppHeaderException e) {
			log.error(e);
		}
		// A message filtered out by the rule returns false, the same as a send that failed or
		// returned no reply.
		if (resp != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses a timeout of 0 and returns true in every case, including when nothing was sent or a
	 * caught exception occurred.
	 */
	public static boolean sendAsynJournalLog(byte[] body, Properties appHeader) {
		String nodeType=appHeader.getProperty("MXSD_1");
		String flowStepId = appHeader.getProperty("MXSD_3");
        String flowFlag = appHeader.getProperty("MXSD_r");
        String flowLoc =  appHeader.getProperty("MXSD_s");
        if( log.isDebugEnabled() ){
        	log.debug("流水参数，flowFlag=" + flowFlag + " flowloc=" + flowLoc);
        }    	
		ConsumerClient client = ConsumerClient.getInstance();
		appHeader.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		appHeader.setProperty("MXSD_ADMIN_SUB_TYPE", "JOURNALLOGSENDCOMMAND");
		appHeader.setProperty("MXSD_DISTINCT_TO", "adminSrv");
		appHeader.setProperty("MXSD_SENDONEWAY", "true");//异步
        try {
			byte[] respBytes = body == null ? new byte[0]: body;
			String journalService="JournalLogService";
			if(flowStepId.equals("4") && !flowFlag.equals("3")){//逻辑流水
			   if(log.isDebugEnabled()){
			    	log.debug("开始传送流水报文到消息队列，esbAppHeader=" + appHeader.toString());
			    }  

			    client.sendOneWay(journalService, respBytes, 0, appHeader);
			} else if (!flowFlag.equals("3")
					&& (!flowFlag.equals("4") || (flowFlag.equals("4") && appHeader.getProperty("MXSD_h").equals("0")))
					&& (flowLoc.equals("3") ||nodeType.equals("3") || (flowLoc.equals("1") && nodeType.equals("1")) || (flowLoc.equals("2") && nodeType.equals("2")))) {
			    	// 传送流水到消息队列
			    if(log.isDebugEnabled()){
			    	log.debug("开始传送流水报文到消息队列，esbAppHeader=" + appHeader.toString());
			    }
		        client.sendOneWay(journalService, respBytes, 0, appHeader);
			}
		} catch (JMSException e) {
			log.error(e);
		} catch (UnknowServiceException e) {
			log.error(e);
		} catch (NamingException e) {
			log.error(e);
		} catch (IllegalAppHeaderException e) {
			log.error(e);
		}
		return true;
	}


	public List<Map<String, String>> queryJournalLog(Properties propCondition) {
		return null;
	}

	public String queryPkgContent(Properties prop) {
		return null;
	}
	public static String getNodeType() {
		return "";
	}
}
