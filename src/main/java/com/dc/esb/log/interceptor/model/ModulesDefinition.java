/*
 * Holds the "module" children both as the bound list and as a name-keyed map.
 */
package com.dc.esb.log.interceptor.model;

import com.dc.esb.log.interceptor.Processor;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "modules")
public class ModulesDefinition extends ProcessorDefinition {
	@XmlElement
	private List<ModuleDefinition> module = new LinkedList<ModuleDefinition>();

	/**
	 * Not bound by JAXB; GenericAdapter fills it in document order and clears the list.
	 */
	private Map<String, ModuleDefinition> modules = new LinkedHashMap<String, ModuleDefinition>(16);

	public List<ModuleDefinition> getModule() {
		return module;
	}

	public Map<String, ModuleDefinition> getModules() {
		return modules;
	}

	@Override
	public Processor createProcessor() {
		return null;
	}
}
