/*
 * Parses XML with dom4j and evaluates slash-separated XPath sub-paths against it after binding a
 * prefix to the namespaces the document declares. getAllNamespaces walks the element tree and
 * collects each distinct declared namespace URI once. getSubElements binds the esb prefix on the
 * root to each collected URI in turn, rewrites each sub-path so its element steps carry that
 * prefix, and returns one string per sub-path. The test method applies the same rewriting to a
 * file and prints the rewritten path, the match count and the URIs.
 */
package com.dc.esb.container.protocol.ws.server.soapprocess;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class Dom4jUtil {
	
	@Test
	public void textNamespacePrefix(){
		try{
			SAXReader reader = new SAXReader();
			FileInputStream fis = new FileInputStream("C:\\S_business_016\\outsimpleupload.xml");
			Document doc = reader.read(fis);
			Element root = doc.getRootElement();
			List<String> nss = new ArrayList<String>();
			getAllNamespaces(root,nss);
			String prefix = "aa";
			for(int i=0;i<nss.size();i++){
				root.addNamespace(prefix, nss.get(i));
			}
			String xpath = "sys-header[1]/data/struct/data/@name";
			String[] ss = xpath.split("/");
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<ss.length;i++){
				if(ss[i].startsWith("@")||ss[i].endsWith(")"))
					sb.append(ss[i]);
				else
					sb.append(prefix).append(":").append(ss[i]);
				if(i<ss.length-1)
					sb.append("/");
			}
			xpath = sb.toString();
			System.out.println(xpath);
			// Counts the nodes the prefixed path matches from the root.
			int n = root.selectNodes(xpath).size();
			System.out.println(n);
			for(int i=0;i<nss.size();i++)
				System.out.println(nss.get(i));
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds each URI declared on e that nss lacks, then recurses into e's child elements, so URIs
	 * appear in the order they are first met from the top down.
	 */
	public static void getAllNamespaces(Element e,List<String> nss){
		List nsl = e.declaredNamespaces();
		for(int i=0;i<nsl.size();i++) {
			Namespace ns = (Namespace)nsl.get(i);
			if(!nss.contains(ns.getURI())){
				nss.add(ns.getURI());
			}
		}
		List esl = e.selectNodes("*");
		for(int i=0;i<esl.size();i++){
			if(esl.get(i) instanceof Element)
				getAllNamespaces((Element)esl.get(i),nss);
		}
	}
	
	public static List<String> getSubElements(String rootxml, List<String> subxpaths)throws Exception{
		List<String> result = new ArrayList<String>();
		SAXReader sreader = new SAXReader();
		// do not resolve external entities in the incoming document
		sreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringReader sr = new StringReader(rootxml);
		Element root = sreader.read(sr).getRootElement();
		List<String> nss = new ArrayList<String>();
			Dom4jUtil.getAllNamespaces(root,nss);
			String prefix = "esb";
			for(int i=0;i<nss.size();i++){
				root.addNamespace(prefix, nss.get(i));
			}
			for(int j=0; j<subxpaths.size();j++){
				String xpath = subxpaths.get(j);
				String[] ss = xpath.split("/");
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<ss.length;i++){
					// Attribute steps and steps ending in ')' such as text() stay unprefixed, and
					// nothing is prefixed when no namespace was found, because the prefix was
					// never bound; so sys-header[1]/data/@name becomes
					// esb:sys-header[1]/esb:data/@name.
					if(ss[i].startsWith("@")||ss[i].endsWith(")")||nss.isEmpty())
						sb.append(ss[i]);
					else
						sb.append(prefix).append(":").append(ss[i]);
					if(i<ss.length-1)
						sb.append("/");
				}
				xpath = sb.toString();
				// Only the first match is used; text and attribute nodes give their string value,
				// and elements give their serialized XML.
				Node subn = root.selectSingleNode(xpath);
				// A sub-path that matches no node gives null, so each result keeps its sub-path's place.
				if(subn == null)
					result.add(null);
				else if(subn.getNodeType() == Node.TEXT_NODE)
					result.add(subn.getText());
				else if(subn.getNodeType() == Node.ATTRIBUTE_NODE)
					result.add(((Attribute)subn).getValue());
				else if(subn.getNodeType() == Node.ELEMENT_NODE){
					Element sube = (Element)subn;
					result.add(sube.asXML());
				}
			}
			sr.close();
			return result;
	}
	
	
	

}
