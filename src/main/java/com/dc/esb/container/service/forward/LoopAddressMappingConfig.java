/*
 * Loads forwardMapping.xml from the protocol folder under the install root into a map from
 * protocol name to ProtocolBean. refresh reads each protocol element, creates its loop-identifier
 * parser by class name (falling back to DefaultLoopIdentifierParser), and for each loop element
 * builds a LoopAddress from the loopname text and the sender element, then creates and initialises
 * a TCP or JMS sender for it. getProtocolBean serves lookups from that map, falling back to the
 * "default" protocol. Nothing is found until refresh has run, and the map is not swapped
 * atomically while refresh rebuilds it.
 */
package com.dc.esb.container.service.forward;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.forward.impl.DefaultLoopIdentifierParser;
import com.dc.esb.container.service.forward.impl.JMSForwardSender;
import com.dc.esb.container.service.forward.impl.TcpLongForwardSender;
import com.dc.esb.container.service.forward.interfaces.IForwardSender;
import com.dc.esb.container.service.forward.interfaces.ILoopIdentifierParser;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LoopAddressMappingConfig
{
    private static final MyLog log = MyLogHelper.getFactory().getLog(LoopAddressMappingConfig.class);

    private static String FORWORD_MAPPING_FILE = "forwardMapping.xml";

    private String configPath = ESBConfig.getConfig().getInstallRoot() + "/" + "protocol";

    private static String PROTOCOL_NODE = "protocol";

    private static String PROTOCOL_NAME_ATTR = "name";

    private static String PROTOCOL_PARSER_ATTR = "parser";

    private static String LOOP_NODE = "loop";
    private static String NAME_NODE = "loopname";

    private static LoopAddressMappingConfig config;

    /**
     * Plain HashMap that refresh clears and refills in place.
     */
    private Map<String, ProtocolBean> allProtocol = new HashMap<String, ProtocolBean>();

    private LoopAddressMappingConfig()
    {

    }

    public static LoopAddressMappingConfig getConfig()
    {
        if (config == null)
        {
            synchronized (LoopAddressMappingConfig.class)
            {
                if (config == null)
                    config = new LoopAddressMappingConfig();
            }
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public void refresh()
    {
        // Cleared before reading, so if parsing fails part way the protocols put before the
        // failure stay and the rest are missing.
        allProtocol.clear();
        File file = new File(configPath, FORWORD_MAPPING_FILE);
        if (log.isDebugEnabled())
        {
            log.debug("start load config file [" + file.getPath() + "] !");
        }
        try
        {
            SAXReader reader = new SAXReader();
            Element root = null;
            Document document = reader.read(file);
            root = document.getRootElement();

            List<Element> protocolList = root.elements(PROTOCOL_NODE);
            for (Element protocolNode : protocolList)
            {
                // The name attribute becomes the lookup key; a protocol named "default" serves as
                // the fallback in getProtocolBean.
                String name = protocolNode.attributeValue(PROTOCOL_NAME_ATTR);
                String parser = protocolNode.attributeValue(PROTOCOL_PARSER_ATTR);
                ILoopIdentifierParser loopParser = loadParser(parser);
                if(loopParser == null)
                {
                    log.warn("分路标示符解析类是null, 使用默认的实现类DefaultLoopIdentifierParser");
                    loopParser = new DefaultLoopIdentifierParser();
                }
                List<Element> loopList = protocolNode.elements(LOOP_NODE);
                Map<String, IForwardSender> loops = new HashMap<String, IForwardSender>();
                for (Element loopNode : loopList)
                {
                    // A loop without a loopname or sender element throws here, which is caught by
                    // the outer handler and ends loading of all remaining protocols.
                    String loopname = loopNode.element(NAME_NODE).getText();
                    Element sender = loopNode.element("sender");
                    String type = sender.attributeValue("type");
                    List<Element> attrs = sender.elements();
                    Properties senderConf = new Properties();
                    // Each child of sender becomes one property keyed by its element name with
                    // trimmed text, e.g. an element port with text " 9000 " gives port=9000.
                    for (Element att : attrs)
                    {
                        String attName = att.getName();
                        String attValue = att.getText().trim();
                        senderConf.setProperty(attName, attValue);
                    }
                    LoopAddress loopAddress = new LoopAddress(loopname, type, senderConf);
                    IForwardSender senderImpl = null;
                    try
                    {
                        senderImpl = createSender(loopAddress);
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                    // Stored even when creation threw, so an unsupported type leaves the loop name
                    // mapped to null.
                    loops.put(loopname, senderImpl);
                }

                ProtocolBean protocol = new ProtocolBean(name, loopParser, loops);
                allProtocol.put(name, protocol);
            }
        }
        catch (Exception e)
        {
            log.error("load config file [" + file.getPath() + "] failed !", e);
        }
    }

    private IForwardSender createSender(LoopAddress loopAddress) throws Exception
    {
        String type = loopAddress.getType();
        IForwardSender senderimpl = null;
        // Type matching ignores case, so "TCP" and "tcp" both select the TCP sender.
        if ("tcp".equalsIgnoreCase(type))
        {
            senderimpl = new TcpLongForwardSender();
            try
            {
                // An init failure is only logged; the sender is still returned and registered.
                senderimpl.init(loopAddress);
            }
            catch (Exception e)
            {
                log.error("初始化  TcpLongForwardSender 失败", e);
            }
        }
        else if ("jms".equalsIgnoreCase(type))
        {
            senderimpl = new JMSForwardSender();
            try
            {
                senderimpl.init(loopAddress);
            }
            catch (Exception e)
            {
                log.error("初始化  JMSForwardSender 失败", e);
            }
        }
        else
        {
            // A missing type attribute also lands here, since equalsIgnoreCase against null is
            // false.
            throw new Exception("不支持协议类型:" + type);
        }
        return senderimpl;
    }

    private ILoopIdentifierParser loadParser(String parser)
    {
        ILoopIdentifierParser loopParser = null;
        try
        {
            // A missing parser attribute passes null, which throws and is caught, so the method
            // returns null and the caller uses the default parser; the class needs a public
            // no-argument constructor.
            Class<?> classes = Class.forName(parser);
            loopParser = (ILoopIdentifierParser) classes.newInstance();
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
        }
        return loopParser;
    }

    public ProtocolBean getProtocolBean(String name)
    {
        // An unknown or null name falls back to the "default" protocol; the result is null only if
        // that is absent too.
        ProtocolBean bean = allProtocol.get(name);
        if (bean == null)
        {
            bean = allProtocol.get("default");
        }
        return bean;
    }

    public static void main(String[] args)
    {
        System.setProperty("com.dc.install_path", "E:\\esb\\20150401\\SmartESB\\configs\\out_conf");
        ESBConfig.getConfig().reload();
        // Sets the install path property, reloads ESBConfig and runs refresh once, to load the
        // mapping file outside the container.
        getConfig().refresh();
    }
}
