/*
 * Turns an imported HTTP protocol definition, given as a dom4j document, into a ProtocolModel when
 * cmd is add, and otherwise only reports the root id. For add, the root attributes fill the model
 * and its ProtocolContent. The common, request, response, advanced and security child elements
 * then each fill one ProtocolAttr slot on that content. Whether the protocol is inbound is decided
 * once from its name, and that decision sets the location and whether request and response
 * adapters are filled in. The returned raw list holds either the model or the id string.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.rest.model.KeyStore;
import com.dc.esb.rest.model.KeyValue;
import com.dc.esb.rest.model.ProtocolAttr;
import com.dc.esb.rest.model.ProtocolContent;
import com.dc.esb.rest.model.ProtocolModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class HttpParser {

	@SuppressWarnings({ "rawtypes"})
	public List parse(Document doc, String cmd) throws Exception {
		// Set from the protocol name below and read again when the request and response adapters
		// are chosen.
		boolean isIn = false;
		ProtocolModel protocolModel = new ProtocolModel();
		List returnObj = new ArrayList();
		Element root = doc.getRootElement();
		// A missing attribute becomes an empty string rather than null, here and in every read
		// below, so later calls such as indexOf and equalsIgnoreCase need no null checks.
		String protocolType = root.selectSingleNode("@protocolName")==null?"":root.selectSingleNode("@protocolName").getText();
		String id = root.selectSingleNode("@id")==null?"":root.selectSingleNode("@id").getText();
		// Any cmd other than exactly add, including null, skips all parsing and returns a
		// one-element list holding the id.
		if ("add".equals(cmd)) {
			String communicateType = root.selectSingleNode("@mode")==null?"":root.selectSingleNode("@mode").getText();
			String ioDirection = root.selectSingleNode("@ioDirection")==null?"":root.selectSingleNode("@ioDirection").getText();
			String side = root.selectSingleNode("@side")==null?"":root.selectSingleNode("@side").getText();
			
			protocolModel.setId(id);
			protocolModel.setProtocolType(protocolType);		
			// A name containing Channel anywhere (case-sensitive) marks the protocol inbound as
			// local_in; any other name, including an empty one, is treated as local_out.
			if(protocolType.indexOf("Channel")!=-1){
				isIn=true;
				protocolModel.setLocations("local_in");
			}else{
				isIn=false;
				protocolModel.setLocations("local_out");
			}
			
			ProtocolContent protocolContent = new ProtocolContent();
			protocolContent.setProtocolName(protocolType);
			protocolContent.setId(id);
			protocolContent.setMode(communicateType);
			protocolContent.setIoDirection(ioDirection);
			protocolContent.setSide(side);
			List<Node> common= root.selectNodes("common");
			ProtocolAttr commonAttr = new ProtocolAttr();
			// Each common element writes into the same commonAttr object, so with several of them
			// the last uri wins; with none, setCommon is never called.
			for (Node c :common) {
				String uri = c.selectSingleNode("@uri")==null?"":c.selectSingleNode("@uri").getText();
				commonAttr.setUri(uri);
				commonAttr.setThreadpool("");
				protocolContent.setCommon(commonAttr);
			}
			
			List<Node> request = root.selectNodes("request");
			// Each request element builds a fresh ProtocolAttr that replaces the previous one on
			// the content, so only the last request element is kept.
			for(Node r:request){
				
				String method = r.selectSingleNode("@method")==null?"":r.selectSingleNode("@method").getText();
				String serverType = r.selectSingleNode("@serverType")==null?"":r.selectSingleNode("@serverType").getText();
				String encoding = r.selectSingleNode("@encoding")==null?"":r.selectSingleNode("@encoding").getText();
				String action = r.selectSingleNode("@action")==null?"":r.selectSingleNode("@action").getText();
				String protocolFlow = r.selectSingleNode("@protocolFlow")==null?"":r.selectSingleNode("@protocolFlow").getText();
				ProtocolAttr attr= new ProtocolAttr();
					attr.setMethod(method);
					attr.setServerType(serverType);
					attr.setEncoding(encoding);
					attr.setAction(action);
					List<Node> headerNodes=r.selectNodes("header");
					// All header elements are merged into one map wrapped in a one-element list; a
					// repeated name keeps its last value, and a header without a name is stored
					// under the empty key.
					if(headerNodes!=null&&headerNodes.size()>0){
						List<Map<String,String>> header =new ArrayList<Map<String,String>>();
						Map<String,String> map=new HashMap<String,String>();
						for(Node node:headerNodes){
							String name=node.selectSingleNode("@name")==null?"":node.selectSingleNode("@name").getText();
							String value=node.selectSingleNode("@value")==null?"":node.selectSingleNode("@value").getText();
							map.put(name, value);
						}
						header.add(map);
						attr.setHeader(header);
					}
					// Adapters are set only for inbound protocols or when mode equals
					// pseudo-Asynchronous ignoring case; an empty protocolFlow falls back to the
					// default request adapter name.
					if(isIn||communicateType.equalsIgnoreCase("pseudo-Asynchronous")){
						attr.setRequestAdapter("".equals(protocolFlow)||null==protocolFlow?"default_protocolAdapter_req_in":protocolFlow);
					}
					protocolContent.setRequest(attr);
				
			}
			
			List<Node> response = root.selectNodes("response");
			// Works like the request loop, but it reads contentType instead of method and
			// serverType and sets the response adapter; again only the last response element is
			// kept.
			for(Node r:response){
				String contentType = r.selectSingleNode("@contentType")==null?"":r.selectSingleNode("@contentType").getText();
				String encoding = r.selectSingleNode("@encoding")==null?"":r.selectSingleNode("@encoding").getText();
				String action = r.selectSingleNode("@action")==null?"":r.selectSingleNode("@action").getText();
				String protocolFlow = r.selectSingleNode("@protocolFlow")==null?"":r.selectSingleNode("@protocolFlow").getText();
				ProtocolAttr attr= new ProtocolAttr();
					attr.setEncoding(encoding);
					attr.setContentType(contentType);
					attr.setAction(action);
					List<Node> headerNodes=r.selectNodes("header");
					if(headerNodes!=null&&headerNodes.size()>0){
						List<Map<String,String>> header =new ArrayList<Map<String,String>>();
						Map<String,String> map=new HashMap<String,String>();
						for(Node node:headerNodes){
							String name=node.selectSingleNode("@name")==null?"":node.selectSingleNode("@name").getText();
							String value=node.selectSingleNode("@value")==null?"":node.selectSingleNode("@value").getText();
							map.put(name, value);
						}
						header.add(map);
						attr.setHeader(header);
					}
					if(isIn||communicateType.equalsIgnoreCase("pseudo-Asynchronous")){
						attr.setResponseAdaprer("".equals(protocolFlow)||null==protocolFlow?"default_protocolAdapter_res_in":protocolFlow);
					}
					protocolContent.setResponse(attr);
			}
			ProtocolAttr advance = new ProtocolAttr();
			List<KeyValue> lkvm  = new ArrayList<KeyValue>();
			// The fixed defaults go in first and the advanced attributes are appended after them,
			// so an imported key equal to a default, such as readTimeout, appears twice with the
			// default first.
			lkvm.add(new KeyValue("threadCount","50"));
			lkvm.add(new KeyValue("connPerHostCount","200"));
			lkvm.add(new KeyValue("readTimeout","30000"));
			lkvm.add(new KeyValue("maxConnCount","2000"));
			lkvm.add(new KeyValue("soLinger","0"));
			lkvm.add(new KeyValue("writeBufferSize","2048"));
			lkvm.add(new KeyValue("reuseAddress","true"));
			lkvm.add(new KeyValue("connectionTimeout","30000"));
			lkvm.add(new KeyValue("readBufferSize","2048"));
			lkvm.add(new KeyValue("tcpNoDelay","true"));
			
			Element adv = root.element("advanced");
			Map<String,String> map = ProtocolParser.getNoteAttribute(adv);
			Iterator it = map.entrySet().iterator();
			while(it.hasNext()){
				KeyValue kv= new KeyValue();
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String)entry.getKey();
				String val = (String)entry.getValue();
				kv.setKey(key);
				kv.setValue(val);
				lkvm.add(kv);
			}
			advance.setKeyValue(lkvm);
			protocolContent.setAdvanced(advance);
			List<Node> security = root.selectNodes("security");
			// Each security element yields a key store and a trust store read from its keyStore
			// and trustStore children; a later security element replaces an earlier one.
			for(Node r:security){
				String protocol = r.selectSingleNode("@protocol")==null?"":r.selectSingleNode("@protocol").getText();
				String bidirectional = r.selectSingleNode("@bidirectional")==null?"":r.selectSingleNode("@bidirectional").getText();
				ProtocolAttr attr= new ProtocolAttr();
				attr.setProtocol(protocol);
				attr.setBidirectional(bidirectional);
				String path = r.selectSingleNode("keyStore/@path")==null?"":r.selectSingleNode("keyStore/@path").getText();
				String keyPass = r.selectSingleNode("keyStore/@keyPass")==null?"":r.selectSingleNode("keyStore/@keyPass").getText();
				String type = r.selectSingleNode("keyStore/@type")==null?"":r.selectSingleNode("keyStore/@type").getText();
				KeyStore ks = new KeyStore();
				ks.setPath(path);
				ks.setKeyPass(keyPass);
				ks.setType(type);
				
				String paths = r.selectSingleNode("trustStore/@path")==null?"":r.selectSingleNode("trustStore/@path").getText();
				String keyPasss = r.selectSingleNode("trustStore/@keyPass")==null?"":r.selectSingleNode("trustStore/@keyPass").getText();
				String types = r.selectSingleNode("trustStore/@type")==null?"":r.selectSingleNode("trustStore/@type").getText();
				KeyStore trustStore = new KeyStore();
				trustStore.setPath(paths);
				trustStore.setKeyPass(keyPasss);
				trustStore.setType(types);
				attr.setKeyStore(ks);
				attr.setTrustStore(trustStore);
				protocolContent.setSecurity(attr);
			}
			// The content is attached only after every section has been filled, and the model
			// becomes the single entry of the returned list.
			protocolModel.setContent(protocolContent);
			returnObj.add(protocolModel);
		}else{
			returnObj.add(id);
		}
		return returnObj;
	}
	

}
