/*
 * Turns nested Properties into indented UTF-8 XML and parses that XML back, and turns Serializable
 * objects into Java serialization bytes and reads them back. getSocketPropertyToByte and toBytes
 * both put a 4-byte big-endian length in front of their bytes, and getLength reads such a prefix
 * from a stream. unpackProps and unpackNode write the XML, while packProps and packNode read it.
 * toObject and convert2Object each read one serialized object, and convert2Object accepts only a
 * few classes.
 */
package com.dc.esb.flowcontrol.impl.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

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

    /**
     * One logger shared by every static method here, used to record serialization failures that
     * are turned into null results.
     */
    private static MyLog log = MyLogHelper.getFactory().getLog(TokenTools.class);

    /**
     * Frames the XML built by unpackProps with its byte count in the first four bytes, high byte
     * first; for a 300-byte body the prefix is 00 00 01 2C and the result is 304 bytes long.
     */
    public static byte[] getSocketPropertyToByte(Properties properties) throws IOException{
        byte[] requestBytes = unpackProps(properties, "UTF-8");
        int length = requestBytes.length;
        byte[] out = new byte[length + 4];
        out[0] = (byte)((length & 0xFF000000) >> 24);
        out[1] = (byte)((length & 0x00FF0000) >> 16);
        out[2] = (byte)((length & 0x0000FF00) >> 8);
        out[3] = (byte)(length & 0x000000FF);
        System.arraycopy(requestBytes, 0, out, 4, length);
        return out;
    }

    /**
     * Expects a root element whose direct children are entry elements (key attribute, text value)
     * or inProps elements (name attribute, nested children), which is the layout unpackProps
     * writes.
     */
    public static Properties packProps(byte[] bytes) throws SAXException, IOException, ParserConfigurationException {
        InputStream input = new ByteArrayInputStream(bytes);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = dbf.newDocumentBuilder().parse(input);
        Properties props = new Properties();
        props = packNode(doc.getDocumentElement());
        input.close();
        return props;

    }

    /**
     * Only direct children are looked at, so whitespace text nodes from indentation and elements
     * with other names are skipped. A repeated key keeps the value seen last. Nested inProps are
     * stored with put as a Properties value, so getProperty on that name gives null and callers
     * must use get.
     */
    private static Properties packNode(Node e){
        NodeList nodelist = e.getChildNodes();
        Properties props = new Properties();
        for(int i = 0; i < nodelist.getLength(); i++) {
            Node node = nodelist.item(i);
            String nodeName = node.getNodeName();
            if("entry".equals(nodeName)){
                String key = ((Element)node).getAttribute("key");
                String value = node.getTextContent();
                props.setProperty(key, value);
            }else if("inProps".equals(nodeName)){
                Properties inProps = packNode(node);
                props.put(((Element)node).getAttribute("name"), inProps);
            }
        }
        return props;
    }

    /**
     * Builds a DOM tree under a properties root, fills it through unpackNode, then writes it with
     * an identity Transformer as indented XML declared as UTF-8.
     */
    public static byte[] unpackProps(Properties props, String encoding)
            throws IOException{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t = null;

        try {
            t = tf.newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        } catch(TransformerConfigurationException tce) {
            assert false;
        }

        try {
            db = dbf.newDocumentBuilder();
        } catch(ParserConfigurationException pce) {
            assert false;
        }

        Document doc = db.newDocument();
        doc.setXmlStandalone(false);
        Element properties = (Element) doc.appendChild(doc.createElement("properties"));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The tree has to be filled before it is wrapped in a DOMSource and transformed, because
        // the transform writes the document as it is at that moment.
        unpackNode(doc, properties, props);
        DOMSource doms = new DOMSource(doc);
        StreamResult sr = new StreamResult(os);

        try {
            t.transform(doms, sr);
        } catch(TransformerException te) {
            // Wraps the transform failure so that callers only have to handle IOException.
            IOException ioe = new IOException(te);
            throw ioe;
        }

        byte[] bytes = os.toByteArray();
        os.close();
        return bytes;
    }

    /**
     * propertyNames also lists keys that exist only in the defaults, but props.get ignores
     * defaults, so such keys give null and write nothing. Elements follow Hashtable iteration
     * order, not insertion order. Any Map value is cast to Properties. Values of any other type
     * are dropped.
     */
    private static void unpackNode(Document doc, Element e, Properties props){
        Enumeration names = props.propertyNames();
        while(names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object object = props.get(name);
            if(object instanceof String){
                String value = (String) props.get(name);
                Element entry = doc.createElement("entry");
                e.appendChild(entry);
                entry.setAttribute("key", name);
                entry.setTextContent(value);
            }else if(object instanceof Map){
                Element element = doc.createElement("inProps");
                element.setAttribute("name", name);
                e.appendChild(element);
                unpackNode(doc, element, (Properties)object);
            }
        }
    }

    /**
     * Returns the decoded prefix, or -1 when the stream ends before four bytes have arrived. For
     * example, bytes 00 00 01 2C give 300.
     */
    public static int getLength(InputStream in) throws IOException{

        byte[] buff_len = new byte[4];
        int readLength = in.read(buff_len);
        if(readLength == -1){
            return readLength;
        }
        // A single read may return fewer than four bytes on a socket, so reading continues at the
        // current offset until the buffer is full.
        while(readLength < buff_len.length){
            int n = in.read(buff_len, readLength, buff_len.length - readLength);
            if(n == -1){
                return n;
            }
            readLength += n;
        }
        int[] lens = new int[4];
        for (int i = 0; i < buff_len.length; i++) {
            // Masking with 0xff undoes sign extension. Without it a byte 0x80 would become -128
            // and corrupt the sum.
            lens[i] = buff_len[i] & 0xff;
        }
        // A first byte of 0x80 or higher makes the result negative.
        int len = (lens[0] << 24) + (lens[1] << 16) + (lens[2] << 8) + lens[3];
        return len;
    }

    /**
     * Java Object To Bytes, prefixed with the 4-byte big-endian length
     * @param objData : a java object that must implemented Serializable interface.
     * @return byte[] or null
     */
    public static byte[] toBytes(Serializable objData) {
    	byte[] result = null;
    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    	ObjectOutputStream out = null;
    	try {
			out = new ObjectOutputStream(byteStream);
			out.writeObject(objData);
			out.flush();
			// The ObjectOutputStream buffers block data, so it is flushed before the buffer is
			// copied. Otherwise the tail of the object could be missing.
			byte[] bytes = byteStream.toByteArray();

			int length = bytes.length;
	        result = new byte[length + 4];
	        result[0] = (byte)((length & 0xFF000000) >> 24);
	        result[1] = (byte)((length & 0x00FF0000) >> 16);
	        result[2] = (byte)((length & 0x0000FF00) >> 8);
	        result[3] = (byte)(length & 0x000000FF);
	        System.arraycopy(bytes, 0, result, 4, length);
		} catch (IOException e) {
			// Any write failure, such as a non-serializable field somewhere in the object graph,
			// is logged and gives null instead of an exception.
			log.error(e);
			result = null;
		}
    	return result;
    }

    /**
     * Bytes To Java Object
     * @param byteData serialized object bytes
     * @return a java object that must implemented Serializable interface. or null
     */
    public static Serializable toObject(byte[] byteData) {
    	Serializable result = null;
    	ObjectInputStream in = null;
    	ByteArrayInputStream byteStream = new ByteArrayInputStream(byteData);
    	try {
			in = new ObjectInputStream(byteStream);
			// The bytes must begin with the serialization stream header, so output of toBytes
			// needs its 4-byte prefix removed first. A failed read and a stored null both come
			// back as null.
			result = (Serializable) in.readObject();
		} catch (IOException e) {
			log.error(e);
			result = null;
		} catch (ClassNotFoundException e) {
			log.error(e);
			result = null;
		}
		finally{
			// Close failures are only printed, so they never replace the result.
			try {
				if(in != null){
					in.close();
				}
				if(byteStream != null){
					byteStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return result;
    }

    // Like toObject, but a corrupted stream is reported to the caller instead of returning null,
    // and only a request's Properties of strings is read: another class gives null
    public static Serializable convert2Object(byte[] byteData) throws StreamCorruptedException {
    	Serializable result = null;
    	ObjectInputStream in = null;
    	ByteArrayInputStream byteStream = null;
    	try {
    		byteStream = new ByteArrayInputStream(byteData);
			in = new ObjectInputStream(byteStream) {
				// resolveClass runs for every class descriptor in the stream, including superclass
				// descriptors. Hashtable is allowed because a serialized Properties also carries
				// the descriptor of its Hashtable superclass. A rejected class throws
				// InvalidClassException, which the IOException handler turns into null.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> c = super.resolveClass(desc);
					if (c != Properties.class && c != Hashtable.class && c != String.class) {
						throw new InvalidClassException(desc.getName(), "class not allowed");
					}
					return c;
				}
			};
			result = (Serializable) in.readObject();
		} catch (IOException e) {
			// A new StreamCorruptedException is thrown without the original message or cause. The
			// finally block still closes both streams before it reaches the caller.
			if(e instanceof StreamCorruptedException){
                throw new StreamCorruptedException();
            }
			log.error(e);
			result = null;
		} catch (ClassNotFoundException e) {
			log.error(e);
			result = null;
		}
		finally{
			try {
				if(in != null){
					in.close();
				}
				if(byteStream != null){
					byteStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return result;
    }
}
