/*
 * Creates Axiom builders over XML sources. getBuilder yields plain OM builders and getSOAPBuilder
 * yields SOAP model builders, each from an InputStream or a Reader, some with a charset. Every
 * builder method first wraps the source in a StAX XMLStreamReader from StAXUtils. When building
 * fails with OMException, the InputStream getSOAPBuilder variants and the charset getBuilder
 * variant log it and the rest of the stream, then rethrow. The Reader getSOAPBuilder variant logs
 * and returns null, and the others let the exception propagate. The class also exposes a shared
 * OMFactory, the SOAP 1.1 and 1.2 factories, and namespace creation.
 */
package com.dc.esb.container.protocol.ws.server.utils;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.attachments.utils.IOUtils;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;

public class BuilderUtil {

	/**
	 * Used only to report OMException failures during builder construction.
	 */
	private static final MyLog log = MyLogHelper.getFactory().getLog(BuilderUtil.class);
	/** Field factory */
	private static OMFactory factory = OMAbstractFactory.getOMFactory();

	public static OMFactory getFactory() {
		return factory;
	}

	/**
	 * Returns the library's SOAP 1.2 factory on each call; nothing is cached here.
	 */
	public static SOAPFactory getSOAP12actory() {
		return OMAbstractFactory.getSOAP12Factory();
	}
	
	public static SOAPFactory getSOAP11actory() {
		return OMAbstractFactory.getSOAP11Factory();
	}

	/**
	 * The builder pulls from inStream as the tree is read, so the stream must stay open until the
	 * document is consumed.
	 */
	public static StAXBuilder getBuilder(InputStream inStream)
			throws XMLStreamException {

		// create the parser
		XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(inStream);

		// create the builder
		return new StAXOMBuilder(xmlReader);
	}

	public static StAXBuilder getBuilder(Reader reader)
			throws XMLStreamException {

		// create the parser
		XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(reader);

		// create the builder
		return new StAXOMBuilder(xmlReader);
	}
	
    public static StAXBuilder getBuilder(InputStream inStream,
            String charSetEnc) throws XMLStreamException {

		// create the XMLStreamReader from inputstream
		XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(inStream,
				charSetEnc);

		// create the builder
        try {
            return new StAXOMBuilder(xmlReader);
        } catch (OMException e) {
            // After logging, the unread rest of the stream is drained and logged, decoded with
            // charSetEnc. Reading consumes the stream, and an IOException while draining is
            // ignored so that the original OMException is still thrown.
            log.info("OMException in getSOAPBuilder", e);
            try {
                log.info("Remaining input stream :[" +
                          new String(IOUtils.getStreamAsByteArray(inStream),
                                     charSetEnc) + "]");
            } catch (IOException ex1) {
                // ignore
            }
            throw e;
        }

	}


	public static StAXBuilder getSOAPBuilder(InputStream inStream)
			throws XMLStreamException {

		// create the XMLStreamReader from inputstream
		XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(inStream);

		// create the builder
        try {
            return new StAXSOAPModelBuilder(xmlReader);
        } catch (OMException e) {

            log.info("OMException in getSOAPBuilder", e);
            try {
                // No encoding is given, so the remaining bytes are decoded with the platform
                // default charset.
                log.info("Remaining input stream :[" +
                          new String(IOUtils.getStreamAsByteArray(inStream)) +
                          "]");
            } catch (IOException ex1) {
                // ignore
            }
            throw e;
        }
	}

	
	public static StAXBuilder getSOAPBuilder(Reader reader)
			throws XMLStreamException {

		// create the XMLStreamReader from Reader
		XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(reader);

		// create the builder
        try {
            return new StAXSOAPModelBuilder(xmlReader);
        } catch (OMException e) {
            log.info("OMException in getSOAPBuilder", e);
            // Callers get null instead of an exception, and the unread reader content is not
            // logged.
            return null;
        }
		
	}

    public static StAXBuilder getSOAPBuilder(InputStream inStream,
            String charSetEnc) throws XMLStreamException {

		// create the XMLStreamReader from inputstream
		XMLStreamReader xmlReader = StAXUtils.createXMLStreamReader(inStream,
				charSetEnc);

		// create the builder
        try {
            return new StAXSOAPModelBuilder(xmlReader);
        } catch (OMException e) {
            log.info("OMException in getSOAPBuilder", e);
            try {
                log.info("Remaining input stream :[" +
                          new String(IOUtils.getStreamAsByteArray(inStream),
                                     charSetEnc) + "]");
            } catch (IOException ex1) {
                // ignore
            }
            throw e;
        }
	}

	/**
	 * soapFactory is handed to the builder as the factory for created nodes; no OMException
	 * logging happens here.
	 */
	public static StAXBuilder getBuilder(SOAPFactory  soapFactory,
            InputStream in, String charSetEnc) throws XMLStreamException {

		// create the XMLStreamReader from inputstream
        XMLStreamReader xmlreader = StAXUtils.createXMLStreamReader(in,
                charSetEnc);

		// create the builder
		return new StAXOMBuilder(soapFactory, xmlreader);
	}

    /**
     * Namespaces come from the shared plain OMFactory, not from a SOAP factory.
     */
    public static OMNamespace createNamespace(String url, String prefix) {
		return factory.createOMNamespace(url, prefix);
	}

}
