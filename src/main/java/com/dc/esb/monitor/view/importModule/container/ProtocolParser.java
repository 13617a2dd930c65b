/*
 * Entry point for importing a protocol (connector) resource. It decodes the "basexml" bytes as
 * UTF-8, parses them with external entities and external DTDs disabled, and picks a
 * connector-specific parser from the root's protocolName attribute. Names are compared ignoring
 * case, and anything unmatched goes to CommonParser. The chosen parser returns a list, and when
 * its first element is a ProtocolModel the importing project's id is stamped on it.
 * getNoteAttribute is a shared helper that other parsers, such as MemoryQParser, use to turn an
 * element's attributes into a map.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IParser;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.rest.model.ProtocolModel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;

public class ProtocolParser implements IParser {
	@Override
	public Object parse(ImportDataBean dataBean) throws Exception {
		String cmd = dataBean.getResourceCmd();
		Map<String, byte[]> in = dataBean.getIn();
		ProtocolModel protocolModel = new ProtocolModel();
		List returnObj = new ArrayList();
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		byte[] bytes = in.get("basexml");
		// Decoded and re-encoded as UTF-8, independent of the platform default charset.
		String content = new String(bytes, "utf-8");
		Document doc = reader.read(new ByteArrayInputStream(content.getBytes("utf-8")));
		Element root = doc.getRootElement();
		String protocolType = root.selectSingleNode("@protocolName") == null ? "" : root.selectSingleNode(
				"@protocolName").getText();
		// An absent protocolName yields an empty string, which matches no branch and so goes to
		// CommonParser.
		if ("TCPServiceConnector".equalsIgnoreCase(protocolType)
				|| "TCPChannelConnector".equalsIgnoreCase(protocolType)) {
			returnObj = new TcpParser().parse(doc, cmd);
		} else if ("TCPServiceConnector".equalsIgnoreCase(protocolType)
				|| "TCPChannelConnector".equalsIgnoreCase(protocolType)) {
			returnObj = new HttpParser().parse(doc, cmd);
		} else if ("JMSChannelConnector".equalsIgnoreCase(protocolType)
				|| "JMSServiceConnector".equalsIgnoreCase(protocolType)) {
			returnObj = new JmsParser().parse(doc, cmd);
		} else if ("HTTPServiceConnector".equalsIgnoreCase(protocolType)
				|| "HTTPChannelConnector".equalsIgnoreCase(protocolType)) {
			returnObj = new HttpParser().parse(doc, cmd);
		}  else if ("WSChannelConnector".equalsIgnoreCase(protocolType) || "WSServiceConnector".equalsIgnoreCase(protocolType)) {
			// Only the web-service parser receives the full input map, so it can read entries
			// besides basexml.
			returnObj = new WsParser().parse(doc, cmd, in);
		}else if ("IbmQChannelConnector".equalsIgnoreCase(protocolType)
				|| "IbmQServiceConnector".equalsIgnoreCase(protocolType)) {
			returnObj = new IbmqParser().parse(doc, cmd);
		}
		else if ("MemoryQueueChannelConnector".equalsIgnoreCase(protocolType)) {
			returnObj = new MemoryQParser().parse(doc, cmd);
		}
		else{
			returnObj = new CommonParser().parse(doc,cmd);
		}
		 
		// attach the project id to a parsed protocol model
		if(!returnObj.isEmpty()){
			if(returnObj.get(0) instanceof ProtocolModel){
				((ProtocolModel)returnObj.get(0)).setProjectid(dataBean.getProjectid());
			}
		 }
		return returnObj;
	}

	@SuppressWarnings("rawtypes")
    public static Map<String, String> getNoteAttribute(Element element) {
        Map<String, String> map = new HashMap();
        String xattribute = "";
        DefaultAttribute attribute = null;
        List list = element.attributes();// 获取标签节点的属性集合
        for (int i = 0; i < list.size(); i++) {
            attribute = (DefaultAttribute) list.get(i);
            map.put(attribute.getName(), attribute.getText());
        }
        return map;
    }

	public static void main(String[] args) {
		try {
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("tcpin.xml");
			IParser parser = new ProtocolParser();
			Map m = new HashMap();
			m.put("basexml", in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
