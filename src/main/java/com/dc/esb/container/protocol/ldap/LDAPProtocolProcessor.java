/*
 * Converts LDAPProtocolConfig to and from an XML document whose root holds headers, common and
 * advanced sections. read parses the headers first, and that sets the isAsyn field which
 * readLDAPCommon then checks, so the common section is handled only for synchronous and
 * pseudo-asynchronous modes. write keeps the same order: writeProtocolHeaders sets isAsyn before
 * writeLDAPCommon runs. Both flags are instance fields that persist between calls, so a document
 * that lacks side or mode reuses the value left by the previous read or write.
 */
package com.dc.esb.container.protocol.ldap;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LDAPProtocolProcessor extends AdvancedProtocolProcessor implements
        ProtocolProcessor<LDAPProtocolConfig> {

	/**
	 * Persists across calls; when a document omits side, the value from the previous read or write
	 * is used.
	 */
	private boolean isServer = false;// 默认为客户端

	/**
	 * Set from the mode while headers are parsed or written; true only for asynchronous (mode 1),
	 * and it decides whether the common section is read or written.
	 */
	private boolean isAsyn = false;// 默认为同步
	

	@Override
    public LDAPProtocolConfig read(Reader reader) throws IOException {
		LDAPProtocolConfig config = new LDAPProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		Document doc = null;
		try {
			// A DocumentException is rethrown as an IOException that carries only its message.
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		Element root = doc.getRootElement();
		// Order matters: headers must be parsed before readLDAPCommon because they set isAsyn.
		parseProtocolHeaders(config, root);
		readLDAPCommon(root,config);
		parseProtocolAdvanced(config,root);
		return config;
	}
	
	/**
	 * 负责解析高级参数
	 */
	public void parseProtocolAdvanced(LDAPProtocolConfig config,
			Element advance) {
		// An absent advanced element makes element return null, so the chained call throws
		// NullPointerException.
		List<Element> list = advance.element("advanced").elements("advance");
		if (list.size() > 0) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				String attrName = el.elementText("advancedParamKey");
				String attrValue = el.elementText("advancedParamValue");
				// Entries whose value is null, empty or only whitespace are skipped and never
				// reach the config; the key is not checked.
				if (attrValue != null && attrValue.trim().length() > 0) {
					config.addAdvancedParam(attrName, attrValue);
				}
			}
		}
	}

	private void parseProtocolHeaders(LDAPProtocolConfig config, Element root)
			throws IOException {
		// deal with headers node
		// 开始解析headers节点
		Element headers = root.element("headers");

		// 获取客户端或者服务端标志
		String side = headers.elementText("side");
		// side is optional: when it is missing, the current isServer is kept. Any value other than
		// exactly server or client (case-sensitive) fails the read.
		if (side != null) {
			if ("server".equals(side)) {
				this.isServer = true;
			} else if ("client".equals(side)) {
				this.isServer = false;
			} else {
				throw new IOException("Unrecognized server/client side!");
			}
		}
		config.setServerSide(isServer);

		// 获取协议名称
		String protocolName = headers.elementText("protocolName");
		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}

		// 获取模式
		String mode = headers.elementText("mode");
		// Mode text is matched ignoring case. For example, "Asynchronous" gives mode 1 with isAsyn
		// true, while "pseudo-asynchronous" gives 2 but counts as synchronous for the common
		// section.
		if (mode != null) {
			if ("synchronous".equalsIgnoreCase(mode)) {
				config.setMode(0);
				this.isAsyn = false;
			} else if ("asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(1);
				this.isAsyn = true;
			} else if ("pseudo-asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(2);
				this.isAsyn = false;
			} else {
				throw new IOException("Unrecognized protocol mode: " + mode);
			}
		}

		// 获取IN/OUT方向
		String ioDirection = headers.elementText("ioDirection");
		// Comparison is case-sensitive, and any unmatched text, such as "DataOut" or a
		// misspelling, falls through to 2.
		if (ioDirection != null) {
			if ("DataIn/DataOut".equals(ioDirection)) {
				config.setIODirection(0);
			} else if ("DataIn".equals(ioDirection)) {
				config.setIODirection(1);
			} else {
				config.setIODirection(2);
			}
		}

		// 获取编号
		String id = headers.elementText("id");
		if (id != null) {
			config.setID(id);
		}
	}

	private void readLDAPCommon(Element root, LDAPProtocolConfig config) {
		// In asynchronous mode the common section is skipped, leaving uri, factory and
		// authentication null; otherwise a common element must exist.
		if(!isAsyn)
		{
			Element common = root.element("common");
			
			String uri = common.elementText("uri");
			if (uri != null) {
				config.getCommonConfig().setUri(uri);
			}
			String factory = common.elementText("factory");
			if (factory != null) {
				config.getCommonConfig().setFactory(factory);
			}
			String authentication = common.elementText("authentication");
			if (authentication != null) {
				config.getCommonConfig().setAuthentication(authentication);
			}
		}
	}


	@Override
    public void write(LDAPProtocolConfig config, Writer writer)
			throws IOException {
		// All three sections are always emitted, even when empty, in the headers, common, advanced
		// order that read expects.
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);
		Element headers = root.addElement("headers");
		Element common = root.addElement("common");
		Element advanced = root.addElement("advanced");
		// Headers are written first because writeProtocolHeaders sets the isAsyn value that
		// writeLDAPCommon uses.
		this.writeProtocolHeaders(config, headers);
		this.writeLDAPCommon(config, common);
		this.writeProtocoladvanced(config, advanced);
		FormatXmlUtils.format(document, writer);
	}

	/**
	 * 负责写出高级参数
	 */
	private void writeProtocoladvanced(LDAPProtocolConfig config,
			Element advance) {
		Properties bc = config.getAdvanced();
		// Enumeration order follows the Properties hash table, so advance elements may come out in
		// a different order from the one they were read in.
		Enumeration en = bc.keys();
		while (en.hasMoreElements()) {
			Element el = advance.addElement("advance");
			String key = (String) en.nextElement();
			el.addElement("advancedParamKey").addText(key);
			String value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);
		}
	}

	private void writeProtocolHeaders(LDAPProtocolConfig config, Element headers)
			throws IOException {
		if (config.getProtocolName() != null) {
			headers.addElement("protocolName").addText(config.getProtocolName());
		}
		if (config.getID() != null) {
			headers.addElement("id").addText(config.getID());
		}

		// A mode of -1 omits the mode element and leaves isAsyn unchanged; any other unknown mode
		// aborts the write.
		if (config.getMode() != -1) {
			switch (config.getMode()) {
				case 0: {
					headers.addElement("mode").addText("synchronous");
					this.isAsyn = false;
					break;
				}
				case 1: {
					headers.addElement("mode").addText("asynchronous");
					this.isAsyn = true;
					break;
				}
				case 2: {
					headers.addElement("mode").addText("pseudo-asynchronous");
					this.isAsyn = false;
					break;
				}
				default:
					throw new IOException("Unrecognized protocol mode: "
							+ config.getMode());
			}
		}
		// Directions outside 0 to 2 produce no ioDirection element.
		switch (config.getIODirection()) {
			case 0: {
				headers.addElement("ioDirection").addText("DataIn/DataOut");
				break;
			}
			case 1: {
				headers.addElement("ioDirection").addText("DataIn");
				break;
			}
			case 2: {
				headers.addElement("ioDirection").addText("DataOut");
				break;
			}
		}
		// The side element is always written, with client used whenever getServerSide is false.
		this.isServer = config.getServerSide();
		if (this.isServer) {
			headers.addElement("side").addText("server");
		} else {
			headers.addElement("side").addText("client");
		}
	}

	private void writeLDAPCommon(LDAPProtocolConfig config, Element commen) {
		// Mirrors readLDAPCommon: in asynchronous mode the common element stays empty, and null
		// values are omitted rather than written as empty elements.
		if(!isAsyn)
		{
			String uri = config.getCommonConfig().getUri();
			if(uri != null)
			{
				commen.addElement("uri").addText(uri);
			}
			String factory = config.getCommonConfig().getFactory();
			if(factory != null)
			{
				commen.addElement("factory").addText(factory);
			}
			String authentication = config.getCommonConfig().getAuthentication();
			if(authentication != null)
			{
				commen.addElement("authentication").addText(authentication);
			}			
		}
	}
}
