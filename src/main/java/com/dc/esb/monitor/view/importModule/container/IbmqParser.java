/*
 * Builds a ProtocolModel from an imported IBM MQ protocol definition in a dom4j document when cmd
 * is add, and otherwise returns only the root id. It follows the same outline as the HTTP parser.
 * The root attributes are read first, then the common, request, response, ibmqrecon and advanced
 * children each fill one ProtocolAttr slot on a ProtocolContent, and missing attributes are read
 * as empty strings. Only the inbound flag, taken from whether the protocol name contains Channel,
 * decides whether request and response adapters are set.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.rest.model.KeyValue;
import com.dc.esb.rest.model.ProtocolAttr;
import com.dc.esb.rest.model.ProtocolContent;
import com.dc.esb.rest.model.ProtocolModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class IbmqParser {

	@SuppressWarnings({ "rawtypes"})
	public List parse(Document doc, String cmd) throws Exception {
		boolean isIn = false;
		ProtocolModel protocolModel = new ProtocolModel();
		List returnObj = new ArrayList();
		Element root = doc.getRootElement();
		String protocolType = root.selectSingleNode("@protocolName")==null?"":root.selectSingleNode("@protocolName").getText();
		String id = root.selectSingleNode("@id")==null?"":root.selectSingleNode("@id").getText();
		if ("add".equals(cmd)) {
			String communicateType = root.selectSingleNode("@mode")==null?"":root.selectSingleNode("@mode").getText();
			String ioDirection = root.selectSingleNode("@ioDirection")==null?"":root.selectSingleNode("@ioDirection").getText();
			String side = root.selectSingleNode("@side")==null?"":root.selectSingleNode("@side").getText();
			
			protocolModel.setId(id);
			protocolModel.setProtocolType(protocolType);		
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
			
			// The CCSID, encoding and idle values map onto ccsid, contentEncoding and idle; each
			// common element replaces the previous one, so the last one wins.
			for (Node c :common) {
				String ibmqccsid = c.selectSingleNode("@ibmqccsid")==null?"":c.selectSingleNode("@ibmqccsid").getText();
				String ibmqencode = c.selectSingleNode("@ibmqencode")==null?"":c.selectSingleNode("@ibmqencode").getText();
				String ibmqidle = c.selectSingleNode("@ibmqidle")==null?"":c.selectSingleNode("@ibmqidle").getText();
				ProtocolAttr attr = new ProtocolAttr();
				attr.setCcsid(ibmqccsid);
				attr.setContentEncoding(ibmqencode);
				attr.setIdle(ibmqidle);
				protocolContent.setCommon(attr);
			}
			
			List<Node> request = root.selectNodes("request");
			for(Node r:request){
				
				// Queue attributes map onto differently named fields: SessionCount becomes
				// threadCount and readTimeout becomes waitTime.
				String ProviderURL = r.selectSingleNode("@ProviderURL")==null?"":r.selectSingleNode("@ProviderURL").getText();
				String ConnectionFactory = r.selectSingleNode("@ConnectionFactory")==null?"":r.selectSingleNode("@ConnectionFactory").getText();
				String QueueName = r.selectSingleNode("@QueueName")==null?"":r.selectSingleNode("@QueueName").getText();
				String readTimeout = r.selectSingleNode("@readTimeout")==null?"":r.selectSingleNode("@readTimeout").getText();
				String SessionCount = r.selectSingleNode("@SessionCount")==null?"":r.selectSingleNode("@SessionCount").getText();
				String protocolFlow = r.selectSingleNode("@protocolFlow")==null?"":r.selectSingleNode("@protocolFlow").getText();
				ProtocolAttr attr= new ProtocolAttr();
				attr.setThreadCount(SessionCount);
				attr.setWaitTime(readTimeout);
				attr.setQueueName(QueueName);
				attr.setConnectionFactory(ConnectionFactory);
				attr.setProviderUrl(ProviderURL);
				// Unlike in the HTTP parser, mode plays no part here; only inbound protocols get
				// an adapter, and an empty protocolFlow falls back to the default request adapter
				// name.
				if(isIn){
					attr.setRequestAdapter("".equals(protocolFlow)||null==protocolFlow?"default_protocolAdapter_req_in":protocolFlow);
				}
				protocolContent.setRequest(attr);
				
			}
			
			List<Node> response = root.selectNodes("response");
			for(Node r:response){
				String ProviderURL = r.selectSingleNode("@ProviderURL")==null?"":r.selectSingleNode("@ProviderURL").getText();
				String ConnectionFactory = r.selectSingleNode("@ConnectionFactory")==null?"":r.selectSingleNode("@ConnectionFactory").getText();
				String QueueName = r.selectSingleNode("@QueueName")==null?"":r.selectSingleNode("@QueueName").getText();
				String readTimeout = r.selectSingleNode("@readTimeout")==null?"":r.selectSingleNode("@readTimeout").getText();
				String SessionCount = r.selectSingleNode("@SessionCount")==null?"":r.selectSingleNode("@SessionCount").getText();
				String protocolFlow = r.selectSingleNode("@protocolFlow")==null?"":r.selectSingleNode("@protocolFlow").getText();
				// The response side also carries correlation; otherwise it mirrors the request
				// mapping, and only the last response element is kept.
				String correlation = r.selectSingleNode("@correlation")==null?"":r.selectSingleNode("@correlation").getText();
				ProtocolAttr attr= new ProtocolAttr();
				attr.setCorrelation(correlation);
				attr.setThreadCount(SessionCount);
				attr.setWaitTime(readTimeout);
				attr.setQueueName(QueueName);
				attr.setConnectionFactory(ConnectionFactory);
				attr.setProviderUrl(ProviderURL);
				if(isIn){
					attr.setResponseAdaprer("".equals(protocolFlow)||null==protocolFlow?"default_protocolAdapter_res_in":protocolFlow);
				}
				protocolContent.setResponse(attr);
				
			}
			List<Node> ibmqrecon = root.selectNodes("ibmqrecon");
			// recon is stored as the count, and the text of each ecs/ec element becomes an error
			// code in document order; an element with no ec children gives an empty list.
			for(Node r:ibmqrecon){
				ProtocolAttr attr= new ProtocolAttr();
				String recon = r.selectSingleNode("@recon")==null?"":r.selectSingleNode("@recon").getText();
				attr.setCount(recon);
				List<String> l = new ArrayList<String>();
				List<Node> re = r.selectNodes("ecs/ec");
				for(Node o:re){
					l.add(o.getText());
				}
				attr.setErrorCode(l);
				protocolContent.setReconn(attr);
			}
			// No defaults are added here, so the list holds only what the advanced element
			// supplies.
			ProtocolAttr advance = new ProtocolAttr();
			List<KeyValue> lkvm  = new ArrayList<KeyValue>();
			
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
				// Because this call sits inside the loop, the list reaches advance only when at
				// least one advanced attribute exists; with none, the key-value list is never
				// assigned here.
				advance.setKeyValue(lkvm);
			}
			protocolContent.setAdvanced(advance);
			protocolModel.setContent(protocolContent);
			returnObj.add(protocolModel);
		}else{
			returnObj.add(id);
		}
		return returnObj;
	}
	

}
