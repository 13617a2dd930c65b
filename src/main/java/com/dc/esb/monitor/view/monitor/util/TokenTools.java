/*
 * Converts Properties to XML bytes and back, and frames the bytes with a four-byte big-endian
 * length. unpackProps builds a DOM under a "properties" root, writing each string value as an
 * "entry" element with a "key" attribute and each nested map as an "inProps" element with a "name"
 * attribute, then serializes it as indented UTF-8. packProps parses such bytes and rebuilds the
 * values through packNode, recursing into each "inProps" element. getSocketPropertyToByte puts the
 * body length in front of the XML, and getLength reads that prefix back from a stream.
 */
package com.dc.esb.monitor.view.monitor.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.xml.sax.SAXException;

public class TokenTools {
	private static MyLog log=MyLogHelper.getFactory().getLog(TokenTools.class);
	
	/**
	 * For a 300-byte body the prefix is 00 00 01 2C, followed by the 300 body bytes, so the result
	 * is 304 bytes long.
	 */
	public static byte[] getSocketPropertyToByte(Properties prop) throws IOException{
		byte [] body = unpackProps(prop,"UTF-8");
		int len=body.length;
		byte [] ret = new byte [len + 4];
        // Masking before the shift and casting to byte keeps only the low 8 bits, so the sign
        // extension of >> on a high bit has no effect on the stored byte.
        ret[0] = (byte) ((len & 0xff000000) >> 24);
        ret[1] = (byte) ((len & 0x00ff0000) >> 16);
        ret[2] = (byte) ((len & 0x0000ff00) >> 8);
        ret[3] = (byte) (len & 0x000000ff);
        System.arraycopy(body, 0, ret, 4, len);
		return ret;
	}
	
	
	/**
     * 从 bytes 中解析出 Properties
     *
     * @param  bytes
     * @return Properties
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    public static Properties packProps(byte[] bytes) throws SAXException, IOException, ParserConfigurationException {

        // Only the direct children of the root element are read, and the root's own name is not
        // checked.
        InputStream    inStream   = new ByteArrayInputStream(bytes);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 禁止解析外部实体
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder        db  = dbf.newDocumentBuilder();
        Document               doc = db.parse(inStream);

        Properties props = new Properties();

        Element rootElement = doc.getDocumentElement();
       props = packNode(rootElement);

        inStream.close();

        return props;
    }

    /**
     * Any child other than "entry" or "inProps" is skipped, including the whitespace text nodes
     * that indented output adds. A repeated key overwrites the earlier value.
     */
    private static Properties packNode(Node e){
        NodeList nodelist = e.getChildNodes();
        Properties props = new Properties();
        for(int i=0;i<nodelist.getLength();i++){
            Node node = nodelist.item(i);
            String nodeName = node.getNodeName();
            if ("entry".equals(nodeName)) {
                // A missing attribute yields an empty string under the DOM rules, so the value is
                // stored under the key "".
                String key = ((Element)node).getAttribute("key");
                String value = ((Element)node).getTextContent();
                props.setProperty(key, value);
            } else if ("inProps".equals(nodeName)){
                Properties inProps = packNode(node);
                // Stored with put as a nested Properties object rather than a string, so
                // getProperty on this name returns null and callers must use get.
                props.put(((Element)node).getAttribute("name"), inProps);
            }
        }

        return props;

    }

    /**
     * 将 Properties 转化成 byte[]
     *
     * @param  props Properties
     * @return byte[]
     * @throws IOException
     */
    public static byte[] unpackProps(Properties props,String encoding) throws IOException {

        DocumentBuilderFactory dbf    = DocumentBuilderFactory.newInstance();
        DocumentBuilder        db     = null;

        TransformerFactory         tf = TransformerFactory.newInstance();
        Transformer                t  = null;
        try {
            t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch (TransformerConfigurationException tce) {
            assert(false);
        }

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            assert(false);
        }

        Document doc = db.newDocument();
        doc.setXmlStandalone(false);

        Element properties = (Element)doc.appendChild(doc.createElement("properties"));

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The root has to be filled before the transform below, which serializes whatever the DOM
        // holds at that point.
        unpackNode(doc, properties, props);

        DOMSource doms = new DOMSource(doc);
        StreamResult sr = new StreamResult(os);
        try {
            t.transform(doms,sr);
        } catch (TransformerException te) {
            // The TransformerException is attached as the cause, so callers only need to handle
            // IOException and can still reach the original error.
            IOException ioe = new IOException();
            ioe.initCause(te);
            throw ioe;
        }

        byte[] bytes = os.toByteArray();

        os.close();

      return bytes;

    }

    /**
     * Each key is cast to String, so a non-String key throws ClassCastException. A value that is
     * neither a String nor a Map is skipped silently. Element order follows the map's key set,
     * which is not fixed for a Hashtable-based Properties.
     */
    private static void unpackNode(Document doc, Element e, Map props) {
        Set names = props.keySet();
        Iterator it = names.iterator();
        while(it.hasNext()){
            String name = (String) it.next();

            Object object = props.get(name);// 可能有String,List,Map
            if (object instanceof String) {
                String value = (String) props.get(name);

                Element entry = doc.createElement("entry");

                e.appendChild(entry);

                entry.setAttribute("key",name);
                entry.setTextContent(value);
            } else if (object instanceof Map) {
                Element element = doc.createElement("inProps");
                element.setAttribute("name",name);

                e.appendChild(element);
                unpackNode(doc, element, (Map) object);
            }
        }
    }
    
    public static int getLength(InputStream in) throws IOException{
    	byte []buff_len=new byte[4];
		// A short read is completed by further reads; -1 is returned at end of stream.
		int readLength=in.read(buff_len);
		// A stream that is already at its end returns -1 at once; the loop below also returns -1
		// if the stream ends partway through the four bytes.
		if(readLength==-1){
			return readLength;
		}
		while(readLength<buff_len.length){
			int n=in.read(buff_len,readLength,buff_len.length-readLength);
			if(n==-1){
				return n;
			}
			readLength+=n;
		}
		int [] lens=new int[4];
		for(int i=0;i<buff_len.length;i++){
			// Masking turns the signed byte into 0 to 255; for example, 0x80, read as -128,
			// becomes 128.
			lens[i]=buff_len[i]&0xff;
		}
		// For bytes 00 00 01 2C this gives (1<<8)+44 = 300.
		int len=(lens[0]<<24)+(lens[1]<<16)+(lens[2]<<8)+lens[3];
		if(log.isDebugEnabled()){
			log.debug("length is ["+len+"]");
		}
		return len;
    }
	
}
