/*
 * Builds a dom4j document for a protocol from a ProtocolModel. The root element is named after the
 * protocol type and holds the id, mode, direction and side as attributes. Its child elements take
 * their attributes from the content's common, request, response and advanced key-value lists.
 * Json2XmlUtil uses the document's XML text as the configuration for connector names it has no
 * short name for.
 */
package com.dc.esb.rest.util;

import com.dc.esb.rest.model.KeyValue;
import com.dc.esb.rest.model.ProtocolContent;
import com.dc.esb.rest.model.ProtocolModel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CommonProtocolPacker {
	public Document getURI(ProtocolModel protocolModel){
		ProtocolContent content = protocolModel.getContent();
		Document doc = DocumentHelper.createDocument();
		//生成根节点
		Element root = doc.addElement("protocol."+protocolModel.getProtocolType());
		//生成根节点属性
		root.addAttribute("protocolName", protocolModel.getProtocolType());
		root.addAttribute("id", protocolModel.getId());
		root.addAttribute("mode", content.getMode());
		root.addAttribute("ioDirection", content.getIoDirection());
		root.addAttribute("side", content.getSide());
		
		Element common = root.addElement("common");
		// The common, request and response lists are read without a null check, so the model must
		// supply all three. If a key repeats within one list, dom4j replaces the attribute, so the
		// last value wins.
		for(KeyValue kv:content.getCommon().getKeyValue()){
			common.addAttribute(kv.getKey(), kv.getValue());
		}
		
		Element request = root.addElement("request");
		for(KeyValue kv:content.getRequest().getKeyValue()){
			request.addAttribute(kv.getKey(), kv.getValue());
		}
		
		Element response = root.addElement("response");
		for(KeyValue kv:content.getResponse().getKeyValue()){
			response.addAttribute(kv.getKey(), kv.getValue());
		}
		Element advanced = root.addElement("advanced "); 
		// Only the advanced list may be absent; the element is then left without attributes.
		if(content.getAdvanced().getKeyValue() != null){
			for(KeyValue kv:content.getAdvanced().getKeyValue()){
				advanced.addAttribute(kv.getKey(), kv.getValue());
			}
		}
		
		return doc;
	}
}
