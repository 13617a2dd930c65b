package com.dc.esb.monitor.impls.metadata.model;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All metadata of one service: its elements, the main file (name to content), the imported
 * files (name to content) and the operation name.
 */
public class CompositeMetadataElement {

	private String serviceID;

	private String operation;

	private IMetadataElement[] elements;

	/**
	 * Insertion-ordered; setting a name again replaces its content but keeps its first position.
	 */
	private final Map<String, String> mainElement = new LinkedHashMap<String, String>();

	private final Map<String, String> importElement = new LinkedHashMap<String, String>();

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public IMetadataElement[] getElements() {
		return elements;
	}

	public void setElements(IMetadataElement[] elements) {
		this.elements = elements;
	}

	/**
	 * The map itself, not a copy: changes made through it change this element.
	 */
	public Map<String, String> getMainElement() {
		return mainElement;
	}

	/**
	 * Adds one entry, or replaces the content of a name already present.
	 */
	public void setMainElement(String name, String content) {
		mainElement.put(name, content);
	}

	public Map<String, String> getImportElement() {
		return importElement;
	}

	public void setImportElement(String name, String content) {
		importElement.put(name, content);
	}
}
