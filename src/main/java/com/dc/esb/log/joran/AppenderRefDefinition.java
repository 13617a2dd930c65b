/*
 * Holds one appender reference, read from the ref attribute of the element. It has only a getter.
 */
package com.dc.esb.log.joran;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "append-ref")
public class AppenderRefDefinition extends AbstractDefinition {
	/**
	 * Read from an XML attribute rather than a child element, so an element without ref leaves
	 * this null.
	 */
	@XmlAttribute
	private String ref;

	public String getRef() {
		return ref;
	}
}
