/*
 * Collects what the description parser finds for one service: its id, WSDL, instance files, XSD
 * files and the other archive files. The XSD list and the related-file map start empty.
 */
package com.dc.esb.monitor.impls.metadata.description;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MetadataDesc {

	/**
	 * 服务名称
	 */
	private String serviceID;
	/**
	 * 服务实例
	 */
	private InstanceElement instance;
	/**
	 * 服务的WSDL文件
	 */
	private WSDLElement wsdl;
	/**
	 * 服务的xsd映射文件
	 */
	private Vector<XSDElement> xsdV = new Vector<XSDElement>();

	/**
	 * Starts as an empty map, so getRelationFiles returns null only if a null map is set.
	 */
	private Map<String, byte[]> relationFiles = new HashMap<String, byte[]>();

	public Map<String, byte[]> getRelationFiles() {
		return relationFiles;
	}

	public void setRelationFiles(Map<String, byte[]> relationFiles) {
		this.relationFiles = relationFiles;
	}

	public boolean hasWSDL() {
		if (wsdl != null) {
			return true;
		}
		return false;
	}

	public boolean hasXSD() {
		if (xsdV.size() > 0) {
			return true;
		}
		return false;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public InstanceElement getInstance() {
		return instance;
	}

	public void setInstance(InstanceElement instance) {
		this.instance = instance;
	}

	public WSDLElement getWsdl() {
		return wsdl;
	}

	public void setWsdl(WSDLElement wsdl) {
		this.wsdl = wsdl;
	}

	public Vector<XSDElement> getXsd() {
		return xsdV;
	}

	/**
	 * Appends to the list instead of replacing it, so each call adds one XSD, and hasXSD becomes
	 * true after the first call.
	 */
	public void setXsd(XSDElement xsd) {
		this.xsdV.add(xsd);
	}

}
