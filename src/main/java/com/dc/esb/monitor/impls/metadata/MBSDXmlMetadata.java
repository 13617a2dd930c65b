/*
 * Makes XmlMetadata build each container node as a new, empty MetadataContainer and ignores the
 * element it is given.
 */
package com.dc.esb.monitor.impls.metadata;

import com.dc.esb.monitor.interfaces.metadata.IMetadataContainer;

import org.w3c.dom.Element;

public class MBSDXmlMetadata extends XmlMetadata{
	
	public IMetadataContainer createContainerNode(Element el) {
		return new MetadataContainer();
	}
}
