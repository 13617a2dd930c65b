/*
 * Shared base for the key-list elements: each repeated "key" child becomes one string in order.
 */
package com.dc.esb.log.interceptor.model;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class KeysDefinition extends ProcessorDefinition {
	/**
	 * Starts as an empty list, so a definition with no key elements yields no keys rather than
	 * null.
	 */
	@XmlElement(name = "key")
	List<String> keys = new LinkedList<String>();

	public List<String> getKeys() {
		return keys;
	}
}
