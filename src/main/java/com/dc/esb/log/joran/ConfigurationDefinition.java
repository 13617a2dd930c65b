/*
 * A JAXB model of a whole configuration document. Debug, scan and second come from attributes of
 * the root element, while folder is a child element. Properties, appenders and the root definition
 * nest as child elements. Every getter returns the bound field as it stands.
 */
package com.dc.esb.log.joran;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configuration")
public class ConfigurationDefinition extends AbstractDefinition {
	@XmlElement
	private String folder;
	@XmlAttribute
	private boolean debug;
	@XmlAttribute
	private boolean scan;
	@XmlAttribute
	private int second;
	/**
	 * Repeated elements named after the field, with no wrapper element. The list starts empty, so
	 * it is not null when no such element appears.
	 */
	@XmlElement
	private List<PropertyDefinition> propDefs = new LinkedList<PropertyDefinition>();
	@XmlElement
	private List<AppenderDefinition> apps = new LinkedList<AppenderDefinition>();
	@XmlElement
	private RootDefinition root;

	public String getFolder() {
		return folder;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isScan() {
		return scan;
	}

	public int getSecond() {
		return second;
	}

	public List<PropertyDefinition> getPropDefs() {
		return propDefs;
	}

	public List<AppenderDefinition> getApps() {
		return apps;
	}

	public RootDefinition getRoot() {
		return root;
	}

}
