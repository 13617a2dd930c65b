/*
 * Converts and edits protocol configuration XML with dom4j. formatProtocolXml rebuilds a source
 * document into a "protocol" document: root attributes become "headers" children, and
 * parseChildElement recursively turns attributes into child elements. That pass also records the
 * request and response adapters on a ProtocolBind. mergeProtocolAdvance and parseProtocolAdvance
 * parse XML strings through a reader that blanks external entities, to replace or extract the
 * "advanced" section.
 */
package com.dc.esb.container.protocol;

import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class FormatXmlUtils {

    /**
     * 格式化xml格式文件
     * 
     * @param document
     * @param fileWriter
     *            写入文件的输出流
     */
    public static void format(Document document, Writer fileWriter) {
        // Pretty-prints as UTF-8; an IOException is printed rather than thrown, so callers cannot
        // tell a failed write from a successful one.
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        XMLWriter writer = null;
        try {
            writer = new XMLWriter(fileWriter, format);
            writer.write(document);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally so the writer is released even when write fails.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Output shape, e.g. root attribute id="p1" becomes protocol/headers/id with text "p1". The
     * rebuilt XML string is stored as the bind's config and returned with the adapters set during
     * parsing.
     */
    public static ProtocolBind formatProtocolXml(Document doc) {
        ProtocolBind protocolBind = new ProtocolBind();
        Element dest = DocumentHelper.createElement("protocol");
        Document result = DocumentHelper.createDocument(dest);
        Element rootElement = doc.getRootElement();
        List<Attribute> rootAttr = rootElement.attributes();
        Element header = dest.addElement("headers");
        for (Attribute attr : rootAttr) {
            header.addElement(attr.getName()).addText(attr.getValue());
        }
        parseChildElement(rootElement, dest, protocolBind);

        protocolBind.setConfig(result.asXML());
        return protocolBind;
    }

    /**
     * Copies each child of source as a same-named child of dest, turning attributes into child
     * elements, recursing, then appending the child's trimmed text.
     */
    public static void parseChildElement(Element source, Element dest,
            ProtocolBind protocolBind) {
        List<Element> elements = source.elements();
        for (Element el : elements) {
            String nodeName = el.getName();
            Element node = dest.addElement(nodeName);

            // Each attribute of an "advanced" element becomes an advance entry holding
            // advancedParamKey and advancedParamValue; its children are not visited.
            if (nodeName.equals("advanced")) {
                List<Attribute> attrs = el.attributes();
                for (Attribute attr : attrs) {
                    Element advance = node.addElement("advance");
                    advance.addElement("advancedParamKey").addText(
                            attr.getName());
                    advance.addElement("advancedParamValue").addText(
                            attr.getValue());
                }

            } else {
                if (nodeName.equals("header")) {
                    // Only a "header" under "response" is kept: its attributes go into a shared
                    // headerExtends sibling, created on first use. The dest "header" element
                    // itself stays empty and no text is copied.
                    if (el.getParent().getName().equals("response")) {
                        Element headerExtends = node.getParent().element(
                                "headerExtends");
                        if (headerExtends == null) {
                            node.getParent().addElement("headerExtends");
                        }
                        headerExtends = node.getParent().element(
                                "headerExtends");
                        List<Attribute> attrs = el.attributes();
                        if (attrs != null && attrs.size() > 0) {
                            for (Attribute attribute : attrs) {
                                Element he = headerExtends
                                        .addElement("headerExtend");
                                he.addElement(attribute.getName()).addText(
                                        attribute.getValue());
                            }
                        }

                    }
                    // header nodes carry no text of their own
                    continue;
                } else {
                    List<Attribute> attrs = el.attributes();
                    for (Attribute attr : attrs) {
                        String attrKey = attr.getName();
                        String attrValue = attr.getValue();
                        // serviceids is expanded only on "common", splitting on '#', e.g. "a#b"
                        // gives two serviceid elements; on any other node it is dropped, and a
                        // blank value gives an empty serviceids.
                        if ("serviceids".equals(attrKey)) {
                            if (nodeName.equals("common")) {
                                Element ids = node.addElement(attrKey);
                                if (attrValue != null
                                        && attrValue.trim().length() > 0) {
                                    String[] service = attrValue.split("#");
                                    for (String s : service) {
                                        ids.addElement("serviceid").addText(s);
                                    }
                                }
                            }

                        } else {
                            node.addElement(attrKey).addText(attrValue);
                        }
                        // Any node other than "request" carrying protocolFlow sets the response
                        // adapter, so a later match overwrites an earlier one.
                        if ("protocolFlow".equals(attrKey)) {
                            if (nodeName.equals("request")) {
                                protocolBind.setRequestAdapter(attrValue);

                            } else {
                                protocolBind.setResponseAdaprer(attrValue);

                            }
                        }
                    }
                    // Recursion happens before the text is appended, so nested child elements come
                    // before the node's own text.
                    parseChildElement(el, node, protocolBind);
                }
            }
            node.addText(el.getTextTrim());
        }
    }

    /**
     * External entity references resolve to empty input, so parsing never fetches outside
     * resources.
     */
    private static SAXReader newSaxReader() {
        SAXReader reader = new SAXReader();
        // external entities resolve to empty content
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader;
    }

    /**
     * 合并协议配置中的advance配置参数
     * @param dest
     * @param source
     * @return String
     */
    public static String mergeProtocolAdvance(String dest, String source) {
    	// Returned when parsing fails, so callers get "" instead of an exception.
    	String result="";
		SAXReader saxReader = newSaxReader();

		try {
			Document destConfig = saxReader.read(new StringReader(dest));
			Element destRootElement = destConfig.getRootElement();
			// The dest's "advanced" element is removed and the whole source root is appended as
			// the last child of the dest root, replacing the old section.
			Element destAdvance = destRootElement.element("advanced");
			destRootElement.remove(destAdvance);
			Document sourceConfig = saxReader.read(new StringReader(source));
			Element sourceRootElement = sourceConfig.getRootElement();
			destRootElement.add(sourceRootElement);

			return destConfig.asXML();

		} catch (DocumentException e) {

			e.printStackTrace();
		}
		return result;
	}
    /**
     * 提取advance配置
     * @param config
     * @return
     */
    public static String parseProtocolAdvance(String config){
    	// Returns the "advanced" element as XML, or "" if parsing fails or the config has no
    	// advanced element.
    	Document advanceConfig = null;
		try {
			advanceConfig = newSaxReader().read(new StringReader(config));
			Element advanceRootElement = advanceConfig.getRootElement();
			Element advance= advanceRootElement.element("advanced");
			
			return advance == null ? "" : advance.asXML();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
    	return "";
    }
    /**
     * Sample driver: merges two protocol files, wraps the result with a protocolid in JSON, writes
     * it to a file and prints it.
     */
    public static void main(String[] args) throws DocumentException, IOException{
    	
    	String result=FormatXmlUtils.mergeProtocolAdvance(new String(FileUtil.readFile("F:\\http_sample.xml")), new String(FileUtil.readFile("F:\\sample.xml")));
    	JSONObject json=new JSONObject();
    	json.put("protocolid", "sampletest");
    	json.put("advance", result);
       FileWriter writer=new FileWriter(new File("e:\\test1.txt"));
       writer.write(json.toString());
       writer.close();
    	System.out.println(json.toString());
    }
    
}
