package com.dc.esb.monitor.view.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the navigation types, through which a JAXB context is made for the package
 * (Util.JAXB_FACTORY_PACKAGE).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * JAXB reads the package's types from these create methods when it builds the context for the
	 * package.
	 */
	public ApplicationStructure createApplicationStructure() {
		return new ApplicationStructure();
	}

	public Navigation createNavigation() {
		return new Navigation();
	}

	public Node createNode() {
		return new Node();
	}
}
