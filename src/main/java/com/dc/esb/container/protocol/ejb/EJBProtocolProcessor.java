/*
 * Serializes an EJBProtocolConfig to XML with a protocol.ejb root element and parses it back with
 * StAX. read takes the side, protocolName, mode, ioDirection and id attributes from the root, then
 * walks the child elements and hands request, response and common to their parse methods until the
 * root's end tag. write emits the same attributes, followed by common, request and response
 * children. Both directions store the side in the isServer field, so one processor instance
 * carries it from call to call, and any failure is rethrown as an IOException holding only the
 * original message.
 */
package com.dc.esb.container.protocol.ejb;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class EJBProtocolProcessor implements ProtocolProcessor<EJBProtocolConfig> {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			EJBProtocolProcessor.class);
	/**
	 * When read finds no side attribute it reuses this value, which is false for a new instance
	 * and otherwise whatever the last read or write stored.
	 */
	private boolean isServer = false;

	/**
	 * Has no namespace; it names the root element on write and marks the root end tag on read.
	 */
	private QName EJBQName = new QName("protocol.ejb");

	@Override
	public EJBProtocolConfig read(Reader reader) throws IOException {

		EJBProtocolConfig emc = new EJBProtocolConfig();
		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Disable DTDs and external entities when parsing the configuration
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader streamReader = inputFactory
					.createXMLStreamReader(reader);
			// Moves to the root start element, whose attributes are read next.
			streamReader.nextTag();
			String side = streamReader.getAttributeValue(null,
					"side");
			if (side != null) {
				if ("server".equals(side)) {
					isServer = true;
				} else if ("client".equals(side)) {
					isServer = false;
				} else {
					throw new IOException("Unrecognized server/client side!");
				}
			}
			emc.setServerSide(isServer);

			String protocolName = streamReader.getAttributeValue(null,
					"protocolName");
			if (protocolName != null) {
				emc.setProtocolName(protocolName);
			}

			String mode = streamReader.getAttributeValue(null, "mode");
			if (mode != null) {
				// Only synchronous, in any case, is accepted and stored as 0; any other mode
				// aborts the read.
				if ("synchronous".equalsIgnoreCase(mode)) {
					emc.setMode(0);
				} else {
					throw new IOException("Unsupported protocol mode: " + mode);
				}

			}
			String ioDirection = streamReader.getAttributeValue(null,
					"ioDirection");
			if (ioDirection != null) {
				// Anything other than the two known strings becomes 2; with no attribute the
				// config keeps its default of 0.
				if ("DataIn/DataOut".equals(ioDirection)) {
					emc.setIODirection(0);
				} else if ("DataIn".equals(ioDirection)) {
					emc.setIODirection(1);
				} else
					emc.setIODirection(2);
			}

			String id = streamReader.getAttributeValue(null, "id");
			if (id != null) {
				emc.setID(id);
			}
			boolean endFound = false;
			while (!endFound && streamReader.hasNext()) {

				int eventType = streamReader.next();
				switch (eventType) {
				// Both end and start tags reach the name check below; unknown child names are
				// skipped without error.
				case XMLStreamConstants.END_ELEMENT:
					break;
				case XMLStreamConstants.START_ELEMENT:
					String elementName = streamReader.getName().getLocalPart();
					if ("request".equalsIgnoreCase(elementName)) {
						parseEJBRequest(streamReader, emc);
					} else if ("response"
							.equalsIgnoreCase(elementName)) {
						parseEJBResponse(streamReader, emc);
					} else if ("common"
							.equalsIgnoreCase(elementName))
						parseEJBCommon(streamReader, emc);
					break;
				default:
					// other events carry no element name
					continue;
				}
				// The root start tag was already consumed by nextTag, so a match here is normally
				// the root end tag, which stops the loop.
				QName x = streamReader.getName();
				if (x.equals(EJBQName)) {
					endFound = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Also wraps the IOExceptions thrown above, keeping only their message.
			throw new IOException(e.getMessage());
		}
		return emc;
	}

	/**
	 * Copies each attribute present on the current common start tag into the shared common holder
	 * and leaves absent ones untouched. The URI goes through setUri, so its host is mapped while
	 * parsing. A missing methodName is logged but does not stop the read.
	 */
	private void parseEJBCommon(XMLStreamReader sr, EJBProtocolConfig config) {
		EJBBaseConfig bc = config.getCommonConfig();

		String uri = sr.getAttributeValue(null, EJBConstant.URI);
		if (uri != null) {
			bc.setUri(uri);
		}

		String jndi = sr.getAttributeValue(null, EJBConstant.JNDI);
		if (jndi != null) {
			bc.setJNDI(jndi);
		}

		String remoteInterface = sr.getAttributeValue(null,
				EJBConstant.REMOTE_INTERFACE);
		if (remoteInterface != null) {
			bc.setRemoteInterface(remoteInterface);
		}

		String username = sr.getAttributeValue(null, EJBConstant.USERNAME);
		if (username != null) {
			bc.setUsername(username);
		}

		String password = sr.getAttributeValue(null, EJBConstant.PASSWORD);
		if (password != null) {
			bc.setPassword(password);
		}
		String methodName = sr.getAttributeValue(null,EJBConstant.METHOD_NAME);
		if(methodName!=null)
		{
			bc.setMethodName(methodName);
		}
		else
		{
			log.error("错误的EJB MethodName" + methodName);
		}
	}

	private void parseEJBRequest(XMLStreamReader streamReader,
			EJBProtocolConfig config) {
	}

	private void parseEJBResponse(XMLStreamReader streamReader,
			EJBProtocolConfig config) {
	}

	@Override
	public void write(EJBProtocolConfig emc, Writer writer) throws IOException {

		try {
			XMLStreamWriter sw = XMLOutputFactory.newInstance()
					.createXMLStreamWriter(writer);
			sw.writeStartElement(EJBQName.getLocalPart());

			if (emc.getProtocolName() != null) {
				sw.writeAttribute("protocolName", emc.getProtocolName());
			}
			if (emc.getID() != null) {
				sw.writeAttribute("id", emc.getID());
			}
			// -1 suppresses the attribute, 0 to 2 map to names, and any other value aborts the
			// write.
			if (emc.getMode() != -1) {
				switch (emc.getMode()) {
				case 0:
					sw.writeAttribute("mode", "synchronous");
					break;
				case 1:
					sw.writeAttribute("mode", "asynchronous");
					break;
				case 2:
					sw.writeAttribute("mode", "pseudo-asynchronous");
					break;
				default:
					throw new IOException("Unrecognized protocol mode: "
							+ emc.getMode());
				}
			}

			// Also updates the shared isServer field used by later reads.
			isServer = emc.getServerSide();
			if (isServer) {
				sw.writeAttribute("side", "server");
			} else {
				sw.writeAttribute("side", "client");
			}

			// Values outside 0 to 2 write no ioDirection attribute, so reading the result back
			// yields 0.
			switch (emc.getIODirection()) {
			case 0:
				sw.writeAttribute("ioDirection",
						"DataIn/DataOut");
				break;
			case 1:
				sw.writeAttribute("ioDirection", "DataIn");
				break;
			case 2:
				sw.writeAttribute("ioDirection", "DataOut");
				break;
			}

			// The children must be written before writeEndElement so that they nest inside the
			// root.
			writeEJBCommon(emc, sw);
			writeEJBRequest(emc, sw);
			writeEJBResponse(emc, sw);

			sw.writeEndElement();
			sw.flush();
			// Closing the StAX writer does not close the underlying Writer, which stays with the
			// caller.
			sw.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * A common element is written even when every field is null; only the non-null attributes
	 * appear.
	 */
	private void writeEJBCommon(EJBProtocolConfig emc, XMLStreamWriter sw)
			throws XMLStreamException {
		sw.writeStartElement("common");

		EJBBaseConfig bc = emc.getCommonConfig();
		if (bc.getUri() != null) {
			sw.writeAttribute(EJBConstant.URI, bc.getUri());
		}
		
		if (bc.getJNDI() != null) {
			sw.writeAttribute(EJBConstant.JNDI,bc.getJNDI());
		}

		if (bc.getRemoteInterface() != null) {
			sw.writeAttribute(EJBConstant.REMOTE_INTERFACE, bc
					.getRemoteInterface());
		}

		if (bc.getMethodName() != null) {
			sw.writeAttribute(EJBConstant.METHOD_NAME, bc.getMethodName());
		}

		if (bc.getUsername() != null) {
			sw.writeAttribute(EJBConstant.USERNAME, bc.getUsername());
		}

		if (bc.getPassword() != null) {
			sw.writeAttribute(EJBConstant.PASSWORD, bc.getPassword());
		}

		sw.writeEndElement();
	}

	private void writeEJBRequest(EJBProtocolConfig emc, XMLStreamWriter sw) {

	}

	private void writeEJBResponse(EJBProtocolConfig emc, XMLStreamWriter sw) {

	}

	/**
	 * Round-trips a sample server config through write and read. The URI passes through setUri
	 * twice, once here and once when read parses common, so its host is mapped on each pass.
	 */
	public static void main(String[] args) throws IOException {
		EJBProtocolConfig emc = new EJBProtocolConfig();
		EJBBaseConfig bc = emc.getCommonConfig();
		
		bc.setUri("t3://192.168.203.207:9001");
		bc.setJNDI("ejbAdaptor");
		bc.setMethodName("sendSynF2T");
		bc.setRemoteInterface("com.dc.esb.container.protocol.server.EJBServerObject");

		emc.setServerSide(true);
		emc.setID("EJBServer001");
		emc.setProtocolName("EJBServer");

		StringWriter sw = new StringWriter();
		EJBProtocolProcessor adaptor = new EJBProtocolProcessor();
		adaptor.write(emc, sw);
		System.out.println(sw.toString());
		EJBProtocolConfig cfg = adaptor.read(new StringReader(sw.toString()));
		System.out.println(cfg.getCommonConfig().getUri());
	}
}
