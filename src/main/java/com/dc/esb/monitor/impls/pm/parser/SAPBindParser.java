/*
 * Handles SAP protocol binds. It supplies an SAPProtocolProcessor and keeps the base validation
 * result. Before parsing, it replaces the uri attribute of the common element with its mapped
 * physical address when the mapping manager knows one.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.sap.SAPProtocolConfig;
import com.dc.esb.container.protocol.sap.SAPProtocolProcessor;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.interfaces.IBindParser;
import com.dc.esb.monitor.interfaces.IProtocolBind;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SAPBindParser extends AbstractParser{
	private static final MyLog log = MyLogHelper.getFactory().getLog(SAPBindParser.class);
	private static IBindParser instance = null;
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	public static IBindParser getInstance(){
		if(instance == null){
			instance = new SAPBindParser();
		}
		return instance;
	}
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new SAPProtocolProcessor();
	}
	public String validate(IProtocolBind bind){
		String msg=super.validate(bind);
		if(msg==null){
			SAPProtocolConfig binding=(SAPProtocolConfig)bind.getInnerBind();
			if(binding.getBaseConfig().getAshost() == null){
			}
		}
		// msg is never reassigned after the base call, so this returns the base validation's
		// result.
		return msg;
	}
	public String getPhsicUrl(String logicUrl) {
		try {
			Document doc = DocumentHelper.parseText(logicUrl);
			Element root = doc.getRootElement();
			Element comm = root.element("common");
			Attribute 	hostAttr = comm.attribute("uri");
			// With no uri attribute the original text is returned as is, not re-serialized.
			if(hostAttr == null) return logicUrl;
			String host = hostAttr.getValue();
			String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(host);
			// A null lookup means no mapping exists, and the value stays; otherwise the root is
			// re-serialized carrying the physical address.
			if(phsicUrl != null ){
				log.debug("apply to address mapping : " + host + "--->" + phsicUrl);
				hostAttr.setValue(phsicUrl);
			}
			return root.asXML();
		} catch (DocumentException e) {
			// On a parse failure the stack trace is printed and null is returned in place of the
			// text.
			e.printStackTrace();
		}
		return null;
	}
}
