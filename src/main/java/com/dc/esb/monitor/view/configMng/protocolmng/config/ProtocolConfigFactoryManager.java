/*
 * Holds one lazily created, shared registry that maps protocol type strings to
 * ProtocolConfigFactory objects. getInstance creates it and calls reload once. reload reads the
 * protocol elements of conf/ProtocolConfigFactory.xml under the install root and instantiates each
 * listed factory class by reflection. getProtocolConfigFactory then looks a type up in that map
 * and falls back to a CommonProtocolConfigFactory.
 */
package com.dc.esb.monitor.view.configMng.protocolmng.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 单件
 */
public class ProtocolConfigFactoryManager {
    private static MyLog log = MyLogHelper.getFactory().getLog(ProtocolConfigFactoryManager.class);

    /**
     * Keys are the trimmed type attributes from the XML. The first entry for a type wins.
     */
    private HashMap<String, ProtocolConfigFactory> factorys = new HashMap<String, ProtocolConfigFactory>();
    private ProtocolConfigFactory commonFactory;

    /**
     * volatile lets the unsynchronised null check in getInstance see a fully initialised instance
     * once the reference is published.
     */
    private static volatile ProtocolConfigFactoryManager config;

    private ProtocolConfigFactoryManager() {
    }

    public static ProtocolConfigFactoryManager getInstance() {
        if (config == null) {
            synchronized (ProtocolConfigFactory.class) {
                if (config == null) {
                    ProtocolConfigFactoryManager instance = new ProtocolConfigFactoryManager();
                    try {
                        // reload runs before config is set, so other threads only see a
                        // fully loaded instance.
                        instance.reload();
                    } catch (Exception ex) {
                        // A failed load is logged but the instance is still published, so later
                        // calls do not retry. If reload threw before its last line, commonFactory
                        // stays null.
                        if (log.isErrorEnabled())
                            log.error("Load ProtocolConfigFactory.xml error.", ex);
                    }
                    config = instance;
                }
            }
        }
        return config;
    }

    public ProtocolConfigFactory getProtocolConfigFactory(String type) {
        // A type missing from the map, or a null type (HashMap accepts null keys), gets the common
        // factory.
        if (factorys.get(type) == null) {
            return commonFactory;
        }
        return factorys.get(type);
    }

    private void reload() {
        // The file read is <installRoot>/conf/ProtocolConfigFactory.xml, decoded as UTF-8.
        String instroot = ESBConfig.getConfig().getInstallRoot();// 安装地址
        File fCfg = new File(instroot + File.separator + "conf", "ProtocolConfigFactory.xml");// 配置文件路径
        SAXReader reader = new SAXReader();
        Document doc = null;
        try {
            FileInputStream in = new FileInputStream(fCfg);
            doc = reader.read(new InputStreamReader(in, "UTF-8"));
        } catch (Exception ex) {
            log.error("", ex);
        }

        Element root = doc.getRootElement();
        String path = "protocol";
        // Selects only the direct child elements of the root named "protocol".
        List nodes = root.selectNodes(path);
        Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            Element e = (Element) iterator.next();
            // Elements without a type attribute are skipped. The factory attribute is read and
            // trimmed as well.
            if (e != null && e.attribute("type") != null) {
                String type = e.attributeValue("type").trim();
                String factory = e.attributeValue("factory").trim();
                // A repeated type keeps the factory from its first occurrence.
                if (factorys.get(type) == null) {
                    try {
                        // The named class needs an accessible no-arg constructor and must
                        // implement ProtocolConfigFactory. Any Throwable is logged and the type
                        // stays unmapped, so lookups for it fall back to the common factory.
                        ProtocolConfigFactory invoker = (ProtocolConfigFactory) Class
                                .forName(factory).newInstance();
                        factorys.put(type, invoker);
                    } catch (Throwable th) {
                        log.error("无法加载协议配置工厂实现类[" + factory + "]", th);
                    }
                }
            }
        }
        commonFactory = new CommonProtocolConfigFactory();
    }

    public static void main(String[] args) {
    	
    }
}
