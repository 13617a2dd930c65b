/*
 * Rewrites the logical web-service addresses in a binding's XML description into physical ones,
 * and supplies the web-service protocol processor. getPhsicUrl parses the XML and checks the
 * wsdlURI attribute of the common element and the ProviderURL attribute of the request and
 * response elements. It replaces each value that the shared LogicAddressMappingManager maps and
 * returns the re-serialised root.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ws.WSProtocolProcessor;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;

import java.io.StringReader;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WSBindParser extends AbstractParser
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(WSBindParser.class);

    public ProtocolProcessor getProtocolProcessor()
    {
        return new WSProtocolProcessor();
    }

    /**
     * Returns the rewritten XML, or null if the string cannot be parsed. Unlike the TCP variant,
     * the whole attribute value is the mapping key and the whole mapped value replaces it, with no
     * host/port split.
     */
    public String getPhsicUrl(String logicUrl)
    {
        try
        {
            SAXReader reader = new SAXReader();
            // Do not resolve external entities
            reader.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = reader.read(new StringReader(logicUrl));
            Element root = doc.getRootElement();
            Element comm = root.element("common");
            if(comm != null)
            {
                Attribute hostAttr = comm.attribute("wsdlURI");
                if(hostAttr != null && hostAttr.getValue() != null)
                {
                    // A wsdlURI that the manager maps to another URL is overwritten with that URL,
                    // while an unmapped one is kept as it was.
                    String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(hostAttr.getValue());
                    if(phsicUrl != null)
                    {
                        log.debug("apply to address mapping : "  + hostAttr.getValue() + "--->" + phsicUrl);
                        hostAttr.setValue(phsicUrl);
                    }
                }
            }

            Element request = root.element("request");
            if(request != null)
            {
                // The request element is keyed by ProviderURL rather than wsdlURI, and the
                // response element below uses the same attribute.
                Attribute hostAttr = request.attribute("ProviderURL");
                if(hostAttr != null && hostAttr.getValue() != null)
                {
                    String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(hostAttr.getValue());
                    if(phsicUrl != null)
                    {
                        log.debug("apply to address mapping : "  + hostAttr.getValue() + "--->" + phsicUrl);
                        hostAttr.setValue(phsicUrl);
                    }
                }
            }

            Element response = root.element("response");
            if(response != null)
            {
                Attribute hostAttr = response.attribute("ProviderURL");
                if(hostAttr != null && hostAttr.getValue() != null)
                {
                    String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(hostAttr.getValue());
                    if(phsicUrl != null)
                    {
                        log.debug("apply to address mapping : "  + hostAttr.getValue() + "--->" + phsicUrl);
                        hostAttr.setValue(phsicUrl);
                    }
                }
            }

            return root.asXML();
        }
        catch(DocumentException e)
        {
            // Parse errors are logged, and the method then falls through to return null.
            log.error(e, e);
        }
        return null;
    }
}
