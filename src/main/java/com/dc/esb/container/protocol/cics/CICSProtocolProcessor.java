/*
 * Converts a CICSProtocolConfig to and from a protocol.cics XML element using StAX. The root
 * element's attributes carry side, protocolName, mode, ioDirection and id, and a nested common
 * element carries ip, port and a semicolon-separated properties string. The instance fields
 * isServer and isAsyn are shared between read and write: write sets isAsyn from the mode before
 * writeCICSCommon checks it. Either call keeps whatever value an earlier call left when its input
 * lacks the matching setting.
 */
package com.dc.esb.container.protocol.cics;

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

public class CICSProtocolProcessor implements ProtocolProcessor<CICSProtocolConfig> {

    /**
     * Has no namespace, so it matches only an unqualified protocol.cics element name.
     */
    private QName CICSQName = new QName("protocol.cics");
    private boolean isServer = false;
    private boolean isAsyn = false;

    /**
     * Expects the reader to be positioned so that nextTag lands on the protocol.cics root. Any
     * failure, including a missing or non-numeric port, becomes an IOException that carries only
     * the original message.
     */
    public CICSProtocolConfig read(Reader reader) throws IOException {
        CICSProtocolConfig config = new CICSProtocolConfig();
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(reader);
            streamReader.nextTag();

            String side = streamReader.getAttributeValue(null, "side");
            // Without a side attribute, isServer keeps its earlier value, false on a fresh
            // instance.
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

            String protocolName = streamReader.getAttributeValue(null, "protocolName");
            if (protocolName != null) {
                config.setProtocolName(protocolName);
            }

            // A missing mode leaves the config at 0 and isAsyn unchanged.
            String mode = streamReader.getAttributeValue(null, "mode");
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

            String ioDirection = streamReader.getAttributeValue(null, "ioDirection");
            if (ioDirection != null) {
                // Any value other than the two checked strings maps to 2 (DataOut).
                if ("DataIn/DataOut".equals(ioDirection)) {
                    config.setIODirection(0);
                } else if ("DataIn".equals(ioDirection)) {
                    config.setIODirection(1);
                } else {
                    config.setIODirection(2);
                }
            }

            String id = streamReader.getAttributeValue(null, "id");
            if (id != null) {
                config.setID(id);
            }

            // Reading stops at the first start or end element whose name equals CICSQName,
            // normally the root's closing tag.
            boolean endFound = false;
            while (!endFound && streamReader.hasNext()) {
                int fg = streamReader.next();
                switch (fg) {
                case XMLStreamReader.START_ELEMENT: {
                    String elementName = streamReader.getName().getLocalPart();
                    if ("common".equalsIgnoreCase(elementName)) {
                        parseCICSCommon(streamReader, config);
                    }
                    break;
                }
                case XMLStreamReader.END_ELEMENT:
                    break;
                default:
                    // Text, comments and similar events skip the end check below, because getName
                    // is only valid on element events.
                    continue;
                }

                QName x = streamReader.getName();
                if (x.equals(CICSQName)) {
                    endFound = true;
                }
            }

            return config;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads ip and port, then splits properties into key=value pairs. For example,
     * servername=S1;separateIndex=8 stores servername=S1 and separateIndex=8.
     */
    private void parseCICSCommon(XMLStreamReader sr, CICSProtocolConfig config) {
        String ip = sr.getAttributeValue(null, "ip");
        String port = sr.getAttributeValue(null, "port");
        config.setIp(ip);
        // A missing port gives Integer.parseInt(null), which throws NumberFormatException.
        config.setPort(Integer.parseInt(port));
        
        String properties = sr.getAttributeValue(null, "properties");
        if (properties != null && properties.length() > 0) {
            // String.split drops trailing empty strings, so a final ";" adds no entry.
            String[] props = properties.split(";");
            for (String str : props) {
                // Everything after the first "=" becomes the value, so values may contain "=". An
                // entry with no "=" gives indexOf -1 and makes substring throw.
                String key = str.substring(0, str.indexOf("="));
                String value = str.substring(key.length() + 1);
                config.getCicsProperty().setProperty(key, value);
            }
        }
    }

    /**
     * Writes a single protocol.cics element with no XML declaration, then flushes and closes the
     * stream writer.
     */
    public void write(CICSProtocolConfig config, Writer writer) throws IOException {
        try {
            XMLStreamWriter sw = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            sw.writeStartElement(CICSQName.getLocalPart());

            if (config.getProtocolName() != null) {
                sw.writeAttribute("protocolName", config.getProtocolName());
            }

            if (config.getID() != null) {
                sw.writeAttribute("id", config.getID());
            }

            // Mode -1 writes no mode attribute and leaves isAsyn as an earlier call set it.
            if (config.getMode() != -1) {
                switch (config.getMode()) {
                case 1:
                    sw.writeAttribute("mode", "asynchronous");
                    isAsyn = true;
                    break;
                case 0:
                    sw.writeAttribute("mode", "synchronous");
                    isAsyn = false;
                    break;
                case 2:
                    sw.writeAttribute("mode", "pseudo-asynchronous");
                    isAsyn = false;
                    break;
                default:
                    throw new IOException("Unrecognized protocol mode: " + config.getMode());
                }
            }

            // Directions outside 0 to 2 write no ioDirection attribute.
            switch (config.getIODirection()) {
            case 0:
                sw.writeAttribute("ioDirection", "DataIn/DataOut");
                break;
            case 1:
                sw.writeAttribute("ioDirection", "DataIn");
                break;
            case 2:
                sw.writeAttribute("ioDirection", "DataOut");
                break;
            }

            // Updates the shared isServer field as well, so a later read without a side attribute
            // inherits this side.
            isServer = config.getServerSide();
            if (isServer) {
                sw.writeAttribute("side", "server");
            } else {
                sw.writeAttribute("side", "client");
            }

            // Must run after the mode switch, because that switch sets the isAsyn flag this call
            // checks.
            writeCICSCommon(config, sw);

            sw.writeEndElement();
            sw.flush();
            sw.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Writes the common element only when the mode is not asynchronous. An asynchronous config
     * therefore loses ip, port and properties, and reads back with the default host and port.
     */
    private void writeCICSCommon(CICSProtocolConfig config, XMLStreamWriter sw) throws XMLStreamException {
        if (!isAsyn) {
            sw.writeStartElement("common");
            
            sw.writeAttribute("ip", config.getIp());
            sw.writeAttribute("port", "" + config.getPort());
            Properties props = config.getCicsProperty();
            StringBuilder sb = new StringBuilder();
            // size counts entries written so far, so a ";" separates entries but none follows the
            // last. With three entries, the checks are 1<3 and 2<3, then 3<3 is false:
            // k1=v1;k2=v2;k3=v3. Order follows Properties' hash iteration. An empty set writes an
            // empty attribute, which read skips.
            int size = 1;
            for(Object obj:props.keySet()) {
                sb.append(obj).append("=").append(props.get(obj));
                if (size ++ < props.size()) {
                    sb.append(";");
                }
            }
            sw.writeAttribute("properties", sb.toString());
            sw.writeEndElement();
        }
    }

    /**
     * Round trip: writes a synchronous client config with three properties, prints the XML, then
     * reads it back and prints the parsed properties.
     */
    public static void main(String[] args) throws IOException {
        CICSProtocolConfig config = new CICSProtocolConfig();
        config.setIp("127.0.0.1");
        config.setPort(1123);
        config.setID("CICSClient1123");
        config.setProtocolName("CICSServiceConnector");
        config.setServerSide(false);
        config.setMode(0);
        config.setIODirection(0);
        config.getCicsProperty().setProperty("CICSNAME", "AAA");
        config.getCicsProperty().setProperty("CICSNAME2", "BBB");
        config.getCicsProperty().setProperty("CICSNAME3", "ccc");
        
        StringWriter sw = new StringWriter();
        CICSProtocolProcessor processor = new CICSProtocolProcessor();
        processor.write(config, sw);
        System.out.println(sw.toString());
        
        CICSProtocolConfig cfg = processor.read(new StringReader(sw.toString()));
        System.out.println(cfg.getCicsProperty());
    }

}
