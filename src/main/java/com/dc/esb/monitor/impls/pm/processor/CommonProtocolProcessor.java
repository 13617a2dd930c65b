/*
 * Converts a common protocol configuration between its XML form and a CommonProtocolConfig using
 * StAX. read takes side, protocolName, mode and id from the root element. It then scans the child
 * elements until the protocol.common end tag: the attributes of request, response and common
 * become key/value lists, and advanced is handed to the inherited parseAdvanced. write emits the
 * same shape, ending with the inherited writeAdvanced, so output from write can be fed back into
 * read as main does.
 */
package com.dc.esb.monitor.impls.pm.processor;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.monitor.impls.pm.config.CommonProtocolConfig;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.rest.model.KeyValue;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

public class CommonProtocolProcessor extends AdvancedProtocolProcessor implements ProtocolProcessor<CommonProtocolConfig>
{
    /**
     * This name has no namespace, so it equals only an element named protocol.common whose
     * namespace URI is empty. It names the root on write and marks the stop point on read.
     */
    private QName COMMONQName = new QName("protocol.common");
    /**
     * Attributes missing from the root leave the config's defaults in place, while an unknown side
     * or mode aborts with an IOException.
     */
    public CommonProtocolConfig read(Reader reader) throws IOException
    {
        CommonProtocolConfig config = new CommonProtocolConfig();

        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // With external entities turned off, the stream reader does not fetch outside
            // resources named in the document.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader sr = inputFactory.createXMLStreamReader(reader);

            //Move to the root element.
            sr.nextTag();

            // side must be exactly server or client, matched case-sensitively; a root without side
            // keeps the default.
            String side = sr.getAttributeValue(null, "side");
            if(side != null)
            {
                if("server".equals(side))
                {
                    config.setServerSide(true);
                }
                else if("client".equals(side))
                {
                    config.setServerSide(false);
                }
                else
                {
                    throw new IOException("Unrecognized server/client side!");
                }
            }

            String protocolName = sr.getAttributeValue(null, "protocolName");
            if(protocolName != null)
            {
                config.setProtocolName(protocolName);
            }

            String mode = sr.getAttributeValue(null, "mode");
            if(mode != null)
            {
                // Mode names match ignoring case and map to 0, 1 and 2, the same codes write turns
                // back into names. For example, a value of Asynchronous reads as 1 and is written
                // back as asynchronous.
                if("synchronous".equalsIgnoreCase(mode))
                {
                    config.setMode(0);
                }
                else if("asynchronous".equalsIgnoreCase(mode))
                {
                    config.setMode(1);
                }
                else if("pseudo-asynchronous".equalsIgnoreCase(mode))
                {
                    config.setMode(2);
                }
                else
                {
                    throw new IOException("Unrecognized protocol mode: " + mode);
                }
            }

            String id = sr.getAttributeValue(null, "id");
            if(id != null)
            {
                config.setID(id);
            }

            boolean endFound = false;

            // Child sections are recognised by local name in whatever order they appear.
            while (!endFound && sr.hasNext())
            {
                int eventType = sr.next();
                switch (eventType)
                {
                    case XMLEvent.START_ELEMENT:
                        String elementName = sr.getName().getLocalPart();
                        if ("request".equalsIgnoreCase(elementName))
                        {
                            readRequest(sr, config);
                        }
                        else if ("response".equalsIgnoreCase(elementName))
                        {
                            readResponse(sr, config);
                        }
                        else if ("common".equalsIgnoreCase(elementName))
                        {
                            readCommon(sr, config);
                        }
                        else if ("advanced".equalsIgnoreCase(elementName))
                        {
                            parseAdvanced(sr, config);
                        }
                        break;
                    case XMLEvent.END_ELEMENT:
                        break;
                    // Events other than start and end tags skip the name check, because getName is
                    // only valid on element events.
                    default:
                        continue;
                }
                // This check runs for both start and end tags, so the loop stops at the root's end
                // tag. It would equally stop at a start tag named protocol.common.
                QName x = sr.getName();
                if (x.equals(COMMONQName))
                {
                    endFound = true;
                }
            }
            return config;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Copies every attribute of the current request start tag, by local name, into a fresh list
     * that becomes the request config. Nested content is left for the main loop.
     */
    private void readRequest(XMLStreamReader sr, CommonProtocolConfig config)
    {
        List<KeyValue> ps = new ArrayList<KeyValue>();
        int attCount = sr.getAttributeCount();
        for(int i = 0; i < attCount; i++ )
        {
            String name = sr.getAttributeName(i).getLocalPart();
            String value = sr.getAttributeValue(i);
            KeyValue p = new KeyValue();
            p.setKey(name);
            p.setValue(value);
            ps.add(p);
        }

        config.setReqConfig(ps);
    }

    private void readResponse(XMLStreamReader sr, CommonProtocolConfig config)
    {
        List<KeyValue> ps = new ArrayList<KeyValue>();
        int attCount = sr.getAttributeCount();
        for(int i = 0; i < attCount; i++ )
        {
            String name = sr.getAttributeName(i).getLocalPart();
            String value = sr.getAttributeValue(i);
            KeyValue p = new KeyValue();
            p.setKey(name);
            p.setValue(value);
            ps.add(p);
        }

        config.setRespConfig(ps);
    }

    /**
     * Same attribute copy as readRequest, stored as the common config.
     */
    private void readCommon(XMLStreamReader sr, CommonProtocolConfig config)
    {
        List<KeyValue> ps = new ArrayList<KeyValue>();
        int attCount = sr.getAttributeCount();
        for(int i = 0; i < attCount; i++ )
        {
            String name = sr.getAttributeName(i).getLocalPart();
            String value = sr.getAttributeValue(i);
            KeyValue p = new KeyValue();
            p.setKey(name);
            p.setValue(value);
            ps.add(p);
        }
        config.setCommonConfig(ps);
    }

    /**
     * Writes the configuration as one protocol.common element. Mode -1 is taken as unset and
     * omitted, and any mode other than -1, 0, 1 or 2 raises an IOException.
     */
    public void write(CommonProtocolConfig config, Writer writer) throws IOException
    {
        XMLStreamWriter sw = null;
        try
        {
            sw = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);

            sw.writeStartElement(COMMONQName.getLocalPart());

            if (config.getProtocolName() != null)
            {
                sw.writeAttribute("protocolName", config.getProtocolName());
            }

            if (config.getID() != null)
            {
                sw.writeAttribute("id", config.getID());
            }

            if (config.getMode() != -1)
            {
                switch (config.getMode())
                {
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
                        throw new IOException("Unrecognized protocol mode: " + config.getMode());
                }
            }
            // side is always written, and it becomes client whenever server side is false, so a
            // written config always reads back with an explicit side.
            if (config.getServerSide() == true)
            {
                sw.writeAttribute("side", "server");
            }
            else
            {
                sw.writeAttribute("side", "client");
            }

            // Sections are written in the order common, request, response, then advanced; read
            // does not depend on this order.
            writeCommon(config, sw);
            writeRequest(config, sw);
            writeResponse(config, sw);
            writeAdvanced(config, sw);

            sw.writeEndElement();
            sw.flush();
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (FactoryConfigurationError e) {
            throw new IOException(e.getMessage());
        }
        finally
        {

            // close ends the StAX writer. Under the StAX contract it does not close the underlying
            // Writer, which stays with the caller.
            try {
                sw.close();
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * An absent list still yields an empty common element, so read sees the section and records an
     * empty list.
     */
    private void  writeCommon(CommonProtocolConfig config, XMLStreamWriter sw) throws XMLStreamException, IOException
    {
        sw.writeStartElement("common");
        List<KeyValue> ps = config.getCommonConfig();
        if(ps != null)
        {
            for(KeyValue p : ps)
            {
                sw.writeAttribute(p.getKey(), p.getValue());
            }
        }
        sw.writeEndElement();
    }

    private void  writeRequest(CommonProtocolConfig config, XMLStreamWriter sw) throws XMLStreamException, IOException
    {
        sw.writeStartElement("request");
        List<KeyValue> ps = config.getReqConfig();
        if(ps != null)
        {
            for(KeyValue p : ps)
            {
                sw.writeAttribute(p.getKey(), p.getValue());
            }
        }
        sw.writeEndElement();
    }

    private void  writeResponse(CommonProtocolConfig config, XMLStreamWriter sw) throws XMLStreamException, IOException
    {
        sw.writeStartElement("response");
        List<KeyValue> ps = config.getRespConfig();
        if(ps != null)
        {
            for(KeyValue p : ps)
            {
                sw.writeAttribute(p.getKey(), p.getValue());
            }
        }
        sw.writeEndElement();
    }

    /**
     * Round-trip check: builds a client config with an id, mode 0 and a name, writes it to a
     * string, parses that string back and prints the written XML.
     */
    public static void main(String[] args) throws Exception
    {
        CommonProtocolConfig config = new CommonProtocolConfig();

        config.setID("CommonClient001");
        config.setMode(0);
        config.setProtocolName("CommonClient");
        config.setServerSide(false);

        List<Param> ps = new ArrayList<Param>();
        Param p = new Param();
        p.setName("a");
        p.setValue("a");
        ps.add(p);
        Param c = new Param();
        c.setName("b");
        c.setValue("b");
        ps.add(c);
        Param d = new Param();
        d.setName("c");
        d.setValue("c");
        ps.add(d);


        StringWriter sw = new StringWriter();
        CommonProtocolProcessor processor = new CommonProtocolProcessor();

        processor.write(config, sw);

        processor.read(new StringReader(sw.toString()));

        System.out.println(sw.toString());
    }
}
