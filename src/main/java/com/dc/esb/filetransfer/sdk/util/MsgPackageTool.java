/*
 * Converts between Properties and XML. propertiesToXML writes each String value as a child element
 * of a "root" element and each Map value as a nested element, recursing through unpackNode.
 * xmlToProperties parses XML back with packNode: leaf elements become String entries and elements
 * with element children become nested Properties. Values that are neither String nor Map are not
 * written. Element order follows the Properties iteration order.
 */
package com.dc.esb.filetransfer.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MsgPackageTool {

    public static String propertiesToXML(Properties msg) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = null;
        try {
            t = tf.newTransformer();
            // Indenting adds whitespace text nodes between elements. packNode skips these when
            // reading back.
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            // The declared encoding is UTF-8, and the bytes are decoded with UTF-8 below.
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch (TransformerConfigurationException tce) {
            tce.printStackTrace();
        }
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        }

        Document doc = db.newDocument();
        doc.setXmlStandalone(false);
        // appendChild returns the node it appended, so the cast yields the new root element.
        Element properties = (Element) doc.appendChild(doc.createElement("root"));
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        unpackNode(doc,properties,msg);
        DOMSource doms = new DOMSource(doc);
        StreamResult sr = new StreamResult(os);
        try {
            t.transform(doms, sr);
        } catch (TransformerException te) {
            te.printStackTrace();
        }
        // Decodes with UTF-8, matching the encoding the transformer was told to write.
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Each key is cast to String, so any other key type throws ClassCastException. createElement
     * throws DOMException for a key that is not a valid XML name, such as "1a".
     */
    private static void unpackNode(Document doc,Element e,Map props){
        Set names = props.keySet();
        Iterator it = names.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            Object object = props.get(name);
            if(object instanceof String){
                String value = (String) props.get(name);
                Element entry = doc.createElement(name);
                e.appendChild(entry);
                entry.setTextContent(value);
            }else if(object instanceof Map){
                Element element = doc.createElement(name);
                e.appendChild(element);
                unpackNode(doc,element,(Map) object);
            }
        }
    }
    /**
     * Parses the UTF-8 bytes of xml and packs the root element. For "<root><a>1</a></root>", root
     * has an element child, so the result is {a=1}. For "<root>x</root>", root is a text leaf, so
     * the result is {root=x}.
     */
    public static Properties xmlToProperties(String xml) {
        Properties props = new Properties();
        InputStream in = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try {
            // reject DOCTYPE declarations to block external entities
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            doc = dbf.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Node temp = doc.getDocumentElement();
        props = packNode(temp);
        return props;
    }
    /**
     * Returns a Properties of the node's children, or a single entry keyed by the node's own name
     * when the node holds only text.
     */
    private static Properties packNode(Node node){
        NodeList nodelist = node.getChildNodes();
        Properties props = new Properties();
        // A single non-element child counts as a text leaf: key is the element name, value its whole text.
        if(node.getTextContent()!=null&&nodelist.getLength()==1&&!hasElementChild(node)){
            props.put(node.getNodeName(),node.getTextContent());
        }else if(node.getChildNodes().getLength()>0){
            for(int i = 0; i < nodelist.getLength();i++){
                Node nodetemp = nodelist.item(i);
                if(nodetemp.getNodeType()==Node.ELEMENT_NODE&&!hasElementChild(nodetemp)){
                    // An element with no children, such as <a/>, maps to "". Siblings with the
                    // same name share a key, so the last one wins.
                    props.put(nodetemp.getNodeName(),nodetemp.getTextContent());
                }else{
                    // Skips non-element nodes such as whitespace text; elements with element
                    // children are packed as a nested Properties.
                    if(nodetemp.getNodeType()==Node.ELEMENT_NODE){
                        Properties childmap = new Properties();
                        childmap = packNode(nodetemp);
                        props.put(nodetemp.getNodeName(),childmap);
                    }
                }
            }
        }
        return props;
    }

    /**
     * Returns true on the first element child found; text and comment children do not count.
     */
    private static boolean hasElementChild(Node node){
        NodeList children = node.getChildNodes();
        for(int i = 0; i < children.getLength(); i++){
            if(children.item(i).getNodeType()==Node.ELEMENT_NODE){
                return true;
            }
        }
        return false;
    }

    /**
     * Demonstrates a round trip: five flat entries plus a nested map under "eeee" are written to
     * XML and parsed back.
     */
    public static void main(String[] args) {
        Properties test = new Properties();
        test.put("aaaa","111111111");
        test.put("bbbb","2222222222");
        test.put("ccccc","3333333333");
        Map e = new Properties();
        e.put("yyy","tttttttttt");
        e.put("xxxx","yyyyyyyyyy");
        test.put("eeee",e);
        test.put("rrrrr","oooooooooooo");
        test.put("gggggg","ppppppppppppppp");
        String xml = propertiesToXML(test);
        System.out.println(xml);
        System.out.println(xmlToProperties(xml));
    }
}
