/*
 * Parses XML text or streams into DataObject trees built from dom4j elements, and writes them back
 * out as UTF-8 XML text. Parsing borrows a SAXReader from a pool filled at class load, or builds a
 * one-off reader when the pool is empty, and returns a pooled reader afterwards. When the root
 * declares a default namespace, every element is given that URI and the root binds the "ESB"
 * prefix to it, so that DataObjectImpl can rewrite unprefixed xpath steps. save removes that
 * prefix declaration before writing and puts it back after a successful write.
 */
package com.dc.esb.container.sdo.impls;

import com.dc.esb.container.databinding.dom4j.Dom4jFormatter;
import com.dc.esb.container.sdo.interfaces.DataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DataObjectHelperImpl {
	
	/**
	 * Capacity of the reader pool and the number of readers created at class load.
	 */
	private static final int CacheSize=20;
	private static BlockingQueue<SAXReader> cache=new LinkedBlockingQueue<SAXReader>(CacheSize);
	
	static{
		// XMLReaderFactory.createXMLReader picks its class from this property, so it must be set
		// before the loop below calls getXercesReader.
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
		for(int i=0;i<CacheSize;i++){
			try {
				SAXReader reader=new SAXReader();
				reader.setDocumentFactory(DataObjectFactory.getFactory());
				XMLReader xr=getXercesReader();
				reader.setXMLReader(xr);
				cache.add(reader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	

	/**
	 * The text is encoded as UTF-8 bytes and parsed by the stream overload.
	 */
	public static DataObject load(String xml){
		InputStream bais=null;
		try {
			bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return DataObjectHelperImpl.load(bais);
	}
	
	/**
	 * Builds a non-validating, namespace-aware reader through JAXP instead of the driver property.
	 */
	private static XMLReader getJAXPReader() throws ParserConfigurationException, SAXException{
		SAXParserFactory factory=SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		SAXParser parser=factory.newSAXParser();
		return parser.getXMLReader();
	}

	/**
	 * The reader class comes from the org.xml.sax.driver property set in the static block.
	 */
	private static XMLReader getXercesReader() throws SAXException{
		XMLReader reader=XMLReaderFactory.createXMLReader();
		// 不解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return reader;
	}
	
	public static DataObject load(InputStream is){
		SAXReader oldReader=null;
		SAXReader newReader=null;
		Document doc=null;
		DataObject sdo=null;
		try {
			// poll does not block; an empty pool gives null, and the reader built instead is used
			// once and not added to the pool.
			oldReader=cache.poll();
			if(oldReader==null){
				newReader=new SAXReader();
				newReader.setDocumentFactory(DataObjectFactory.getFactory());
				newReader.setXMLReader(DataObjectHelperImpl.getXercesReader());
			}
			doc = oldReader==null?newReader.read(is):oldReader.read(is);
			Element rootElem=doc.getRootElement();
			// Only namespaces declared on the root are examined, not those on descendants.
			List<Namespace> nslist=rootElem.declaredNamespaces();
			String uri=null;
			if(nslist!=null&&nslist.size()>0){
				for(Namespace ns:nslist){
					// An empty prefix marks the default namespace; for a root written as <Req
					// xmlns="urn:a">, uri becomes "urn:a" and the loop stops at that first match.
					if( "".equals(ns.getPrefix())){
						uri=ns.getURI();
						// Each element is cast to DataObjectImpl here, so the reader's document
						// factory must create DataObjectImpl elements.
						recursiveContents(rootElem,uri);
						// Binding "ESB" to the same URI lets rewritten steps such as "ESB:Req"
						// match elements in the default namespace.
						rootElem.addNamespace("ESB", uri);
						// The wrapper takes over the parsed root's content and becomes the
						// document root.
						sdo=new DataObjectImpl(rootElem,doc);
						((DataObjectImpl)sdo).setDefaultURI(uri);
						break;
					}
				}
				
				
				// Namespaces were declared but none was a default one, so the wrapper keeps an
				// empty URI and xpaths are used unchanged.
				if(uri==null){
					sdo=new DataObjectImpl(rootElem,doc);
				}
			}else{
				sdo=new DataObjectImpl(rootElem,doc);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e){
			e.printStackTrace();
		}finally{
			// The stream is closed on every path, so callers must not reuse it.
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Only a reader taken from the pool goes back into it.
			if(oldReader!=null){
				cache.add(oldReader);
			}
		}

		return sdo;
	}
	
	//create a new document with a root element of the given name
	public static DataObject newDataObject(String rootname){
		// The cast requires the factory's documents to create DataObjectImpl elements; the new
		// object keeps an empty default URI, so its xpaths are not rewritten.
		Document doc = DataObjectFactory.getFactory().createDocument();  
        Element elem = doc.addElement(rootname);
		return (DataObjectImpl)elem;
	}
	
	/**
	 * Walks depth first, giving every descendant element the same URI; text and other non-element
	 * nodes are skipped.
	 */
	private static void recursiveContents(Element rootElem,String uri){
		((DataObjectImpl)rootElem).setDefaultURI(uri);
		List contents=rootElem.content();
		if(contents!=null&&contents.size()>0){
			for(Object obj:contents){
				if(obj instanceof Element)
					recursiveContents((Element)obj,uri);
			}
		}
	}
	
	public static String save(DataObject sdo){
		DataObjectImpl dataObj=(DataObjectImpl)sdo;
		// Runs over the whole document before anything is written.
		Dom4jFormatter.clearEmtptyElem(dataObj.getDocument());
		// The ESB declaration exists only for xpath lookups, so it is left out of the output and
		// restored afterwards for later lookups.
		Namespace ns = dataObj.getNamespaceForPrefix(DataObjectImpl._prefix);
		if(ns!=null){
			dataObj.remove(ns);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint();
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try {
			//设置文件头
			baos.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").getBytes());
			baos.flush();
			
			XMLWriter writer = new XMLWriter(baos,format);
			writer.write(dataObj);
			
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		if(ns!=null){
			dataObj.add(ns);
		}
		try {
			// Decoded as UTF-8 to match the declaration written above.
			return new String(baos.toByteArray(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		

	}
	
	/**
	 * Loads a local file and prints its serialized form.
	 */
	public static void main(String[] args) throws Exception{
		String file="E:\\someuser\\test\\meta\\instance\\iso8583_modify.xml";
		DataObject sdo=DataObjectHelperImpl.load(new FileInputStream(file));
		System.out.println(DataObjectHelperImpl.save(sdo));
		
	}

}
