/*
 * Rewrites the logical TCP endpoints in a binding's XML description into physical ones, and
 * supplies the TCP protocol processor. getPhsicUrl parses the XML and looks up the host and port
 * of the common, request and response elements in the shared LogicAddressMappingManager. Where a
 * mapping exists, it replaces them and returns the re-serialised root. validate defers to the
 * AbstractParser check.
 */
package com.dc.esb.monitor.impls.pm.parser;

import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.tcp.TCPProtocolConfig;
import com.dc.esb.container.protocol.tcp.TCPProtocolProcessor;
import com.dc.esb.monitor.impls.logicAddressMapping.LogicAddressMappingManager;
import com.dc.esb.monitor.interfaces.IProtocolBind;

import java.io.StringReader;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TCPBindParser extends AbstractParser
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(TCPBindParser.class);
    
    /**
     * Creates a new processor on each call rather than sharing one instance.
     */
    public ProtocolProcessor getProtocolProcessor()
    {
        return new TCPProtocolProcessor();
    }

    /**
     * Returns the superclass message when the base check fails. A null result means the binding
     * passed, and the TCP step adds no message of its own.
     */
    public String validate(IProtocolBind bind)
    {
        String msg = super.validate(bind);
        
        if(msg == null)
        {
            TCPProtocolConfig innerBind = (TCPProtocolConfig) bind.getInnerBind();

            return null;
        }
        else
        {
            return msg;
        }
    }
    
    /**
     * Returns the rewritten XML, or null when logicUrl cannot be parsed. Absent elements or host
     * attributes are left alone, so unmapped input comes back re-serialised but otherwise
     * unchanged.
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
                Attribute hostAttr = comm.attribute("host");
                if(hostAttr != null)
                {
                    Attribute portAttr = comm.attribute("port");
                    String host = hostAttr.getValue();
                    String port = portAttr.getValue();
                    String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(host + ":" + port);
                    if(phsicUrl != null)
                    {
                        log.debug("apply to address mapping : "  + host + ":" + port + "--->" + phsicUrl);
                        String[] arrHost = phsicUrl.split(":");
                        hostAttr.setValue(arrHost[0]);
                        portAttr.setValue(arrHost[1]);
                    }
                }
            }

            // The request and response elements each get the same host/port lookup and replacement
            // as the common element, independently of one another.
            Element request = root.element("request");
            if(request != null)
            {
                Attribute hostAttr = request.attribute("host");
                if(hostAttr != null)
                {
                    Attribute portAttr = request.attribute("port");
                    String host = hostAttr.getValue();
                    String port = portAttr.getValue();
                    String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(host + ":" + port);
                    if(phsicUrl != null)
                    {
                        log.debug("apply to address mapping : "  + host + ":" + port + "--->" + phsicUrl);
                        String[] arrHost = phsicUrl.split(":");
                        hostAttr.setValue(arrHost[0]);
                        portAttr.setValue(arrHost[1]);
                    }
                }
            }

            Element response = root.element("response");
            if(response != null)
            {
                Attribute hostAttr = response.attribute("host");
                if(hostAttr != null)
                {
                    Attribute portAttr = response.attribute("port");
                    String host = hostAttr.getValue();
                    String port = portAttr.getValue();
                    String phsicUrl = LogicAddressMappingManager.getInstance().getPhsicAddress(host + ":" + port);
                    if(phsicUrl != null)
                    {
                        log.debug("apply to address mapping : "  + host + ":" + port + "--->" + phsicUrl);
                        String[] arrHost = phsicUrl.split(":");
                        hostAttr.setValue(arrHost[0]);
                        portAttr.setValue(arrHost[1]);
                    }
                }
            }

            // Only the root element is serialised, so the result carries no XML declaration.
            return root.asXML();
        }
        catch(DocumentException e)
        {
            // A parse failure prints the stack trace and falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }
}
