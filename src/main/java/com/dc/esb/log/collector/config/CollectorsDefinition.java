/*
 * Root collectors element that holds an id and the collector definitions, and turns those
 * definitions into CollectTrigger objects keyed by collector name.
 */
package com.dc.esb.log.collector.config;

import com.dc.esb.log.collector.CollectTrigger;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "collectors")
public class CollectorsDefinition {
	@XmlAttribute
	private String id;
	@XmlElementRef
	private List<CollectorDefinition> collectors = new LinkedList<CollectorDefinition>();

	public String getId() {
		return id;
	}

	public List<CollectorDefinition> getCollectors() {
		return collectors;
	}

	/**
	 * Puts one trigger per definition into the given map; a later definition with the same name
	 * replaces an earlier one, and entries under other names are left untouched.
	 */
	public void process(Map<String, CollectTrigger> triggers) {
		CollectTrigger trigger = null;
		for (CollectorDefinition def : this.collectors) {
			trigger = new CollectTrigger(def.getDirPaths(), def
					.getCollectMode(), def.getAnalysisMode());
			triggers.put(def.getName(), trigger);
		}
	}
}
