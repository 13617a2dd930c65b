/*
 * Reads and writes the XML protocol definition of a microservice endpoint with dom4j. read parses
 * the headers, a list of requests, an optional response and optional advanced key/value pairs into
 * a MicroServiceProtocolConfig. write builds the same element layout and formats it into a writer.
 * Header and response text values become numeric codes (mode 0 to 2, ioDirection 0 to 2, action 1
 * to 3), and write turns them back into text. Both parsing and writing the headers set isServer
 * and isAsyn, so an instance keeps the values from its last call.
 */
package com.dc.esb.container.protocol.microservice;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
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
import org.xml.sax.SAXException;

public class MicroServiceProtocolProcessor extends AdvancedProtocolProcessor
		implements ProtocolProcessor<MicroServiceProtocolConfig> {
	/**
	 * Starts as client; a headers element without a side value passes on whatever this instance
	 * last held.
	 */
	private boolean isServer = false;
	private boolean isAsyn = true;

	/**
	 * A parse failure is thrown as IOException. The headers element must exist.
	 */
	public MicroServiceProtocolConfig read(final Reader reader)
			throws IOException {
		MicroServiceProtocolConfig config = new MicroServiceProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			tcpReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			tcpReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			tcpReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If one feature is rejected, the later setFeature calls in the block are skipped, the
			// error is printed, and parsing goes ahead.
			e.printStackTrace();
		}
		Document doc = null;
		try {
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		Element root = doc.getRootElement();
		// requests and response may be absent and are then skipped; advanced is parsed only when
		// it is present.
		this.parseProtocolHeader(config, root);
		this.parseProtocolRequests(config, root);
		this.parseProtocolResponse(config, root);

		Element advance = root.element("advanced");
		if (advance != null) {
			this.parseProtocolAdvanced(config, advance);
		}
		return config;
	}

	private void parseProtocolAdvanced(MicroServiceProtocolConfig config,
			Element advance) {
		// Each advance child gives one key/value pair. An entry whose value is null or blank is
		// skipped, so a key with the value "  " is not added.
		List list = advance.elements("advance");
		if (list.size() > 0) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				String attrName = el.elementText("advancedParamKey");
				String attrValue = el.elementText("advancedParamValue");
				if ((attrValue != null) && (attrValue.trim().length() > 0))
					config.addAdvancedParam(attrName, attrValue);
			}
		}
	}

	private void parseProtocolResponse(MicroServiceProtocolConfig config,
			Element root) throws IOException {
		Element element = root.element("response");
		// Without a response element, the config's existing response settings stay as they were.
		if (element == null)
			return;

		// Fills the config's own response object in place rather than replacing it.
		MicroServiceBaseConfig cfg = config.getRespConfig();
		String host = element.elementText("host");
		String port = element.elementText("port");
		String action = element.elementText("action");
		String connectMode = element.elementText("connectMode");
		if (host != null) {
			cfg.setHost(host);
		}
		if (port != null) {
			// The port text may be a comma list; setMultiPort decides whether it sets port or only
			// multiPorts.
			cfg.setMultiPort(port);
		}
		if (connectMode != null) {
			cfg.setConnectMode(connectMode);
		}
		if (action != null) {
			// Action names are case-sensitive: toString becomes 1, toSerialize 2 and toBytes 3.
			// Any other name aborts the read after host, port and mode were already set.
			if ("toString".equals(action))
				cfg.setAction(MicroServiceConstants.DEFAULT_ACTION_TOSTRING);
			else if ("toSerialize".equals(action))
				cfg.setAction(MicroServiceConstants.DEFAULT_ACTION_TOSERIALIZE);
			else if ("toBytes".equals(action))
				cfg.setAction(MicroServiceConstants.DEFAULT_ACTION_TOBYTES);
			else {
				throw new IOException("Invalid action: " + action);
			}
		}
	}

	private void parseProtocolRequests(MicroServiceProtocolConfig config,
			Element root) throws IOException {
		Element requests = root.element("requests");
		if (requests == null) {
			return;
		}
		// Each request element appends a new entry to the config's request list, in document
		// order.
		List<Element> requestlist = requests.elements("request");
		List<MicroServiceBaseConfig> reqList = config.getReqConfig();
		for(Element request:requestlist){
			this.parseProtocolRequest(reqList, request);
		}
	}

	private void parseProtocolRequest(List<MicroServiceBaseConfig> cfgList,
			Element request) throws IOException {
		// A fresh object per request, so omitted fields keep the class defaults, such as long mode
		// and 127.0.0.1.
		MicroServiceBaseConfig cfg = new MicroServiceBaseConfig();
		String host = request.elementText("host");
		String port = request.elementText("port");
		String connectMode = request.elementText("connectMode");
		String connectCount = request.elementText("connectCount");
		if (host != null)
			cfg.setHost(host);
		if (port != null)
			cfg.setMultiPort(port);
		if (connectMode != null){
			cfg.setConnectMode(connectMode);
		}
		if(connectCount!=null){
			// Non-numeric text makes Integer.valueOf throw NumberFormatException, which is not an
			// IOException.
			cfg.setConnectCount(Integer.valueOf(connectCount));
		}
		cfgList.add(cfg);
	}

	private void parseProtocolHeader(MicroServiceProtocolConfig config,
			Element root) throws IOException {
		Element element = root.element("headers");

		String side = element.elementText("side");
		if (side != null) {
			// side accepts only the exact words server or client; anything else aborts the read.
			if ("server".equals(side))
				this.isServer = true;
			else if ("client".equals(side))
				this.isServer = false;
			else {
				throw new IOException("Unrecognized server/client side!");
			}
		}
		// When side is omitted, the config receives isServer as earlier calls left it, which is
		// false on a new instance.
		config.setServerSide(this.isServer);

		String protocolName = element.elementText("protocolName");
		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}

		String mode = element.elementText("mode");
		if (mode != null) {
			// Mode names ignore case: synchronous gives 0, asynchronous 1 and pseudo-asynchronous
			// 2; only asynchronous sets isAsyn to true.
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

		String ioDirection = element.elementText("ioDirection");
		if (ioDirection != null) {
			if ("DataIn/DataOut".equals(ioDirection))
				config.setIODirection(0);
			else if ("DataIn".equals(ioDirection))
				config.setIODirection(1);
			else {
				// Any text other than the two exact matches becomes 2, so "DataOut" and a
				// misspelled value end up the same.
				config.setIODirection(2);
			}
		}

		String id = element.elementText("id");
		if (id != null) {
			config.setID(id);
		}
	}

	public void write(MicroServiceProtocolConfig config,
			final Writer writer) throws IOException {
		// All four sections are always written, including an empty advanced element, so read finds
		// each of them again.
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);
		Element headers = root.addElement("headers");
		Element requests = root.addElement("requests");
		Element response = root.addElement("response");
		Element advanced = root.addElement("advanced");

		this.writeProtocolHeaders(config, headers);
		this.writeProtocolRequests(config, requests);
		this.writeProtocolResponse(config, response);
		this.writeProtocolAdvanced(config, advanced);

		FormatXmlUtils.format(document, writer);
	}

	private void writeProtocolAdvanced(MicroServiceProtocolConfig config,
			Element advance) {
		Properties bc = config.getAdvanced();
		// Properties keys come in no fixed order, so the advance entries may not keep the order in
		// which they were read.
		Enumeration en = bc.keys();
		while (en.hasMoreElements()) {
			Element el = advance.addElement("advance");
			String key = (String) en.nextElement();
			String value = null;
			el.addElement("advancedParamKey").addText(key);
			value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);
		}
	}

	private void writeProtocolResponse(MicroServiceProtocolConfig config,
			final Element response) throws IOException {
		MicroServiceBaseConfig cfg = config.getRespConfig();
		// getHost applies the host mapping, so the written host is the mapped value.
		String host = cfg.getHost();
		response.addElement("host").addText(host);
		// Only the single port field is written; for a comma list read through setMultiPort, port
		// keeps its earlier value, 0 by default.
		String port = String.valueOf(cfg.getPort());
		response.addElement("port").addText(port);
		String connectMode = cfg.getConnectMode();
		response.addElement("connectMode").addText(connectMode);
		// An action code outside 1 to 3 makes write throw IOException before anything is formatted
		// to the writer.
		switch (cfg.getAction()) {
		case 1:
			response.addElement("action").addText("toString");
			break;
		case 2:
			response.addElement("action").addText("toSerialize");
			break;
		case 3:
			response.addElement("action").addText("toBytes");
			break;
		default:
			throw new IOException("Invalid action: " + cfg.getAction());
		}
	}

	private void writeProtocolRequests(MicroServiceProtocolConfig config,
			final Element requests) {
		List<MicroServiceBaseConfig> reqList = config.getReqConfig();
		for(MicroServiceBaseConfig baseConf:reqList){
			Element request = requests.addElement("request");
			writeProtocolrequest(baseConf, request);
		}
	}

	private void writeProtocolrequest(MicroServiceBaseConfig config,
			final Element request) {
		String host = config.getHost();
		request.addElement("host").addText(host);
		String port = String.valueOf(config.getPort());
		request.addElement("port").addText(port);
		String connectMode = config.getConnectMode();
		request.addElement("connectMode").addText(connectMode);
		// connectCount is always written, as 0 when it was never set.
		String connectCount = String.valueOf(config.getConnectCount());
		request.addElement("connectCount").addText(connectCount);
	}

	private void writeProtocolHeaders(MicroServiceProtocolConfig config,
			final Element headers) throws IOException {
		if (config.getProtocolName() != null)
			headers.addElement("protocolName").addText(
					config.getProtocolName());

		if (config.getID() != null)
			headers.addElement("id").addText(config.getID());

		// Mode -1 writes no mode element. Modes 0 to 2 are written by name and set isAsyn the same
		// way read does.
		if (config.getMode() != -1) {
			switch (config.getMode()) {
			case 0:
				headers.addElement("mode").addText("synchronous");
				this.isAsyn = false;
				break;
			case 1:
				headers.addElement("mode").addText("asynchronous");
				this.isAsyn = true;
				break;
			case 2:
				headers.addElement("mode").addText(
						"pseudo-asynchronous");
				this.isAsyn = false;
				break;
			default:
				throw new IOException("Unrecognized protocol mode: "
						+ config.getMode());
			}

		}

		// Direction values other than 0 to 2 write no ioDirection element.
		switch (config.getIODirection()) {
		case 0:
			headers.addElement("ioDirection").addText("DataIn/DataOut");
			break;
		case 1:
			headers.addElement("ioDirection").addText("DataIn");
			break;
		case 2:
			headers.addElement("ioDirection").addText("DataOut");
		}

		// side is always written: client whenever getServerSide is false.
		this.isServer = config.getServerSide();
		if (this.isServer)
			headers.addElement("side").addText("server");
		else
			headers.addElement("side").addText("client");
	}

	/**
	 * A manual round trip: it loads the ESB configuration from a fixed root, reads one protocol
	 * file and writes it back out to another file.
	 */
	public static void main(String[] args) throws FileNotFoundException,
			IOException {
		ESBConfig.setRoot("E:\\sp10907\\SmartESB\\configs\\in_conf");
		ESBConfig.getConfig().reload();
		MicroServiceProtocolProcessor processor = new MicroServiceProtocolProcessor();
		MicroServiceProtocolConfig config = processor
				.read(new FileReader(
						new File(
								"E:\\管控 平台\\protocol\\tcp.xml")));
		processor.write(config, new FileWriter(new File("e:\\tcp.xml")));

	}

}
