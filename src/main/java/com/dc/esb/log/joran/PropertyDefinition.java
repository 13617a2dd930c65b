package com.dc.esb.log.joran;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds a property element: a name and its value.
 */
@XmlRootElement(name = "property")
public class PropertyDefinition extends AbstractDefinition {
	/**
	 * Both attributes are bound on the fields; with no setters, only unmarshalling fills them.
	 */
	@XmlAttribute
	private String name;
	@XmlAttribute
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
