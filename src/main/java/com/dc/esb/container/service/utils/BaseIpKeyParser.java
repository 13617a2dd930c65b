/*
 * Extracts a key from a raw request message by following rules in keyparser.xml, chosen by the
 * channel id held in the context. A static block first builds the XPath prefix-to-namespace map,
 * partly from keyparser_Namespace.properties and partly from fixed SOAP prefixes. For each
 * matching channel rule, parseKey takes a user value and a password value. Each is either a fixed
 * character range of the UTF-8 text or an XPath result from the parsed XML, and the two are joined
 * as "user,password". Compiled XPath objects are kept per channel in an instance cache, so later
 * messages skip recompiling them.
 */
package com.dc.esb.container.service.utils;

import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.asynctx.KeyParser;
import com.renribex.impls.esb.ESBConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BaseIpKeyParser implements KeyParser
{

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            BaseIpKeyParser.class);
    /**
     * Prefix-to-namespace map given to every compiled XPath; it is filled once in the static block
     * below.
     */
    private static HashMap<String, String> namespaces = new HashMap<String, String>();

    static
    {
        /* load configuration */
        Properties prop = new Properties();
        InputStream inStream = null; // 定义一个输入流对象预处理
        // Any failure reading the namespace file is swallowed, which leaves only the built-in
        // prefixes added below.
        try
        {
            inStream = new FileInputStream(new File(ESBConfig
                    .getConfig().getInstallRoot()
                    + File.separator + "keyparser_Namespace.properties"));
            prop.load(inStream);
            if (prop != null && !prop.isEmpty())
            {
                Iterator<Map.Entry<Object, Object>> it = prop.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<Object, Object> entry = it.next();
                    // Copies every property into the prefix map as a string pair.
                    namespaces.put("" + entry.getKey(), "" + entry.getValue());
                }
            }
        } catch (Exception e)
        { // 捕捉异常
        } finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                } catch (IOException e)
                {
                }
            }
        }

        // These prefixes are put after the file's entries, so they replace any file entry with the
        // same prefix: v for the SOAP envelope and c for SOAP encoding.
        namespaces.put("v", "http://schemas.xmlsoap.org/soap/envelope/");
        namespaces.put("c", "http://schemas.xmlsoap.org/soap/encoding/");
        namespaces.put("n", "urn:IGSPWebService");

    }

    /* 缓存表达式，key为来源渠道，value为（表达式与XPath的map） 
     使用二级map来避免key的拼接过程 */
    private Map<String, Map<String, XPath>> cache = new HashMap<String, Map<String, XPath>>();

    @Override
    public String parseKey(byte[] bytes, IBaseContext context)
    {
        // The channel id picks which /keyparser/channel rule applies; it is compared
        // case-insensitively with each rule's name attribute.
        String fromid = context.getDelocalizedValue("immuneChannelid");
        String message = null;
        String key = null;
        try
        {
            // The decoded text is used only for fixed-range extraction; XPath rules parse the raw
            // bytes instead.
            message = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }
        LoadKeyParseFile keyParser = LoadKeyParseFile.getInstance();
        // Without a loaded keyparser.xml there are no rules, so no key can be produced.
        if (keyParser == null)
            return null;
        Document doc = keyParser.getDoc();// 加载keyparser配置文件 
        if (doc == null)
            return null;
        @SuppressWarnings("unchecked")
        List<Node> list = doc.selectNodes("/keyparser/channel");
        // An empty rule list falls through to the final return with key still null.
        if (list == null || list.size() <= 0)
            ;
        else
        {
            // The loop does not stop at the first match; every channel whose name matches is
            // processed in turn.
            for (Node n : list)
            {
                Node node = n.selectSingleNode("@name");  //选取文档中的一个属性。
                String name = node.getText().trim();
                if (fromid.equalsIgnoreCase(name))
                {
                    Element element = (Element) n;
                    Element user = element.element("user");   
                    String type = user.attribute("type").getText();
                    Document document = null;
                    if ("fix".equals(type))
                    {
                        // begin and end follow String.substring, so begin is inclusive and end is
                        // exclusive; with begin 2 and end 6 on "ABCDEFGH" the key becomes "CDEF".
                        int begin = Integer.parseInt(user.attribute("begin").getText().trim());
                        int end = Integer.parseInt(user.attribute("end").getText().trim());
                        key = message.substring(begin, end);
                    } else if ("xml".equals(type))
                    {
                        String xpath = user.attribute("value").getText().trim();
                        try
                        {
                            // The parsed message is kept in document so the password rule below
                            // can reuse it without parsing again.
                            document = readDocument(bytes);
                            if (!cache.containsKey(fromid))  //查看缓存中是否有来源渠道
                            {
                                cache.put(fromid, new HashMap<String, XPath>());
                            }
                            if (!cache.get(fromid).containsKey(xpath))   //查看key是否有表达式
                            {
                                // Compiled once for each pair of channel and expression text, then
                                // reused from the cache on later calls.
                                XPath xpa = document.createXPath(xpath); // 解析xpath
                                xpa.setNamespaceURIs(namespaces);    // 设置namespace
                                cache.get(fromid).put(xpath, xpa);
                            }
                            XPath xpath_value = cache.get(fromid).get(xpath);
                            Node modifyNode = xpath_value.selectSingleNode(document);
                            // If the XPath finds no node for the user value, the method returns
                            // null rather than a partial key.
                            if (modifyNode == null)
                                return null;
                            key = modifyNode.getText();
                        } catch (DocumentException e)
                        {
                            if (log.isErrorEnabled())
                                log.error(e.getMessage(), e);
                            return null;
                        }
                    }

                    // The password rule is read from the element named passerword, spelled exactly
                    // so here, and its value is appended after a comma.
                    Element password = element.element("passerword");
                    String type1 = password.attribute("type").getText();
                    if ("fix".equals(type1))
                    {
                        int begin = Integer.parseInt(password.attribute("begin").getText().trim());
                        int end = Integer.parseInt(password.attribute("end").getText().trim());
                        // Continuing the earlier example, a password range of 0 to 2 gives
                        // "CDEF,AB".
                        key = key + "," + message.substring(begin, end);
                    } else if ("xml".equals(type1))
                    {
                        String xpath = password.attribute("value").getText().trim();
                        // The message is parsed here only if the user rule did not already parse
                        // it.
                        if (document == null)
                        {
                            try
                            {
                                document = readDocument(bytes);
                            } catch (DocumentException e)
                            {
                                if (log.isErrorEnabled())
                                    log.error(e.getMessage(), e);
                                return null;
                            }
                        }
                        if (!cache.containsKey(fromid))
                        {
                            cache.put(fromid, new HashMap<String, XPath>());
                        }
                        if (!cache.get(fromid).containsKey(xpath))
                        {
                            XPath xpa = document.createXPath(xpath); // 解析xpath
                            xpa.setNamespaceURIs(namespaces); // 设置namespace
                            cache.get(fromid).put(xpath, xpa);
                        }
                        XPath xpath_value = cache.get(fromid).get(xpath);
                        Node modifyNode = xpath_value.selectSingleNode(document);
                        // An XPath password rule that finds nothing discards the user value as
                        // well and returns null.
                        if (modifyNode == null)
                            return null;
                        key = key + "," + modifyNode.getText();
                    }
                }
            }
        }
        return key;
    }

    /**
     * Parses the raw message with external general entities, external parameter entities and
     * external DTD loading turned off, so reading a message does not make the parser fetch outside
     * content.
     */
    private static Document readDocument(byte[] bytes) throws DocumentException
    {
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e)
        {
            // A parser that rejects a feature is only logged; parsing still goes ahead, and any
            // features after the one that failed are left unset.
            if (log.isErrorEnabled())
                log.error(e.getMessage(), e);
        }
        return reader.read(new ByteArrayInputStream(bytes));
    }
}
