/*
 * JAXB binding for one collector element: its name, collect mode and analysis mode come from
 * attributes, and repeated dirPath children are gathered into dirPaths. The fields are bound
 * directly, so the class only needs getters; CollectorsDefinition turns each instance into a
 * CollectTrigger.
 */
package com.dc.esb.log.collector.config;

import com.dc.esb.log.collector.enu.AnalysisMode;
import com.dc.esb.log.collector.enu.CollectMode;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "collector")
@XmlAccessorType(XmlAccessType.FIELD)
public class CollectorDefinition {
	@XmlAttribute
	private String name;
	@XmlAttribute
	private CollectMode collectMode;
	@XmlAttribute
	private AnalysisMode analysisMode;
	/**
	 * Each dirPath element adds one entry; with none, the list stays empty instead of null.
	 */
	@XmlElement(name = "dirPath")
	private List<String> dirPaths = new LinkedList<String>();
	
	public String getName() {
		return name;
	}
	
	public CollectMode getCollectMode() {
		return collectMode;
	}
	
	public AnalysisMode getAnalysisMode() {
		return analysisMode;
	}
	
	public List<String> getDirPaths() {
		return dirPaths;
	}
}
