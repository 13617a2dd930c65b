/*
 * Reads a bridge protocol definition from XML into a BridgeProtocolConfig and writes one back in
 * the same layout: a protocol root with headers, common and advanced sections. Handling the
 * headers sets the instance fields for side and asynchrony, which later steps read. So one
 * processor instance carries state from call to call, and the headers must be handled before the
 * common section. External entities and external DTD loading are switched off before parsing.
 */
package com.dc.esb.container.protocol.bridge;

import com.dc.esb.container.core.protocol.AdvancedProtocolProcessor;
import com.dc.esb.container.core.protocol.ProtocolProcessor;
import com.dc.esb.container.protocol.FormatXmlUtils;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BridgeProtocolProcessor 
extends AdvancedProtocolProcessor implements ProtocolProcessor<BridgeProtocolConfig>{
	/**
	 * Shared between calls: a document without a side element keeps whatever value an earlier read
	 * or write left here.
	 */
	private boolean isServer = false;
	private boolean isAsyn = false;

	@Override
	public BridgeProtocolConfig read(Reader reader) throws IOException {
		BridgeProtocolConfig config = new BridgeProtocolConfig();
		SAXReader tcpReader = new SAXReader();
		// 禁止解析外部实体
		try {
			tcpReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			tcpReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			tcpReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document doc = null;
		try {
			// A parse failure reaches the caller as IOException carrying only the
			// message.
			doc = tcpReader.read(reader);
		} catch (DocumentException e) {
			
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		
		// The headers and common sections are used without a null check, so both must be present;
		// advanced is optional.
		Element root = doc.getRootElement();
		
		// Headers go first because they set isServer, which parseBridgeCommon consults.
		parseProtocolHeaders(config, root.element("headers"));
		parseBridgeCommon(root.element("common"), config);
		Element advance = root.element("advanced");
		if(advance != null){
			parseProtocolAdvanced(config, advance);
		}
		
		return config;
	}
	/**
	 * Writes each advanced parameter as an advance element with key and value children, in the
	 * Properties table's own key order rather than insertion order.
	 */
	private void writeProtocoladvanced(BridgeProtocolConfig config, Element advance) {

		Properties bc = config.getAdvanced();
		Enumeration en = bc.keys();
		while(en.hasMoreElements()){

			Element el = advance.addElement("advance");
			String key = (String)en.nextElement();		
			el.addElement("advancedParamKey").addText(key);
			String value = bc.getProperty(key);
			el.addElement("advancedParamValue").addText(value);

		}
		
	}


	/**
	 * Entries whose value is missing or only whitespace are skipped, so a blank parameter does not
	 * survive a read/write round trip. The key is passed on as found.
	 */
	public void parseProtocolAdvanced(BridgeProtocolConfig config,Element advance) {
		List<Element> list = advance.elements("advance");
		if(list.size() > 0){
			Iterator it = list.iterator();
			while(it.hasNext()){
				Element el = (Element)it.next();
				String attrName = el.elementText("advancedParamKey");
				String attrValue = el.elementText("advancedParamValue");
				if(attrValue == null || attrValue.trim().length() <=0){
					continue;
				}
				config.addAdvancedParam(attrName,attrValue);
			}	
		}			
		
	}
	/**
	 * Each header is optional, and an absent one leaves the config field at its default. For
	 * example, no mode element leaves mode 0 (synchronous).
	 */
	private void parseProtocolHeaders(BridgeProtocolConfig config,Element headers) throws IOException {
		String side = headers.elementText("side");
		if(side!=null){			
			// Side must be exactly 'server' or 'client' (case-sensitive), unlike mode, which
			// ignores case. Any other text fails the read.
			if("server".equals(side)){
				isServer = true;
			}
			else if("client".equals(side)){
				isServer = false;
			}
			else{
				throw new IOException("Unrecognized server/client side!");
			}
		}
		config.setServerSide(isServer);
		
		String protocolName = headers.elementText("protocolName");
		if(protocolName!=null){
			config.setProtocolName(protocolName);
		}
		
		String mode = headers.elementText("mode");
		if(mode!=null){
			// isAsyn is true only for asynchronous mode; pseudo-asynchronous counts as not
			// asynchronous here.
			if("synchronous".equalsIgnoreCase(mode)){
				config.setMode(0);
				isAsyn = false;
			} else if("asynchronous".equalsIgnoreCase(mode))
			{
				config.setMode(1);
				isAsyn = true;
			} else if("pseudo-asynchronous".equalsIgnoreCase(mode))
			{
				config.setMode(2);
				isAsyn = false;
			} else
			{
				throw new IOException("Unrecognized protocol mode: " + mode);
			}
			
		}
		
		
		String ioDirection = headers.elementText("ioDirection");
		if(ioDirection!=null){
			// Matching is case-sensitive, and any other text, such as 'dataout' or 'Both', becomes
			// 2 (DataOut).
			if("DataIn/DataOut".equals(ioDirection)){
				config.setIODirection(0);
			}else if("DataIn".equals(ioDirection)){
				config.setIODirection(1);
			}else{
				config.setIODirection(2);
			}

		}
		

		String id  =  headers.elementText("id");
		if(id!=null){
			config.setID(id);
		}
		
	}
	
	@Override
	public void write(BridgeProtocolConfig config, Writer writer)
			throws IOException {

		try{

			// All three sections are always emitted, so an empty advanced element appears even
			// with no parameters.
			Element root = DocumentHelper.createElement("protocol");
			Document document = DocumentHelper.createDocument(root);
			Element headers = root.addElement("headers");			
			Element common = root.addElement("common");
			Element advanced = root.addElement("advanced");
			// Headers are written first because writeProtocolHeaders sets isServer from the config
			// before writeBridgeCommon reads it.
			writeProtocolHeaders(config, headers);
			writeBridgeCommon(config,common);
			writeProtocoladvanced(config,advanced);

			FormatXmlUtils.format(document,writer);
		}catch(Exception e){
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		
	}

	private void writeProtocolHeaders(BridgeProtocolConfig config,Element headers) throws IOException{
		if(config.getProtocolName() != null){
			headers.addElement("protocolName").addText(config.getProtocolName());
		}
		
		if(config.getID() != null){
			headers.addElement("id").addText(config.getID());
		}
		
		// A mode of -1 omits the mode element, while any other value outside 0–2 aborts the write.
		if(config.getMode()!=-1){
			switch(config.getMode()){
			case 0:
				headers.addElement("mode").addText("synchronous");
				isAsyn = false;
				break;
			case 1:
				headers.addElement("mode").addText("asynchronous");
				isAsyn = true;
				break;
				
			case 2:
				headers.addElement("mode").addText("pseudo-asynchronous");
				isAsyn = false;
				break;
			default:
				throw new IOException("Unrecognized protocol mode: " + config.getMode());
			}
		}
		
		// IO direction values outside 0–2 write no ioDirection element.
		switch(config.getIODirection()){
		case 0:
			headers.addElement("ioDirection").addText("DataIn/DataOut");
			break;
		case 1:
			headers.addElement("ioDirection").addText("DataIn");
			break;
		case 2:
			headers.addElement("ioDirection").addText("DataOut");
			break;
		}
		
	
		// Side is always written, and the instance flag is updated to match this config.
		isServer = config.getServerSide();
		if(isServer){
			headers.addElement("side").addText("server");
		}else{
			headers.addElement("side").addText("client");
		}
		

	}
	/**
	 * Both branches read the timeout the same way, and a missing timeout element leaves it null. A
	 * fresh base config replaces any existing one.
	 */
	private void parseBridgeCommon(Element commen, BridgeProtocolConfig config) {		
		
		if(isServer){		

			
			String timeout = commen.elementText("timeout");
			BridgeBaseConfig bbc = new BridgeBaseConfig();
			bbc.setTimeout(timeout);
			config.setBidgeBaseConfig(bbc);
			
		}else{
			
			
			String timeout = commen.elementText("timeout");
			BridgeBaseConfig bbc = new BridgeBaseConfig();
			bbc.setTimeout(timeout);
			config.setBidgeBaseConfig(bbc);

		}
	}
	/**
	 * Writes the timeout only when it is set; getBidgeBaseConfig supplies an empty base config if
	 * none exists.
	 */
	private void writeBridgeCommon(BridgeProtocolConfig config,Element commen) throws XMLStreamException {
		BridgeBaseConfig bc;
		if(isServer){		

			bc = config.getBidgeBaseConfig();
			
			if(bc.getTimeout() != null){
				 commen.addElement("timeout").addText(bc.getTimeout());
			}
	              
			
		}else{
			
			bc = config.getBidgeBaseConfig();
			
			if(bc.getTimeout() != null){
				 commen.addElement("timeout").addText(bc.getTimeout());
				
			}
			
		}	
		
	}
	/**
	 * Manual round trip: loads the ESB configuration and reads a sample file found next to the
	 * class. It prints the config, then writes it back to a string and prints the XML.
	 */
	public static void main(String... args) throws Exception {
		ESBConfig.setRoot("E:\\SP2_2017020\\SmartESB\\configs\\out_conf");
		ESBConfig.getConfig().reload();
		BridgeProtocolProcessor processor = new BridgeProtocolProcessor();
		FileReader reader = new FileReader(new File(BridgeProtocolProcessor.class.getResource("bridgrOutAsyn.xml").toURI()));
		BridgeProtocolConfig config = processor.read(reader);
		reader.close();
		System.out.println(config.toString());
		Writer writer = new StringWriter();
		processor.write(config, writer);
		System.out.println(writer.toString());
	}

}
