/*
 * JAXB adapter for processor definitions that leaves every object unchanged, except that it
 * rebuilds a ModulesDefinition's parsed module list into a map keyed by module name.
 */
package com.dc.esb.log.interceptor.adapter;

import com.dc.esb.log.interceptor.model.ModuleDefinition;
import com.dc.esb.log.interceptor.model.ModulesDefinition;
import com.dc.esb.log.interceptor.model.ProcessorDefinition;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class GenericAdapter extends XmlAdapter<ProcessorDefinition, ProcessorDefinition> {
	@Override
	public ProcessorDefinition unmarshal(ProcessorDefinition obj) throws Exception {
		if (obj instanceof ModulesDefinition) {
			ModulesDefinition modules = (ModulesDefinition) obj;
			if (modules.getModule() != null && !modules.getModule().isEmpty()) {
				for (ModuleDefinition module : modules.getModule()) {
					modules.getModules().put(module.getName(), module);
				}
				// The list is emptied after copying, so the name map is the only holder of
				// modules; a later module with the same name replaces the earlier entry.
				modules.getModule().clear();
			}
		}

		return obj;
	}

	@Override
	public ProcessorDefinition marshal(ProcessorDefinition obj) throws Exception {
		return obj;
	}
}
