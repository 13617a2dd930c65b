/*
 * Keeps a table from channel to an IpCheckBean (a list of IPs plus an enable flag) and decides
 * whether a caller IP is admitted for a channel. In standalone mode (esb.management set to
 * "false") the singleton constructor fills the table from conf/ip_check.xml; otherwise it starts
 * empty and is filled only through addIpControl. validate reads IPCheck.open and IpAccess on every
 * call to choose between no check, whitelist and blacklist. saveFile writes the table back in the
 * same relation format that localConfig reads. Mutators and validate lock the singleton, but
 * getIpMap hands out the live map with no lock.
 */
package com.dc.esb.flowcontrol.impl.client;

import com.dc.esb.monitor.impls.beans.IpCheckBean;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class IpControlManager {
    private static IpControlManager manager;
    private Map<String, IpCheckBean> IpMap = new HashMap<String, IpCheckBean>();
    /**
     * Built once when the class loads, from the install root, so later changes to the install root
     * are not picked up.
     */
    private static String path = ESBConfig.getConfig().getInstallRoot() + File.separator + "conf" + File.separator + "ip_check.xml";

    private IpControlManager() {
        // unset, esb.management is "true" (managed), as the other loaders read it
        if (ESBConfig.getConfig().getProperty("esb.management", "true").equals("false")) {// 单机有效
            localConfig();
        }
    }

    /**
     * The first call builds the instance under the class lock, and that is when the file is read
     * in standalone mode.
     */
    public static synchronized IpControlManager getInstance() {
        if (manager == null) {
            manager = new IpControlManager();
        }
        return manager;
    }

    /*
     * 单机情况使用本地文件
     */

    private void localConfig() {
        Document doc;
        File file = new File(path);
        InputStream in = null;
        if (file.exists()) {
            try {
                doc = DocumentHelper.createDocument();
                SAXReader reader = new SAXReader();
                // The parser refuses any document that has a DOCTYPE declaration; the exception is
                // caught below and nothing is loaded.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                in = new FileInputStream(file);
                doc = reader.read(in);
                Element root = doc.getRootElement();
                // Each relation element must carry consumer, url and enable. A missing attribute
                // gives null, so getValue throws and the loop stops; relations read before it stay
                // in the table.
                List<Element> call_relation = root.elements("relation");
                if (call_relation != null && call_relation.size() > 0) {

                    for (Element ele : call_relation) {
                        Attribute consumer = ele.attribute("consumer");
                        Attribute url = ele.attribute("url");
                        Attribute enable = ele.attribute("enable");
                        // If a consumer appears twice, the later relation wins, because
                        // addIpControl replaces both the list and the flag.
                        this.addIpControl(consumer.getValue(), url.getValue(), enable.getValue());
                    }
                }
            } catch (Exception e) {
                // Errors are only printed, so construction still succeeds, with whatever part of
                // the table was loaded.
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public synchronized boolean validate(String channel, String ip) {
        // When IPCheck.open is unset it counts as "true". Any value other than exactly "true"
        // turns checking off, and the else branch admits every caller.
        String defaultAccess = ESBConfig.getConfig().getProperty("IPCheck.open") == null ? "true" : ESBConfig.getConfig().getProperty(
                "IPCheck.open");
        /**
         * 判断是否启用控制功能
         */
        if ("true".equals(defaultAccess)) {
            String ipAccess = ESBConfig.getConfig().getProperty("IpAccess") == null ? "true" : ESBConfig.getConfig().getProperty("IpAccess");
            /**
             * IpAccess模式 true代表白名单模式，false代表黑名单模式
             */

            if (ipAccess.equals("true")) {
                // 白名单模式

                if (IpMap.get(channel) == null) {// 表里面不存在该渠道信息
                    return false;
                }
                IpCheckBean bean = IpMap.get(channel);
                if (bean.getList() == null) {
                    return false;
                }
                List<String> list = bean.getList();
                if (!list.contains(ip)) {// 该渠道下不存在该ip
                    return false;
                }
                if (bean.getEnable().equals("false")) {
                    return false;
                }
                return true;

            } else {
                // 黑名单模式
                if (IpMap.get(channel) == null) {// 表里面不存在该渠道信息
                    // Blacklist mode reverses this: a caller is refused only when its channel has
                    // an entry, the IP is listed and enable is not "false". Unknown channels and
                    // unlisted IPs pass.
                    return true;
                }
                IpCheckBean bean = IpMap.get(channel);
                if (bean.getList() == null) {
                    return true;
                }
                List<String> list = bean.getList();
                if (!list.contains(ip)) {// 该渠道下不存在该ip
                    return true;
                }
                if (bean.getEnable().equals("false")) {
                    return true;
                }
                return false;
            }

        } else {
            return true;
        }
    }

    /**
     * Drops the whole channel entry; url and enable are ignored. It returns true whether or not
     * the channel was present.
     */
    public synchronized boolean removeIpControl(String channel, String url, String enable) {
        if (IpMap.containsKey(channel)) {
            IpMap.remove(channel);
        }
        return true;
    }

    /**
     * The file is deleted and recreated before writing, so the table replaces the old content
     * instead of being merged into it.
     */
    public synchronized void saveFile() throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        } else {
            file.delete();
            file.createNewFile();
        }
        Document doc = this.formatDocument();
        // Output is indented with a tab and newlines, keeps the XML declaration and is encoded as
        // utf-8.
        OutputFormat format = new OutputFormat("	", true);
        format.setSuppressDeclaration(false);
        format.setEncoding("utf-8");
        XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(file), format);
        xmlWriter.write(doc);
        xmlWriter.close();
    }

    /**
     * 格式化document数据
     */
    @SuppressWarnings("unchecked")
    private Document formatDocument() {
        Document docu = DocumentHelper.createDocument();
        Element root = DocumentHelper.createElement("relations");
        docu.setRootElement(root);
        if (this.IpMap != null && this.IpMap.size() > 0) {
            for (Map.Entry<String, IpCheckBean> entries : this.IpMap.entrySet()) {
                String channelid = entries.getKey();
                IpCheckBean value = entries.getValue();
                // The IP list is joined with commas, so toIpList turns it back into the same list
                // when the file is reloaded. Elements follow HashMap order, which is not stable.
                root.addElement("relation").addAttribute("consumer", channelid).addAttribute("enable", value.getEnable()).addAttribute("url",
                        StringUtils.join(value.getList().toArray(), ","));
            }
        }
        return docu;
    }

    /**
     * An existing bean is changed in place rather than replaced, so anyone holding it through
     * getIpMap sees the new list and flag. It always returns true.
     */
    public synchronized boolean addIpControl(String channel, String url, String enable) {

        if (IpMap.get(channel) == null) {// 未配置该渠道控制信息
            List list = toIpList(url);
            IpCheckBean bean = new IpCheckBean();
            bean.setEnable(enable);
            bean.setList(list);
            IpMap.put(channel, bean);

        } else {
            IpCheckBean bean = IpMap.get(channel);
            List list = toIpList(url);
            bean.setEnable(enable);
            bean.setList(list);
        }

        return true;
    }

    /**
     * Changes made through the returned map reach the on-disk file only through saveFile.
     */
    public Map<String, IpCheckBean> getIpMap() {
        return IpMap;
    }

    private List<String> toIpList(String url) {
        List<String> list = new ArrayList<String>();
        String[] split = url.split(",");
        if (split != null && split.length > 0) {
            for (int i = 0; i < split.length; i++) {
                String ip = split[i];
                if (!list.contains(ip)) {
                    list.add(ip);
                }
            }
        } else {
            // Reached only when split returns no parts, as for ",," where every part is a trailing
            // empty string. The raw string itself is then stored.
            list.add(url);
        }

        return list;

    }

}
