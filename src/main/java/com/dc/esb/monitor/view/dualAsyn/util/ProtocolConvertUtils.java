/*
 * Builds an AbstractService around a new ProtocolBind from a view Protocol. The protocol type
 * selects a ProtocolConfig class from a static table, and that class is instantiated by
 * reflection, while the config text comes from the saved protocol with the same ID.
 * getProtocolByID finds that saved protocol by scanning every bind that ProtocolBindSvc returns.
 */
package com.dc.esb.monitor.view.dualAsyn.util;

import com.dc.esb.container.core.protocol.ProtocolConfig;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.view.configMng.protocolmng.Protocol;
import com.dc.esb.monitor.view.dualAsyn.protocol.ProtocolBindSvc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProtocolConvertUtils {
	/**
	 * Maps a connector type name to its ProtocolConfig implementation class. The channel and
	 * service connectors of one protocol share a class, Bridge exists only as a service connector,
	 * and JDBCClient stands alone. The map is public and mutable.
	 */
	public static Map<String,String> map = new HashMap<String, String>();
	private static final MyLog logger = MyLogHelper.getFactory().getLog(ProtocolConvertUtils.class);
	public static final String XML_HEADER =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	static{
		map.put("HTTPChannelConnector", "com.dc.esb.container.protocol.http.HTTPProtocolConfig");
		map.put("WSChannelConnector", "com.dc.esb.container.protocol.ws.WSProtocolConfig");
		map.put("JMSChannelConnector", "com.dc.esb.container.protocol.jms.JMSProtocolConfig");
		map.put("TCPChannelConnector", "com.dc.esb.container.protocol.tcp.TCPProtocolConfig");
		map.put("IbmQChannelConnector", "com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig");
		map.put("UDPChannelConnector", "com.dc.esb.container.protocol.udp.UDPProtocolConfig");
		map.put("MemoryQueueChannelConnector", "com.dc.esb.container.protocol.memory.MemoryQueueProtocolConfig");
		map.put("FTPChannelConnector", "com.dc.esb.container.protocol.ftp.FTPProtocolConfig");
		map.put("RESTChannelConnector", "com.dc.esb.container.protocol.rest.RESTProtocolConfig"); 
		
		map.put("HTTPServiceConnector", "com.dc.esb.container.protocol.http.HTTPProtocolConfig");
		map.put("WSServiceConnector", "com.dc.esb.container.protocol.ws.WSProtocolConfig");
		map.put("JMSServiceConnector", "com.dc.esb.container.protocol.jms.JMSProtocolConfig");
		map.put("TCPServiceConnector", "com.dc.esb.container.protocol.tcp.TCPProtocolConfig");
		map.put("IbmQServiceConnector", "com.dc.esb.container.protocol.ibmq.IbmQProtocolConfig");
		map.put("UDPServiceConnector", "com.dc.esb.container.protocol.udp.UDPProtocolConfig");
		map.put("MemoryQueueServiceConnector", "com.dc.esb.container.protocol.memory.MemoryQueueProtocolConfig");
		map.put("FTPServiceConnector", "com.dc.esb.container.protocol.ftp.FTPProtocolConfig");
		map.put("BridgeServiceConnector", "com.dc.esb.container.protocol.bridge.BridgeProtocolConfig");
		map.put("RESTServiceConnector", "com.dc.esb.container.protocol.rest.RESTProtocolConfig"); 
		
		map.put("JDBCClient", "com.dc.esb.container.protocol.jdbc.JDBCProtocolConfig");

	}
	
	public static AbstractService convert2NewProtocolBean(Protocol p){
		AbstractService protocolBean = new AbstractService();
		ProtocolBind protocolBind = new ProtocolBind();
		protocolBind.setProjectid("");
		String protocolDefine = p.getType();
		String configImpl = map.get(protocolDefine);
		ProtocolConfig config = null;
		try {
			// An unmapped type gives a null class name, so Class.forName throws; the exception is
			// logged and the inner bind is set to null instead of aborting the conversion.
			config = (ProtocolConfig) Class.forName(configImpl).newInstance();
		} catch (Exception e) {
			if(logger.isErrorEnabled())
				logger.error(protocolDefine+"协议类型配置初始化失败", e);
		} 
		protocolBind.setInnerBind(config);
		protocolBean.setProtocolBind(protocolBind);
		
		protocolBind.setProtocolId(p.getID());
		
		// p's ID must match a stored protocol, because the config text is read from that stored
		// bind and not from p.
		ProtocolBind protocol = getProtocolByID(p.getID());
		
		String protocolConfig = protocol.getConfig();
		protocolBind.setConfig(protocolConfig);
		
		String requestAdapter = p.getRequestAdapter();
		// Null or blank adapter names are not copied, which leaves whatever ProtocolBind holds by
		// default.
		if (requestAdapter != null && requestAdapter.trim().length() > 0) {
			protocolBind.setRequestAdapter(requestAdapter);
		}
		
		String responseAdaprer = p.getResponseAdaprer();
		if (responseAdaprer != null && responseAdaprer.trim().length() > 0) {
			protocolBind.setResponseAdaprer(responseAdaprer);
		}
		
		return protocolBean;
	}

	/**
	 * 获取协议信息
	 *
	 * @param protocolid
	 * @return ProtocolBind
	 */
	private static ProtocolBind getProtocolByID(String protocolid) {
		// Loads all protocols on every call and returns the first whose ID equals protocolid, or
		// null when none match or the list is null or empty. Every stored bind scanned before a
		// match needs a non-null protocol ID for the equals call.
		ProtocolBindSvc pbs = new ProtocolBindSvc();
		List<ProtocolBind> allProtocols = pbs.getAllProtolcols();
		ProtocolBind one = null;
		if (allProtocols != null && allProtocols.size() > 0) {
			Iterator iterator = allProtocols.iterator();
			while (iterator.hasNext()) {
				ProtocolBind pb = (ProtocolBind) iterator.next();
				if(pb.getProtocolId().equals(protocolid)){
					one = pb;
					break;
				}
			}
		}
		return one;
	}
}
