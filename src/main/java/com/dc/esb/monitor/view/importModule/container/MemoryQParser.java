/*
 * Turns a memory-queue connector XML document into a ProtocolModel for import; ProtocolParser
 * calls it with the parsed document and the resource command. On "add" it reads the root's id,
 * protocolName, mode, ioDirection and side attributes. It builds a ProtocolContent from those and
 * from the request, response and advanced children, and returns it inside a one-element list. For
 * any other command the list holds only the id string. Missing attributes become empty strings
 * rather than nulls, and the advanced element's attributes are flattened through
 * ProtocolParser.getNoteAttribute.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.rest.model.KeyValue;
import com.dc.esb.rest.model.ProtocolAttr;
import com.dc.esb.rest.model.ProtocolContent;
import com.dc.esb.rest.model.ProtocolModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class MemoryQParser {

	@SuppressWarnings("rawtypes")
	public List parse(Document doc,String cmd) throws Exception {
		// Set once from the protocol name, then read by both the request and response loops to
		// decide whether default inbound adapters are attached.
		boolean isIn = false;
		ProtocolModel protocolModel = new ProtocolModel();
		List returnObj = new ArrayList();
		Element root = doc.getRootElement();
		
		String protocolType = root.selectSingleNode("@protocolName") == null ? ""
				: root.selectSingleNode("@protocolName").getText();
		String id = root.selectSingleNode("@id") == null ? "" : root.selectSingleNode("@id").getText();
		if("add".equals(cmd)){
			String communicateType = root.selectSingleNode("@mode") == null ? "" : root
		            .selectSingleNode("@mode").getText();
			String ioDirection = root.selectSingleNode("@ioDirection") == null ? "" : root
		            .selectSingleNode("@ioDirection").getText();
			String side = root.selectSingleNode("@side") == null ? "" : root.selectSingleNode("@side").getText();
	        protocolModel.setId(id);
			protocolModel.setProtocolType(protocolType);
			// Case-sensitive substring test: "MemoryQueueChannelConnector" contains "Channel", so
			// it is treated as inbound with location local_in. A name without it gets local_out
			// and no default adapters.
			if (protocolType.indexOf("Channel") != -1) {
				isIn = true;
				protocolModel.setLocations("local_in");
			} else {
				isIn = false;
				protocolModel.setLocations("local_out");
			}
			ProtocolContent protocolContent = new ProtocolContent();
			protocolContent.setProtocolName(protocolType);
			protocolContent.setId(id);
			protocolContent.setMode(communicateType);
			protocolContent.setIoDirection(ioDirection);
			protocolContent.setSide(side);
			List request = root.selectNodes("request");
			// setRequest is called once per request element, in document order; with no request
			// element it is never called and the content keeps no request.
			for (Iterator it = request.iterator(); it.hasNext();) {
				Node r = (Node) it.next();
				String QueueName = r.selectSingleNode("@QueueName") == null ? "" : r.selectSingleNode(
						"@QueueName").getText();
				String SessionCount = r.selectSingleNode("@SessionCount") == null ? "" : r.selectSingleNode(
						"@SessionCount").getText();
				ProtocolAttr attr = new ProtocolAttr();
				
				attr.setSessionCount(SessionCount);
				attr.setQueueName(QueueName);
				if (isIn) {
					attr.setRequestAdapter("default_protocolAdapter_req_in");
				}
				protocolContent.setRequest(attr);
			}

			List response = root.selectNodes("response");
			for (Iterator it = response.iterator(); it.hasNext();) {
				Node r = (Node) it.next();
				String QueueName = r.selectSingleNode("@QueueName") == null ? "" : r.selectSingleNode(
						"@QueueName").getText();
				String SessionCount = r.selectSingleNode("@SessionCount") == null ? "" : r.selectSingleNode(
						"@SessionCount").getText();
				ProtocolAttr attr = new ProtocolAttr();
				
				attr.setSessionCount(SessionCount);
				attr.setQueueName(QueueName);
				if (isIn) {
					attr.setResponseAdaprer("default_protocolAdapter_res_in");
				}
				protocolContent.setResponse(attr);
			}
			// Requires an advanced child element: root.element returns null when it is absent, and
			// getNoteAttribute then fails on the null. Each of its attributes becomes one KeyValue
			// in lkvm.
			ProtocolAttr advance = new ProtocolAttr();
			List<KeyValue> lkvm = new ArrayList<KeyValue>();
			Element adv = root.element("advanced");
			Map<String, String> map = ProtocolParser.getNoteAttribute(adv);
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				KeyValue kv = new KeyValue();
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				kv.setKey(key);
				kv.setValue(val);
				lkvm.add(kv);
				// The same list instance is set on every pass, so after the loop it holds all the
				// pairs; with no attributes setKeyValue is never called.
				advance.setKeyValue(lkvm);
			}
			protocolContent.setAdvanced(advance);
			protocolModel.setContent(protocolContent);
			returnObj.add(protocolModel);
		}else{
			// Non-add commands only carry the identifier, so the list holds the id string instead
			// of a model. ProtocolParser then skips its project id step, because the first element
			// is not a ProtocolModel.
			returnObj.add(id);
		}
		return returnObj;
	}
	
	/**
	 * Stand-alone entry point: it reads one XML file from disk with external entities and external
	 * DTD loading switched off, then prints the root element back as XML.
	 */
	public static void main(String[] args) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = reader.read(new File("E://1//Memory_PublicService_req.xml"));
		System.out.println(doc.getRootElement().asXML());
	}

}
