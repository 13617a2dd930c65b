/*
 * Converts java.util.Properties to and from XML bytes in three forms: the standard storeToXML
 * layout, that layout behind a four-byte big-endian length prefix, and a nested layout whose root
 * properties element holds entry elements plus recursive inProps elements for Properties values.
 * getSocketPropertyToByte writes the prefixed frame, and getLength reads that prefix back from a
 * stream so the rest can go to getByteToProperties. unpackProps builds the nested layout by
 * walking the Properties with unpackNode, and packProps parses it back through packNode.
 */
package com.dc.esb.journallog.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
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

public class TransMSGTools {
	private static MyLog log = MyLogHelper.getFactory().getLog(TransMSGTools.class);
	
	/**
	 * The clone is serialized, not the argument, and the frame is the XML byte count followed by
	 * the XML. Example: 300 XML bytes give length 0x12C, so out[0..3] become 00 00 01 2C and the
	 * XML starts at index 4.
	 */
	public static byte[] getSocketPropertyToByte(Properties properties) throws IOException{
		Properties props = (Properties) properties.clone();
		byte[] out=null;
		ByteArrayOutputStream outTemp = new ByteArrayOutputStream();	
		props.storeToXML(outTemp, null);
		byte[]requestBytes = outTemp.toByteArray();
		outTemp.close();
		int length = requestBytes.length;
		out = new byte[length+4];
		out[0] = (byte)((0xFF000000&length) >> 24);
		out[1] = (byte)((0x00FF0000&length) >> 16);
		out[2] = (byte)((0x0000FF00&length) >>  8);
		out[3] = (byte)(0x000000FF&length);
		System.arraycopy(requestBytes, 0, out, 4, length);
		return out;
	}
	
	/**
	 * Same storeToXML output as getSocketPropertyToByte, returned without the length prefix.
	 */
	public static byte[] getJMSPropertyToByte(Properties properties) throws IOException{
		Properties props = (Properties) properties.clone();
		byte[] requestBytes=null;
		ByteArrayOutputStream outTemp = new ByteArrayOutputStream();	
		props.storeToXML(outTemp, null);
		requestBytes = outTemp.toByteArray();
		return requestBytes;
	}
	
	/**
	 * Expects bare storeToXML output, because loadFromXML parses from the first byte. A socket
	 * frame must have its four prefix bytes consumed first, as getLength does.
	 */
	public static Properties getByteToProperties(byte[] bytes) throws InvalidPropertiesFormatException, IOException{
		ByteArrayInputStream tempIn = new ByteArrayInputStream(bytes);
		Properties properties = new Properties();
		properties.loadFromXML(tempIn);
		tempIn.close();	
		return properties;
	}
	
	public static Properties packProps(byte[] bytes) throws SAXException, IOException, ParserConfigurationException{
		InputStream  input =  new ByteArrayInputStream(bytes);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 不解析外部实体和外部DTD
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = dbf.newDocumentBuilder().parse(input);
		Properties props =new  Properties();
		props = packNode(doc.getDocumentElement());
		input.close();
		return props;
	}
	
	/**
	 * Reads only the direct children of e. Each entry element becomes a String property keyed by
	 * its key attribute, with its text content as the value. Each inProps element recurses into a
	 * nested Properties stored with put under its name attribute. Other children, such as the
	 * whitespace text that indented output adds, are ignored, and a repeated key keeps the last
	 * value.
	 */
	private static Properties  packNode(org.w3c.dom.Node  e) {
			NodeList nodelist = e.getChildNodes();
			Properties props = new Properties();
			for (int i=0; i < nodelist.getLength();i++){
				org.w3c.dom.Node node = nodelist.item(i);
				String nodeName = node.getNodeName();
				String key;
				String value;
				if("entry".equals(nodeName)){
					key = ((Element)node).getAttribute("key");
					value  = ((Element)node).getTextContent();
					props.setProperty(key, value);
				}else if("inProps".equals(nodeName)){
					Properties inProps = packNode(node);
					props.put(((Element)node).getAttribute("name"), inProps);
				}
			}
			
			return props;
	}
	
	/**
	 * Writes props in the nested layout that packProps reads, indented and UTF-8 encoded. A
	 * TransformerException during output becomes an IOException with the original as its cause.
	 */
	public static byte[] unpackProps(Properties props, String encoding) throws IOException {
	

		DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = null;
		try {
		t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		} catch (TransformerConfigurationException tce) {
		assert false;
		}
		try {
		db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
		assert false;
		}
		Document doc = db.newDocument();
		doc.setXmlStandalone(false);
		Element properties = (Element)doc.appendChild(doc.createElement("properties"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		unpackNode(doc,properties,props);
		
		DOMSource doms = new DOMSource(doc);
		StreamResult sr = new StreamResult(os);
		
		try {
		t.transform(doms, sr);
		} catch (TransformerException te) {
		IOException ioe = new IOException();
		ioe.initCause(te);
		throw ioe;
		}
		byte[] bytes = os.toByteArray();
		os.close();
		return   bytes;
	}

	/**
	 * Each name from propertyNames adds an entry for a String value, a recursive inProps element
	 * for a Properties value, and nothing otherwise. get ignores the defaults list, so a name
	 * found only in defaults yields null and is skipped. Example: {a=1, sub={b=2}} gives entry
	 * key=a text 1 and inProps name=sub holding entry key=b text 2.
	 */
	private static void unpackNode(Document doc,Element e,Properties props) {
		Enumeration<?> names = props.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			Object object = props.get(name);
			if(object instanceof String){
				String value = (String)props.get(name);
				Element entry = doc.createElement("entry");
				e.appendChild(entry);
				entry.setAttribute("key", name);
				entry.setTextContent(value);
			}else if(object instanceof Properties){
				Element element =doc.createElement("inProps");
				element.setAttribute("name", name);
				e.appendChild(element);
				unpackNode(doc, element, (Properties)object);
			}
		}
		
	}

	
	/**
	 * Reads the 4-byte big-endian prefix written by getSocketPropertyToByte and returns -1 at end
	 * of stream. A short read keeps reading until all four bytes arrive; end of stream partway
	 * through the prefix throws EOFException.
	 */
	public static int getLength(InputStream in) throws IOException{		
		byte[] buff_len = new byte[4];
		int readLength = in.read(buff_len);
		if( readLength == -1){
			return readLength;
		}
		while (readLength < buff_len.length) {
			int n = in.read(buff_len, readLength, buff_len.length - readLength);
			if (n == -1) {
				throw new EOFException();
			}
			readLength += n;
		}
		
		int[] lens = new int[4];
		for (int i = 0; i < buff_len.length; i++) {
			// Masking undoes sign extension: byte 0x80 is -128 as a Java byte but 128 after &
			// 0xFF.
			lens[i] = buff_len[i]&0xFF;
		}
		// Big-endian combine: bytes 00 00 01 2C give 256 + 44 = 300.
		int len = (lens[0] << 24) + (lens[1] << 16)	+ (lens[2] << 8) + lens[3];
		
		if(log.isDebugEnabled()){
			log.debug("length is [" + len + "]");
		}
		return len;
	}
}
