/*
 * Handles JMS protocol binds by supplying a JMSProtocolProcessor. Before parsing, it maps the
 * ProviderURL attributes of the request and response elements from logical to physical addresses
 * through the mapping manager. The two elements are handled independently, either may be absent,
 * and validation is inherited unchanged.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.jms.JMSProtocolProcessor;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JMSBindParser extends AbstractParser{
	private static final MyLog log = MyLogHelper.getFactory().getLog(JMSBindParser.class);
	@Override
	public ProtocolProcessor getProtocolProcessor() {
		return new JMSProtocolProcessor();
	}
	public String getPhsicUrl(String logicUrl) {
		try {
			Document doc = DocumentHelper.parseText(logicUrl);
			Element root = doc.getRootElement();
			Element request = root.element("request");
			// The element and its ProviderURL are both optional; whichever is missing is skipped.
			if(request != null){
				Attribute 	hostAttr = request.attribute("ProviderURL");
				if(hostAttr != null && hostAttr.getValue() != null){
					String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(hostAttr.getValue());
					// A null result means no mapping exists, so the logical value stays.
					if(phsicUrl != null ){
						log.debug("apply to address mapping : " + hostAttr.getValue() + "--->" + phsicUrl);
						hostAttr.setValue(phsicUrl);
					}
				}
			}
			// Looked up separately from request, so the two sides may map to different physical
			// addresses.
			Element response = root.element("response");
			if(response != null ){
				Attribute 	hostAttr = response.attribute("ProviderURL");
				if(hostAttr != null && hostAttr.getValue() != null){
					String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(hostAttr.getValue());
					if(phsicUrl != null ){
						log.debug("apply to address mapping : " + hostAttr.getValue() + "--->" + phsicUrl);
						hostAttr.setValue(phsicUrl);
					}
				}
			}
			// Re-serialized even when nothing changed, unlike the HTTP parser's early return.
			return root.asXML();
		} catch (DocumentException e) {
			// Parse failures are logged, and null is returned instead of the text.
			log.error(e, e);
		}
		return null;
	
	}
	
}
