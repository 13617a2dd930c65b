/*
 * Lazy singleton that reads the session count setting from conf/mxsd_sessioncount.xml under the
 * install root and answers session count lookups made before senders are created. Only the root's
 * all element is read, so getSessionCount returns that value for every key, or 20 when the file,
 * element or text is missing. Example: a file holding all with text 8 gives 8 for any key.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 初始化时从mxsd_sessioncount.xml加载数据，并持有sessionCountMap数据对象.
 * 创建消息发送器前通过本类获取线程数.
 */
public class RouterSessionCountManager {
    private MyLog log = MyLogHelper.getFactory().getLog(RouterSessionCountManager.class);

    private static RouterSessionCountManager manager = null;

    private final int DEFAULT_SESSION_COUNT = 20;

    /**
     * Computed once when the class loads, from the install root configured at that time.
     */
    public static String filePath = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator + "mxsd_sessioncount.xml";

    private Map<String, String> sessionCountMap = new HashMap<String, String>();

    private RouterSessionCountManager() {
        load();
    }

    public static RouterSessionCountManager getManager() {
        // The unlocked check serves later calls, and the second check under the class lock keeps
        // two threads from both building and loading a manager.
        if (manager == null) {
            synchronized (RouterSessionCountManager.class) {
                if (manager == null) {
                    manager = new RouterSessionCountManager();
                }
            }
        }
        return manager;
    }

    private void load() {
        File file = new File(filePath);
        // A missing file leaves the map empty, so every lookup gets the default.
        if (!file.exists()) {
            return;
        }
        SAXReader reader;
        try {
            reader = new SAXReader();
            // External general and parameter entities and external DTD loading are turned off
            // before the file is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(file);
            Element root = doc.getRootElement();
            // elementText yields null when there is no all element, which getSessionCount treats
            // as unset.
            String de = root.elementText("all");
            sessionCountMap.put("all", de);
        } catch (DocumentException e) {
            log.error("解析mxsd_sessioncount.xml文件失败", e);
        } catch (SAXException e) {
            log.error("解析mxsd_sessioncount.xml文件失败", e);
        }
    }

    public void reload() {
        // Clears the map before parsing again, so a file that is now gone or unreadable leaves
        // lookups on the default.
        sessionCountMap.clear();
        load();
    }

    public int getSessionCount(String key) {
        String count = sessionCountMap.get(key);
        if (count == null || "".equals(count)) {
            count = sessionCountMap.get("all");
            if (count == null || "".equals(count)) {
                return DEFAULT_SESSION_COUNT;
            }
        }
        // A value that is not a whole number makes Integer.valueOf throw NumberFormatException to
        // the caller.
        return Integer.valueOf(count);
    }
}
