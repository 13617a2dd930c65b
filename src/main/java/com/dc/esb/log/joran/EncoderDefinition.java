/*
 * A JAXB model of an encoder element: the id attribute names it and the element's text content is
 * the pattern. It declares field access itself because it does not extend the shared base.
 */
package com.dc.esb.log.joran;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "encoder")
@XmlAccessorType(XmlAccessType.FIELD)
public class EncoderDefinition {
	@XmlAttribute
	private String id;
	@XmlValue
	private String pattern;

	public String getId() {
		return id;
	}

	public String getPattern() {
		return pattern;
	}

}
