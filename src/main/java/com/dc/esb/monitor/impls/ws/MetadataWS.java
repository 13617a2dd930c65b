package com.dc.esb.monitor.impls.ws;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.metadata.manager.MetadataEntity;
import com.dc.esb.monitor.impls.metadata.model.CompositeMetadataElement;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;

public class MetadataWS {
	
	private final MyLog log = MyLogHelper.getFactory().getLog(MetadataWS.class);
	
	private MetadataEntity svc = MetadataEntity.getInstanc();

	public String getXml(String serviceid, String type) {
		CompositeMetadataElement cme = svc.getEntity(serviceid);
		IMetadataElement[] elems = cme.getElements();
		if (elems != null && elems.length > 0) {
			for (IMetadataElement elem : elems) {
				if ("xml".equalsIgnoreCase(elem.getDataType())
						&& type.equals(elem.getType())) {
					FixMetadataParse parser = new FixMetadataParse();
					// A new parser is created for each matching element, and its conversion result
					// is cast to String.
					return (String) parser.conversion(elem);
				}
			}
		}
		// Null means the element array was null or empty, or no element matched both data type and
		// type.
		return null;
	}

	public MetadataCluster getAllXml(String serviceid) {
		MetadataCluster map = new MetadataCluster();
		CompositeMetadataElement cme = svc.getEntity(serviceid);
		IMetadataElement[] elems = cme.getElements();
		if (elems != null && elems.length > 0) {
			for (IMetadataElement elem : elems) {
				if ("xml".equalsIgnoreCase(elem.getDataType())) {
					String type = elem.getType();
					FixMetadataParse parser = new FixMetadataParse();
					// Each element of xml data type is stored under its own type string; no type
					// filter applies here.
					map.put(type, (String) parser.conversion(elem));
				}
			}
		}
		return map;
	}
	
	public MetadataCluster getAllXsd(String serviceid) {
		MetadataCluster map = new MetadataCluster();
		CompositeMetadataElement cme = svc.getEntity(serviceid);
		IMetadataElement[] elems = cme.getElements();
		if (elems != null && elems.length > 0) {
			for (IMetadataElement elem : elems) {
				if ("xsd".equalsIgnoreCase(elem.getDataType())) {
					String type = elem.getType();
					FixMetadataParse parser = new FixMetadataParse();
					map.put(type, (String) parser.conversion(elem));
				}
			}
		}
		return map;
	}

	public String getXsd(String serviceid, String type) {
		CompositeMetadataElement cme = svc.getEntity(serviceid);
		IMetadataElement[] elems = cme.getElements();
		if (elems != null && elems.length > 0) {
			for (IMetadataElement elem : elems) {
				if ("xsd".equalsIgnoreCase(elem.getDataType())
						&& type.equals(elem.getType())) {
					FixMetadataParse parser = new FixMetadataParse();
					return (String) parser.conversion(elem);
				}
			}
		}
		return null;
	}

}
