/*
 * Turns a protocol binding into a JSON object: binding metadata becomes top-level properties, and
 * the binding's XML config is parsed with JDOM into a nested "content" object. Attributes of the
 * XML root become content properties, and each child element becomes an object of its attributes
 * keyed by element name. Grandchildren are added one level further by processChildren.
 */
package com.dc.esb.rest.util;

import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Xml2JsonUtil {
    /*
     * xml string convert json string
     */

    public static JsonObject protocolXML2JSON(JsonObject rootObj, ProtocolBind config) {
        // Any failure, including malformed XML, prints the stack trace and returns null, although
        // rootObj may by then already hold the id, type, locations and an empty or partial content
        // object.
        try {
            JsonObject obj = new JsonObject();
            List<String> locations = config.getLocations();
            StringBuffer location = new StringBuffer();
            // Locations are joined with commas and no trailing comma, so [a, b, c] becomes "a,b,c"
            // and an empty list gives an empty string.
            for (int i = 0; i < locations.size(); i++) {
                location.append(locations.get(i));
                if (i != locations.size() - 1) {
                    location.append(",");
                }
            }
            rootObj.addProperty("id", config.getProtocolId());
            rootObj.addProperty("protocolType", config.getType());
            rootObj.addProperty("locations", location.toString());
            // content is attached before it is filled, so the properties added to obj below appear
            // inside rootObj.
            rootObj.add("content", obj);

            String reqAdp = config.getRequestAdapter();
            String resAdp = config.getResponseAdaprer();
            // The config string is encoded with the platform default charset before the parser
            // reads it.
            byte[] b = config.getConfig().getBytes();
            InputStream ip = new ByteArrayInputStream(b);
            SAXBuilder sb = new SAXBuilder();
            // no external entities or DTDs are loaded while parsing the config
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = sb.build(ip);
            Element root = doc.getRootElement();
            List<Attribute> rlist = root.getAttributes();
            for (Attribute attr : rlist) {
                obj.addProperty(attr.getName(), attr.getValue());
            }
            List<Element> children = root.getChildren();

            for (Element child : children) {
                JsonObject obj1 = new JsonObject();
                // Gson's JsonObject keeps one value per name, so sibling elements with the same
                // name overwrite each other and only the last is kept.
                obj.add(child.getName(), obj1);
                List<Attribute> clist = child.getAttributes();
                for (Attribute attr : clist) {
                    obj1.addProperty(attr.getName(), attr.getValue());
                }
                // Adapter names are added only to children named exactly request or response, and
                // only when the names are non-empty.
                if ("request".equals(child.getName())) {
                    if (reqAdp != null && reqAdp.length() > 0) {
                        obj1.addProperty("requestAdapter", reqAdp);
                    }
                }
                if ("response".equals(child.getName())) {
                    if (resAdp != null && resAdp.length() > 0) {
                        obj1.addProperty("responseAdaprer", resAdp);
                    }
                }
                if (child.getChildren().size() > 0) {
                    processChildren(obj1, child);
                }

            }
            return rootObj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds each child of the given element under obj as an object holding only its attributes; it
     * does not recurse, so text and deeper elements are dropped.
     */
    private static void processChildren(JsonObject obj, Element child) {
        List<Element> children = child.getChildren();
        for (Element e : children) {
            JsonObject obj1 = new JsonObject();
            obj.add(e.getName(), obj1);
            List<Attribute> clist = e.getAttributes();
            for (Attribute attr : clist) {
                obj1.addProperty(attr.getName(), attr.getValue());
            }
        }
    }

}
