/*
 * Process-wide holder for an IP and a port set by callers, with helpers that read the
 * SystemAdminService provider URL from ClientConfig and write it into an XML configuration.
 */
package com.dc.esb.monitor.impls.client;

import com.renribex.impls.esb.client.ClientConfig;

import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class LocationHolder {

	private String ip;
	private String port;
	
	private static LocationHolder instance;
	
	private LocationHolder(){
		
	}
	
	/**
	 * Lazily created without locking, so two threads calling this at once can each build an
	 * instance.
	 */
	public static LocationHolder getInstance(){
		
		if(instance == null){
			instance = new LocationHolder();
		}
		return instance;
	}
	
	public void setIP(String ip){
		this.ip = ip;
	}
	
	public String getIp(){
		return this.ip;
	}

	/**
	 * Returns null when the client config has no services or no SystemAdminService entry, and also
	 * when any Throwable is raised along the way.
	 */
	public String getProviderUrl(){
		
		try{
			if(ClientConfig.getInstance().getServices()==null
					||
				ClientConfig.getInstance().getServices().getIServiceAddress("SystemAdminService")==null)
			{
				return null;
			}
			return ClientConfig.getInstance().getServices().getIServiceAddress("SystemAdminService").getOutAddress().getProviderURL();
		}catch(Throwable tt){}
		return null;
	}
	
	public void setPort(String value){
		port = value;
	}
	
	public String getPort(){
		return port;
	}
	
	/**
	 * Within each child of the root, the first JNDIContextFactory element decides the outcome. If
	 * its text equals the WebSphere WsnInitialContextFactory class name, ignoring case, the first
	 * ProviderURL sibling is set to getProviderUrl(). The document is rewritten with tab
	 * indentation and new lines, and if parsing or writing fails the input string is returned
	 * unchanged.
	 */
	public String merge(String conf) {

		try {
			Document doc = DocumentHelper.parseText(conf);
			Element rootElement = doc.getRootElement();

			List<Element> it = rootElement.elements();

			for (Element element : it) {
				List<Element> list = element.elements();
				boolean meger = false;
				for (Element node : list) {
					if ("JNDIContextFactory".equalsIgnoreCase(node.getName())) {
						if ("com.ibm.websphere.naming.WsnInitialContextFactory"
								.equalsIgnoreCase(node.getText())) {
							meger = true;
						}
						break;
					}
				}
				for (Element node : list) {
					if (meger && "ProviderURL".equalsIgnoreCase(node.getName())) {
						node.setText(LocationHolder
								.getInstance().getProviderUrl());
						break;
					}
				}
			}

			StringWriter sw = new StringWriter();
			XMLWriter writer = new XMLWriter(sw,
					new OutputFormat("\t", true));
			writer.write(doc);
			String docStr = sw.getBuffer().toString();
			return docStr;
		} catch (Throwable tt) {
		}
		return conf;
	}
}
