/*
 * Extracts a key from raw request bytes using the per-service rule in keyparser.xml. It matches
 * each service entry's name attribute against the context's immuneServiceid, ignoring case, then
 * either cuts a fixed substring or looks up a path in the map that XmlParser builds. It returns
 * null when no rule produces a key.
 */
package com.dc.esb.container.protocol.asynctx.impls;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.asynctx.KeyParser;
import com.dc.esb.util.parser.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class RequestKeyParser implements KeyParser {

	private static final MyLog log = MyLogHelper.getFactory().getLog(RequestKeyParser.class);
	
	public String parseKey(byte[] bytes, IBaseContext context) {

		String fromid = context.getDelocalizedValue("immuneServiceid");// 获取服务id

		String message = null;
		String key = null;
		
		try {
			// The bytes are decoded as UTF-8; fixed offsets therefore count characters, not bytes.
			message = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		LoadKeyParseFile keyParser = LoadKeyParseFile.getInstance();
		
		Document doc = keyParser.getDoc();
		List<Node> list = doc.selectNodes("/keyparser/service");
		
		// When the document has no service entries, null is returned.
		if(list == null || list.size() <= 0) {
			return key;
		}
		
		// The loop does not stop at a match, so when several entries match the service, the last
		// one that yields a key wins.
		for(Node n : list) {

			Node node_now = n.selectSingleNode("@name");
			String name = node_now.getText().trim();
			
			if(fromid.equalsIgnoreCase(name)) {
				Element element = (Element)n;
				Element request = element.element("request");
				String type = request.attribute("type").getText();
				if("fix".equals(type)) {
					int begin = Integer.parseInt(request.attribute("begin").getText().trim());
					int end = Integer.parseInt(request.attribute("end").getText().trim());
					// Example: begin 4 and end 10 give the six characters at indexes 4 to 9;
					// offsets beyond the message throw StringIndexOutOfBoundsException.
					key = message.substring(begin, end);
				} else if("xml".equals(type)) {
					String xpath = request.attribute("value").getText().trim();
					try {
						XmlParser xp = new XmlParser();
						// The value attribute must equal a key exactly as XmlParser builds it, or
						// the lookup yields null.
						Map<String, Object> xpathMap = xp.parser(new ByteArrayInputStream(message.getBytes("UTF-8")), false, true);
						if(xpathMap != null)
							key = (String)xpathMap.get(xpath);
					} catch(Exception e) {
						// A parse failure is only printed and leaves key as it was.
						e.printStackTrace();
					}
				} else {
					if(log.isErrorEnabled()) {
						// Types other than fix and xml are logged and leave key unchanged.
						log.error("不支持的报文类型");
					}
				}
			}
		}
		return key;
	}
}
