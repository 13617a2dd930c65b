package com.dc.esb.container.sdo.impls;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The dom4j document factory of the container's SDO: every element it creates is a
 * DataObjectImpl, so trees read or built through it are data objects throughout.
 */
public class DataObjectFactory extends DocumentFactory {

	/**
	 * One shared factory, reached through getFactory.
	 */
	private static final DataObjectFactory instance = new DataObjectFactory();

	public static DataObjectFactory getFactory() {
		return instance;
	}

	/**
	 * Only element creation is overridden; documents, attributes and text still come from dom4j's
	 * defaults.
	 */
	@Override
	public Element createElement(QName qname) {
		return new DataObjectImpl(qname);
	}
}
