package com.dc.esb.monitor.view.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of application_structure.xml: the console's navigation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "navigation" })
@XmlRootElement(name = "applicationStructure")
public class ApplicationStructure {

	@XmlElement(required = true)
	protected Navigation navigation;

	// Null when the file has no navigation element. required only marks the schema, and JAXB does
	// not enforce it when reading.
	public Navigation getNavigation() {
		return navigation;
	}
}
