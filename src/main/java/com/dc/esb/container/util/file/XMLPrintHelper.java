/*
 * Rewrites XML with indentation, either from bytes or a string written to a named file, or by
 * reformatting an existing file in place. The string form encodes as UTF-8 and delegates to the
 * byte form, and the filename form wraps the path and delegates to the File form. Every failure is
 * printed to standard error and swallowed, so callers get no signal that the output was not
 * written.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLPrintHelper {
	private static MyLog    log     = MyLogHelper.getFactory()
	                                                .getLog(XMLPrintHelper.class);
	/**
	 * Reads the bytes as a stream source; the target file is created, or truncated if it exists.
	 */
	public static void prettyPrint(byte[] content, String filename){
		FileOutputStream fos = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
	 
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// This variant copies the input with indentation turned on.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			fos = new FileOutputStream(filename);
			t.transform(new StreamSource(bais), new StreamResult(fos));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally{
			// The stream is still null when creating the transformer failed, because the file is
			// opened only after that step.
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void prettyPrint(String content, String filename){
		try {
			byte[] bytes = content.getBytes("UTF-8");
			prettyPrint(bytes, filename);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void prettyPrint(String filename) {
		File f = new File(filename);
		prettyPrint(f);
	}
	
	/**
	 * The whole file is parsed into a DOM before the output stream is opened, because opening it
	 * truncates the same file; in the other order the input would be gone before it was read. A
	 * parse failure therefore leaves the file untouched.
	 */
	public static void prettyPrint(File f){
		FileOutputStream fos = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(f);
	 
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			fos = new FileOutputStream(f);
			t.transform(new DOMSource(doc), new StreamResult(fos));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
