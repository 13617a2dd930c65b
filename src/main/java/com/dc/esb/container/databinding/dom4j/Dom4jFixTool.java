/*
 * Converts between a flat "param=value,param=value" text message and SDO values, using an XML
 * config file that pairs each param name with an SDO xpath. fix2SDO decodes the bytes as UTF-8,
 * splits them and writes the value of each known param into the SDO. SDO2fix walks the config in
 * file order and joins the SDO values back into UTF-8 bytes. Each call builds a new FixConfig, so
 * the config file is read again for every message and no parsed state is kept between calls.
 */
package com.dc.esb.container.databinding.dom4j;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class Dom4jFixTool {
	/**
	 * Lazily created singleton. getInstance locks on the class on every call, so only one instance
	 * is created even when the first calls come in at the same time.
	 */
	private static Dom4jFixTool tool = null;
	private static String splitchar = ",";
	private static final MyLog log = MyLogHelper.getFactory().getLog(Dom4jFixTool.class);

	public static Dom4jFixTool getInstance() {
		synchronized (Dom4jFixTool.class) {
			if (tool == null) {
				tool = new Dom4jFixTool();
			}
		}
		return tool;
	}

	private Dom4jFixTool() {
	}

	/**
	 * Splits a message of the form param=value,param=value and sets each value
	 * into the SDO at the xpath configured for its param.
	 */
	public void fix2SDO(byte[] bytes, String configFile, IServiceDataObject data)
			throws UnsupportedEncodingException {
		// Every segment must contain '='; without it index is -1 and the substring call throws.
		// Values cannot contain commas, because the split happens before '=' is looked for.
		// Example: "a=1,b=x=y" gives param "a" with value "1", and param "b" with value "x=y",
		// since only the first '=' separates.
		String[] segs = new String(bytes, "UTF-8").split(splitchar);
		FixConfig fc = new FixConfig(configFile);
		LinkedHashMap<String, String> paramVSxpath = fc.getParamVSxpath();
		for (String seg : segs) {
			int index = seg.indexOf("=");
			String param = seg.substring(0, index);
			String value = seg.substring(index+1);
			if (log.isDebugEnabled()){
				log.debug("拆解: " + seg + "-->" + paramVSxpath.get(param));
			}
			String xpath = paramVSxpath.get(param);
			// Params that are not in the config are skipped without any message.
			if (xpath != null) {
				data.set(xpath, value);
			}
		}
	}

	/**
	 * Builds a message of the form param=value,param=value from the SDO values
	 * at the configured xpaths.
	 */
	public byte[] SDO2fix(IServiceDataObject data, String configFile) {
		FixConfig fc = new FixConfig(configFile);
		StringBuilder sb = new StringBuilder();
		LinkedHashMap<String, String> xpathVSparam = fc.getXpathVSparam();
		// index counts the entries so that a separator goes only between them: with params p and q
		// the output is "p=v1,q=v2", with no trailing comma. A null SDO value is written as the
		// text "null".
		int index = 0;
		for (String xpath : xpathVSparam.keySet()) {
			sb.append(xpathVSparam.get(xpath)).append("=").append(data.get(xpath));
			if(index < xpathVSparam.size() - 1){
				sb.append(splitchar);
			}
			index ++;
			if (log.isDebugEnabled()){
				log.debug("组装: " + xpath + "=" + data.get(xpath) + "-->" + xpathVSparam.get(xpath));
			}
		}
		// The output is encoded as UTF-8, matching how fix2SDO decodes it.
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}

	/*
	 * fix message configuration: xpath <-> param
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private class FixConfig {
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, String> xpathVSparam = new LinkedHashMap();
		LinkedHashMap<String, String> paramVSxpath = new LinkedHashMap();

		
		FixConfig(String filename) {
			parseFile(filename);
		}
		
		private void parseFile(String filename){
			SAXReader reader = new SAXReader();
			FileInputStream fis = null;
			try {
				// External entities are turned off before the file is read. Any failure here, such
				// as a missing file, bad XML or a fixmsg without a param attribute, is only
				// printed. The maps are then empty or partly filled, so callers get no mapped
				// fields instead of an exception.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				fis = new FileInputStream(filename);
				Document doc = reader.read(fis);
				List<Node> nodes = doc.getRootElement().selectNodes("/fixmsgdefine/fixmsg");
				for(Node n: nodes){
					String xpath = n.getText();
					String param = n.selectSingleNode("@param").getText();
					// Keys and values are both trimmed. A repeated xpath or param replaces the
					// earlier entry in its map.
					xpathVSparam.put(xpath.trim(), param.trim());
					paramVSxpath.put(param.trim(), xpath.trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		public LinkedHashMap<String, String> getXpathVSparam() {
			return xpathVSparam;
		}

		public LinkedHashMap<String, String> getParamVSxpath() {
			return paramVSxpath;
		}

	}
}
