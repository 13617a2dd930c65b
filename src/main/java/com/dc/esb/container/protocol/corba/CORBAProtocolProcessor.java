/*
 * Converts a CORBAProtocolConfig to and from a small XML form. That form is one root element with
 * protocolName, id, mode, ioDirection and side attributes, plus an optional child common element
 * holding ip, port and a semicolon-joined properties string. Reading uses the StAX pull reader and
 * writing uses the StAX stream writer. The isServer and isAsyn fields carry state between calls:
 * write sets isAsyn before writeCORBACommon consults it, and read sets both from the attributes it
 * finds.
 */
package com.dc.esb.container.protocol.corba;

import com.dc.esb.container.core.protocol.ProtocolProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class CORBAProtocolProcessor implements ProtocolProcessor<CORBAProtocolConfig>{
	/**
	 * Used both to write the root element and to find the root's end while reading. It has no
	 * namespace, so it matches the unprefixed name that write produces.
	 */
	private QName CORBAQName = new QName("protocol.cics");
	private boolean isServer = false;
	private boolean isAsyn = false;

	@Override
	public CORBAProtocolConfig read(Reader reader) throws IOException {
		CORBAProtocolConfig config = new CORBAProtocolConfig();
		try {
			XMLStreamReader sr = XMLInputFactory.newInstance().createXMLStreamReader(reader);
			sr.nextTag();
			// protocol attributes

			// server or client
			String tempStr = sr.getAttributeValue(null, "side");
			// When side is absent, isServer keeps whatever an earlier read or write on this
			// instance left, which is false on a fresh processor.
			if (tempStr != null) {
				if ("server".equals(tempStr)) {
					isServer = true;
				} else if ("client".equals(tempStr)) {
					isServer = false;
				} else {
					throw new IOException("Unrecognized server/client side!");
				}
			}
			config.setServerSide(isServer);

			tempStr = sr.getAttributeValue(null, "protocolName");
			if (tempStr != null) {
				config.setProtocolName(tempStr);
			}

			// mode, synchronous, asynchronous, pseudo-asynchronous
			String protocolMode = sr.getAttributeValue(null, "mode");
			// These numbers are the ones write maps back to words. An absent mode leaves the field
			// at its default of 0.
			if (protocolMode != null) {
				if ("synchronous".equalsIgnoreCase(protocolMode)) {
					config.setMode(0);
					isAsyn = false;
				} else if ("asynchronous".equalsIgnoreCase(protocolMode)) {
					config.setMode(1);
					isAsyn = true;
				} else if ("pseudo-asynchronous".equalsIgnoreCase(protocolMode)) {
					config.setMode(2);
					isAsyn = false;
				} else {
					throw new IOException("Unrecognized protocol mode: " + protocolMode);
				}
			}

			// IO Direction
			String ioDirection = sr.getAttributeValue(null, "ioDirection");
			// Any other non-null value is stored as 2.
			if (ioDirection != null) {
				if ("DataIn/DataOut".equals(ioDirection)) {
					config.setIODirection(0);
				} else if ("DataIn".equals(ioDirection)) {
					config.setIODirection(1);
				} else {
					// DataOut
					config.setIODirection(2);
				}
			}

			// Protocol ID
			String pID = sr.getAttributeValue(null, "id");
			if (pID != null) {
				config.setID(pID);
			}

			// read inner tags
			boolean endFourdMet = false;
			// nextTag already consumed the root start tag, so this loop scans the children. It
			// stops at the root's end element or at a nested element with the same name.
			while ((!endFourdMet) && sr.hasNext()) {
				int eventCode = sr.next();
				switch (eventCode) {
				case XMLStreamReader.START_ELEMENT :
					// parse contained information
					String tagName = sr.getName().getLocalPart();
					if ("common".equalsIgnoreCase(tagName)) {
						parseCORBACommon(sr, config);
					}
					if (sr.getName().equals(CORBAQName)) {
						endFourdMet = true;
					}
					break;
				case XMLStreamReader.END_ELEMENT :
					QName endQName = sr.getName();
					if (endQName.equals(CORBAQName)) {
						endFourdMet = true;
					}

					break;
				case XMLStreamReader.START_DOCUMENT :
				case XMLStreamReader.CDATA :
				case XMLStreamReader.COMMENT :
				default :
					break;
				}
			}
		} catch (Exception e) {
			// Every failure, including a missing or non-numeric port, is rethrown as IOException
			// carrying only the message text.
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}

		return config;
	}

	/**
	 * Copies ip and port from the common element over the defaults; a missing port makes parseInt
	 * throw NumberFormatException, which read wraps. Properties are split on ';' and each entry at
	 * its first '=', so "CORBANAME=AAA;k=a=b" yields CORBANAME to AAA and k to a=b.
	 */
	private void parseCORBACommon(XMLStreamReader sr, CORBAProtocolConfig c) {
		String ip = sr.getAttributeValue(null, "ip");
		String port = sr.getAttributeValue(null, "port");
		c.setIp(ip);
		c.setPort(Integer.parseInt(port));

		String properties = sr.getAttributeValue(null, "properties");

		if (properties != null) {

			String[] ps = properties.split(";");
			for (String p : ps) {
				// an empty property list yields a single empty entry
				if (p.isEmpty()) {
					continue;
				}
				String key = p.substring(0, p.indexOf("="));
				String value = p.substring(key.length() + 1);
				c.getCorbaProperty().setProperty(key, value);
			}
		}
	}

	@Override
	public void write(CORBAProtocolConfig config, java.io.Writer writer) throws IOException {
		try {
			XMLStreamWriter sw = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
			sw.writeStartElement(CORBAQName.getLocalPart());
			if (config.getProtocolName() != null) {
				sw.writeAttribute("protocolName", config.getProtocolName());
			}

			if (config.getID() != null) {
				sw.writeAttribute("id", config.getID());
			}

			// Mode -1 writes no mode attribute, and any other unknown value aborts. isAsyn is set
			// here because writeCORBACommon reads it afterward.
			if (config.getMode() == -1) {
			} else if (config.getMode() == 0) {
				sw.writeAttribute("mode", "synchronous");
				isAsyn = false;
			} else if (config.getMode() == 1) {
				sw.writeAttribute("mode", "asynchronous");
				isAsyn = true;
			} else if (config.getMode() == 2) {
				sw.writeAttribute("mode", "pseudo-asynchronous");
				isAsyn = false;
			} else {
				throw new IOException("Unrecognized protocol mode: " + config.getMode());
			}

			// Values outside 0 to 2 write no ioDirection attribute, so read then leaves the
			// direction at its default of 0.
			switch (config.getIODirection()) {
			case 0 :
				sw.writeAttribute("ioDirection", "DataIn/DataOut");
				break;
			case 1 :
				sw.writeAttribute("ioDirection", "DataIn");
				break;
			case 2 :
				sw.writeAttribute("ioDirection", "DataOut");
				break;
			default :
				break;
			}

			this.isServer = config.getServerSide();
			if (this.isServer) {
				sw.writeAttribute("side", "server");
			} else {
				sw.writeAttribute("side", "client");
			}

			// write common fields
			writeCORBACommon(config, sw);

			sw.writeEndElement();
			sw.flush();
			// Closing the StAX writer does not close the underlying Writer, which stays owned by
			// the caller.
			sw.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	private void writeCORBACommon(CORBAProtocolConfig config, XMLStreamWriter sw) throws XMLStreamException {
		// async should not handle common
		if (!isAsyn) {
			sw.writeStartElement("common");
			sw.writeAttribute("ip", config.getIp());
			sw.writeAttribute("port", "" + config.getPort());
			Properties p = config.getCorbaProperty();
			String pStr = "";
			StringBuilder sb = new StringBuilder();
			// size counts the entries appended so far, so the separator goes only between entries:
			// three entries give "A=1;B=2;C=3", in the Properties hash order. An empty set writes
			// properties="", which read's split turns into one empty entry that it skips.
			int size = 1;
			for (Object key : p.keySet()) {
				sb.append(key).append("=").append(p.get(key));
				if (size++ < p.size()) {
					sb.append(";");
				}
			}
			pStr = sb.toString();
			sw.writeAttribute("properties", pStr);
			sw.writeEndElement();
		}
	}

	/**
	 * Round-trip demo that writes a synchronous client config with three properties to XML and
	 * prints it. It then parses the XML back and prints the recovered properties.
	 */
	public static void main(String[] args) throws IOException {
		CORBAProtocolConfig ccc = new CORBAProtocolConfig();
		ccc.setIp("127.0.0.1");
		ccc.setPort(1123);
		ccc.setID("CORBAClient1123");
		ccc.setProtocolName("CORBAServiceConnector");
		ccc.setServerSide(false);
		ccc.setMode(0);
		ccc.setIODirection(0);
		ccc.getCorbaProperty().setProperty("CORBANAME", "AAA");
		ccc.getCorbaProperty().setProperty("CORBANAME2", "BBB");
		ccc.getCorbaProperty().setProperty("CORBANAME3", "ccc");
		StringWriter writer = new StringWriter();
		CORBAProtocolProcessor processor = new CORBAProtocolProcessor();
		processor.write(ccc, writer);
		System.out.println(writer.toString());
		CORBAProtocolConfig cfg = processor.read(new StringReader(writer.toString()));
		System.out.println(cfg.getCorbaProperty());
	}
}
