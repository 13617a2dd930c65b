/*
 * One named "module" element with a valid attribute and its list of service definitions.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "module")
public class ModuleDefinition extends ProcessorDefinition {
	@XmlAttribute
	private String name;

	/**
	 * Defaults to true when the valid attribute is absent.
	 */
	@XmlAttribute(name = "valid")
	private boolean valid = true;

	@XmlElement
	private List<ServiceDefinition> services = new LinkedList<ServiceDefinition>();

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return valid;
	}

	public List<ServiceDefinition> getServices() {
		return services;
	}

	/**
	 * Returns null, so no processor is built for this definition by itself.
	 */
	@Override
	public Processor createProcessor() {
		return null;
	}
}
