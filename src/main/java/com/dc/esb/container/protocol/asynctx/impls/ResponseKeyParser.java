/*
 * Extracts a correlation key from a response message using rules read from the shared document
 * that LoadKeyParseFile supplies. The connector in the context gives a config id, and the first
 * service mapped to that id is matched, ignoring case, against each /keyparser/service name. The
 * matching entry's response element decides the method: a fixed character range of the message, or
 * a lookup in the parsed XML. Null is returned when no entry matches or its type is not
 * recognised.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolMappingManager;
import com.dc.esb.container.protocol.asynctx.KeyParser;
import com.dc.esb.util.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ResponseKeyParser implements KeyParser {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ResponseKeyParser.class);

	@Override
	public String parseKey(byte[] bytes, IBaseContext context) {
		IConnector connector = (IConnector)context.getLocalizedValue("connector");
		String configid = connector.getConfig().getID();
		List<String> services = ProtocolMappingManager.getInstance().getServicesOnConfig(configid);
		// Only the first service mapped to this config is used, and get(0) throws if the config
		// has no services.
		String fromid = services.get(0);
		String message = null;
		String key = null;
		try {
			// Both rules work on this UTF-8 decoded text, so fixed positions count characters, not
			// bytes.
			message = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LoadKeyParseFile keyparser = LoadKeyParseFile.getInstance();
		Document doc = keyparser.getDoc();
		List<Node> list = doc.selectNodes("/keyparser/service");
		if(list != null && list.size() > 0) {
			for(Node n :list) {
				Node node_now = n.selectSingleNode("@name");
				String name = node_now.getText().trim();
				// The loop does not stop at a match, so when several entries share a name the last
				// one sets the key.
				if(fromid.equalsIgnoreCase(name)) {
					Element element = (Element)n;
					Element request = element.element("response");
					String type = request.attribute("type").getText();
					if("fix".equals(type)){
						int begin = Integer.parseInt(request.attribute("begin").getText().trim());
						int end = Integer.parseInt(request.attribute("end").getText().trim());
						// With begin=2 and end=8, the message "AB12345678" yields "123456".
						key = message.substring(begin, end);
					}
					else if("xml".equals(type)) {
						String xpath = request.attribute("value").getText().trim();
						try {
							Map<String, Object> xpathMap = new XmlParser().parser(new ByteArrayInputStream(message.getBytes("UTF-8")), false, true);
							if(xpathMap != null) {
								// The configured value is used as the key into the parser's result
								// map; a parse failure is printed and leaves the key null.
								key = (String)xpathMap.get(xpath);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						if(log.isErrorEnabled()) {
							log.error("不支持的报文类型");
						}
					}
				}
			}
		}
		return key;
	}

}
