/*
 * Converts a memory-queue protocol configuration between XML and MemoryQueueProtocolConfig in both
 * directions using dom4j. read parses the headers first, then the request, response and advanced
 * sections; write builds the same four sections in the same order. The header step stores the side
 * and mode in the isServer and isAsyn fields, and the request and response steps branch on them,
 * so headers must be handled first. Because those fields live on the instance, a document whose
 * header omits side or mode inherits the values left by the previous read or write on the same
 * processor.
 */
package com.dc.esb.container.protocol.memory;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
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

public class MemoryQueueProtocolProcessor extends AdvancedProtocolProcessor
		implements ProtocolProcessor<MemoryQueueProtocolConfig> {
	/**
	 * Set by the header parse or header write and read by the request and response steps of the
	 * same call; false until a header names the server side.
	 */
	private boolean isServer = false;
	/**
	 * True only for asynchronous mode; synchronous and pseudo-asynchronous both leave it false.
	 */
	private boolean isAsyn = false;

	@Override
	public MemoryQueueProtocolConfig read(Reader reader) throws IOException {
		MemoryQueueProtocolConfig config = new MemoryQueueProtocolConfig();

		SAXReader tcpReader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			tcpReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			tcpReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			tcpReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A parser that lacks one of these features only prints the error, and parsing goes on
			// with its defaults.
			e.printStackTrace();
		}
		Document doc = null;
		try {
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			e.printStackTrace();
			// Parse failures surface as an IOException carrying only the message text, so callers
			// handle a single checked exception type.
			throw new IOException(e.getMessage());
		}
		Element root = doc.getRootElement();
		// Header first: it sets isServer and isAsyn, which the request and response parsers read.
		parseProtocolHeader(config, root);
		parseMemoryQRequest(config, root);
		parseMemoryQResponse(config, root);
		parseProtocolAdvanced(config, root);
		return config;
	}

	/**
	 * Copies each advance entry's key and value into the config's advanced parameters, skipping
	 * entries whose value is null or only whitespace; an empty list adds nothing.
	 */
	public void parseProtocolAdvanced(MemoryQueueProtocolConfig config,
			Element advance) {
		// read passes the document root as advance, so the list comes from root/advanced/advance.
		List<Element> list = advance.element("advanced").elements("advance");
		if (list.size() > 0) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();
				String attrName = el.elementText("advancedParamKey");
				String attrValue = el.elementText("advancedParamValue");
				if (attrValue != null && attrValue.trim().length() > 0) {
					config.addAdvancedParam(attrName, attrValue);
				}
			}
		}
	}

	/**
	 * Fills the response-side queue settings. Outside asynchronous mode the response element is
	 * always read; in asynchronous mode the test below keeps it only for a server with ioDirection
	 * 2 or a client with ioDirection 1, so an asynchronous server with DataIn/DataOut (0) leaves
	 * the response config untouched.
	 */
	private void parseMemoryQResponse(MemoryQueueProtocolConfig config,
			Element root) {
		Element response = root.element("response");

		// in asynchronous mode the response side only exists for the matching io direction
		if (isAsyn
				&& ((isServer && config.getIODirection() != 2) || (!isServer && config
						.getIODirection() != 1))) {
			return;
		}
		MemoryQueueBaseConfig cfg = config.getRespConfig();
		// All four branches read QueueName and SessionCount the same way; a missing element keeps
		// the current value, so sessioncount stays 1 unless given.
		if (isServer) {
			if (isAsyn) {
				String QueueName = response.elementText("QueueName");
				if (QueueName != null)
					cfg.setQueueName(QueueName);
				String SessionCount = response.elementText("SessionCount");
				if (SessionCount != null) {
					// Non-numeric text makes Integer.parseInt throw NumberFormatException, which
					// escapes read unchecked.
					int scount = Integer.parseInt(SessionCount);
					cfg.setSessioncount(scount);
				}
			} else {
				String QueueName = response.elementText("QueueName");
				if (QueueName != null)
					cfg.setQueueName(QueueName);
				String SessionCount = response.elementText("SessionCount");
				if (SessionCount != null) {
					int scount = Integer.parseInt(SessionCount);
					cfg.setSessioncount(scount);
				}
			}
		} else {
			if (isAsyn) {
				String QueueName = response.elementText("QueueName");
				if (QueueName != null)
					cfg.setQueueName(QueueName);
				String SessionCount = response.elementText("SessionCount");
				if (SessionCount != null) {
					int scount = Integer.parseInt(SessionCount);
					cfg.setSessioncount(scount);
				}
			} else {
				String QueueName = response.elementText("QueueName");
				if (QueueName != null)
					cfg.setQueueName(QueueName);
				String SessionCount = response.elementText("SessionCount");
				if (SessionCount != null) {
					int scount = Integer.parseInt(SessionCount);
					cfg.setSessioncount(scount);
				}
			}
		}
	}

	/**
	 * Fills the request-side queue settings only in asynchronous mode: the test keeps a server
	 * with ioDirection 1 or a client with ioDirection 2, and the non-asynchronous branches do
	 * nothing, so synchronous and pseudo-asynchronous configs keep the request defaults (null
	 * name, count 1).
	 */
	private void parseMemoryQRequest(MemoryQueueProtocolConfig config,
			Element root) {
		Element request = root.element("request");

		// in asynchronous mode the request side only exists for the matching io direction
		if (isAsyn
				&& ((isServer && config.getIODirection() != 1) || (!isServer && config
						.getIODirection() != 2))) {
			return;
		}
		MemoryQueueBaseConfig bc = config.getReqConfig();
		if (isServer) {
			if (isAsyn) {
				String QueueName = request.elementText("QueueName");
				if (QueueName != null)
					bc.setQueueName(QueueName);
				String SessionCount = request.elementText("SessionCount");
				if (SessionCount != null) {
					int scount = Integer.parseInt(SessionCount);
					bc.setSessioncount(scount);
				}
			}
		} else {
			if (isAsyn) {
				String QueueName = request.elementText("QueueName");
				if (QueueName != null)
					bc.setQueueName(QueueName);
				String SessionCount = request.elementText("SessionCount");
				if (SessionCount != null) {
					int scount = Integer.parseInt(SessionCount);
					bc.setSessioncount(scount);
				}
			}
		}
	}

	/**
	 * Reads side, protocolName, mode, ioDirection and id from headers, setting isServer and isAsyn
	 * along the way; an absent element leaves the matching config value and field unchanged, while
	 * an unknown side or mode aborts with IOException.
	 */
	private void parseProtocolHeader(MemoryQueueProtocolConfig config,
			Element root) throws IOException {
		Element element = root.element("headers");
		String side = element.elementText("side");
		if (side != null) {
			if ("server".equals(side)) {
				isServer = true;
			} else if ("client".equals(side)) {
				isServer = false;
			} else {
				throw new IOException("Unrecognized server/client side!");
			}
		}
		config.setServerSide(isServer);
		String protocolName = element.elementText("protocolName");

		if (protocolName != null) {
			config.setProtocolName(protocolName);
		}

		String mode = element.elementText("mode");
		if (mode != null) {
			if ("synchronous".equalsIgnoreCase(mode)) {
				config.setMode(0);
				isAsyn = false;
			} else if ("asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(1);
				isAsyn = true;
			} else if ("pseudo-asynchronous".equalsIgnoreCase(mode)) {
				config.setMode(2);
				isAsyn = false;
			} else {
				throw new IOException("Unrecognized protocol mode: " + mode);
			}
		}
		String ioDirection = element.elementText("ioDirection");

		// Any text other than the two exact matches, for example dataIn in a different case, is
		// stored as 2 (DataOut).
		if (ioDirection != null) {
			if ("DataIn/DataOut".equals(ioDirection)) {
				config.setIODirection(0);
			} else if ("DataIn".equals(ioDirection)) {
				config.setIODirection(1);
			} else {
				config.setIODirection(2);
			}
		}

		String id = element.elementText("id");
		if (id != null) {
			config.setID(id);
		}
	}

	/**
	 * Serialises the config into a protocol document and formats it to the writer; headers are
	 * written before request and response because writeProtocolHeaders sets isServer and isAsyn
	 * from the config.
	 */
	@Override
	public void write(MemoryQueueProtocolConfig config, Writer writer)
			throws IOException {
		Element root = DocumentHelper.createElement("protocol");
		Document document = DocumentHelper.createDocument(root);
		Element headers = root.addElement("headers");
		Element request = root.addElement("request");
		Element response = root.addElement("response");
		Element advanced = root.addElement("advanced");
		writeProtocolHeaders(config, headers);
		writeMemoryQRequest(config, request);
		writeMemoryQResponse(config, response);
		writeProtocoladvanced(config, advanced);
		FormatXmlUtils.format(document, writer);
	}

	/**
	 * Emits one advance element per key of the advanced properties, in the hashtable's enumeration
	 * order, which need not match the order the parameters were added.
	 */
	private void writeProtocoladvanced(MemoryQueueProtocolConfig config,
			Element advance) {
		Properties bc = config.getAdvanced();
		Enumeration en = bc.keys();
		while (en.hasMoreElements()) {
			Element el = advance.addElement("advance");
			String key = (String) en.nextElement();
			el.addElement("advancedParamKey").addText(key);
			String value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);
		}
	}

	/**
	 * Mirrors parseProtocolHeader's state changes: a mode of -1 omits the element and leaves
	 * isAsyn as it was, an unknown mode throws IOException, an ioDirection outside 0 to 2 is
	 * omitted, and side is written from getServerSide in every case.
	 */
	private void writeProtocolHeaders(MemoryQueueProtocolConfig config,
			Element headers) throws IOException {
		if (config.getProtocolName() != null) {
			headers.addElement("protocolName").addText(
					config.getProtocolName());
		}

		if (config.getID() != null) {
			headers.addElement("id").addText(config.getID());
		}

		if (config.getMode() != -1) {
			switch (config.getMode()) {
			case 0:
				headers.addElement("mode").addText(
						"synchronous");
				isAsyn = false;
				break;
			case 1:
				headers.addElement("mode").addText(
						"asynchronous");
				isAsyn = true;
				break;
			case 2:
				headers.addElement("mode").addText(
						"pseudo-asynchronous");
				isAsyn = false;
				break;
			default:
				throw new IOException("Unrecognized protocol mode: "
						+ config.getMode());
			}
		}

		switch (config.getIODirection()) {
		case 0:
			headers.addElement("ioDirection").addText(
					"DataIn/DataOut");
			break;
		case 1:
			headers.addElement("ioDirection").addText(
					"DataIn");
			break;
		case 2:
			headers.addElement("ioDirection").addText(
					"DataOut");
			break;
		default:
			break;
		}
		// Must run before the request and response writers, which branch on isServer.
		isServer = config.getServerSide();
		if (isServer)
			headers.addElement("side").addText(
					"server");
		else
			headers.addElement("side").addText(
					"client");

	}

	/**
	 * Unlike its parser, writes the response queue only in asynchronous mode and only for the same
	 * side and direction pairs; a sessioncount of 0 is left out, and a synchronous config is
	 * written with an empty response element.
	 */
	private void writeMemoryQResponse(MemoryQueueProtocolConfig config,
			Element response) {
		if (isAsyn
				&& ((isServer && config.getIODirection() != 2) || (!isServer && config
						.getIODirection() != 1))) {
			return;
		}
		MemoryQueueBaseConfig cfg = config.getRespConfig();
		if (isServer) {
			if (isAsyn) {
				if (cfg.getQueueName() != null)
					response.addElement("QueueName").addText(
							cfg.getQueueName());
				if (cfg.getSessioncount() != 0)
					response.addElement("SessionCount").addText(
							(cfg.getSessioncount() + ""));
			}
		} else {
			if (isAsyn) {
				if (cfg.getQueueName() != null)
					response.addElement("QueueName").addText(
							cfg.getQueueName());
				if (cfg.getSessioncount() != 0)
					response.addElement("SessionCount").addText(
							(cfg.getSessioncount() + ""));
			}
		}
	}

	/**
	 * Mirror of parseMemoryQRequest: only asynchronous configs pairing server with ioDirection 1
	 * or client with ioDirection 2 produce QueueName and SessionCount.
	 */
	private void writeMemoryQRequest(MemoryQueueProtocolConfig config,
			Element request) {
		if (isAsyn
				&& ((isServer && config.getIODirection() != 1) || (!isServer && config
						.getIODirection() != 2))) {
			return;
		}
		MemoryQueueBaseConfig cfg = config.getReqConfig();
		if (isServer) {
			if (isAsyn) {
				if (cfg.getQueueName() != null)
					request.addElement("QueueName").addText(cfg.getQueueName());
				if (cfg.getSessioncount() != 0)
					request.addElement("SessionCount").addText(
							(cfg.getSessioncount() + ""));
			}
		} else {
			if (isAsyn) {
				if (cfg.getQueueName() != null)
					request.addElement("QueueName").addText(cfg.getQueueName());
				if (cfg.getSessioncount() != 0)
					request.addElement("SessionCount").addText(
							(cfg.getSessioncount() + ""));
			}
		}
	}

	/**
	 * Manual round-trip check: loads the ESB configuration, reads MQ_response.xml from beside this
	 * class on the classpath, prints the parsed config and then prints it written back as XML.
	 */
	public static void main(String[] args) throws Exception {
		ESBConfig.setRoot("G:\\20161116_sp1\\SmartESB\\configs\\in_conf");
		ESBConfig.getConfig().reload();

		MemoryQueueProtocolProcessor processor = new MemoryQueueProtocolProcessor();
		FileReader reader = new FileReader(new File(
				MemoryQueueProtocolProcessor.class.getResource(
						"MQ_response.xml").toURI()));
		System.out.println("----------------");
		MemoryQueueProtocolConfig config = processor.read(reader);
		reader.close();
		System.out.println(config.toString());
		Writer writer = new StringWriter();
		processor.write(config, writer);
		System.out.println(writer.toString());
	}

}
