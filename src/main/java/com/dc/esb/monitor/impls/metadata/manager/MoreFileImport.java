package com.dc.esb.monitor.impls.metadata.manager;

import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.metadata.description.InstanceElement;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.WSDLElement;
import com.dc.esb.monitor.impls.metadata.description.XMLElement;
import com.dc.esb.monitor.impls.metadata.description.XSDElement;
import com.dc.esb.monitor.impls.metadata.parse.FixMetadataParse;
import com.dc.esb.monitor.impls.metadata.parse.RelationFileBean;
import com.dc.esb.monitor.interfaces.metadata.manager.IMetadataImport;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MoreFileImport implements IMetadataImport {

	public void importProcess(Object object, String serviceID,
			String elementType, String fileType,boolean order)throws DBException {
		MetadataDesc desc=(MetadataDesc)object;
		// The service id is taken from the descriptor, replacing the one passed in.
		serviceID=desc.getServiceID();
		MetadataElementManager manager=new MetadataElementManager();
		FixMetadataParse fixParse=new FixMetadataParse();
		// The main WSDL goes in a one-entry map keyed by its element name, next to the related
		// files, so WSDLFileImport receives both together.
		if(desc.hasWSDL()){
			WSDLElement wsdl=desc.getWsdl();
			Map<String, byte[]> relation=desc.getRelationFiles();
			RelationFileBean bean=new RelationFileBean();
			bean.setRelationFile(relation);
			bean.setOperation(wsdl.getOperation());
			Map<String, byte[]> main=new HashMap<String, byte[]>();
			main.put(wsdl.getElementName(), wsdl.getContent());
			bean.setMainFile(main);
			WSDLFileImport wsdlI=new WSDLFileImport();
			wsdlI.importProcess(bean, serviceID, wsdl.getEleFileType(), "", true);
		}
		// XSD files are inserted in the descriptor's order; a DBException from one insert stops
		// the loop and propagates to the caller.
		if(desc.hasXSD()){
			Vector<XSDElement> xsd=desc.getXsd();
			for(XSDElement xsdE:xsd){
				IMetadataElement metadataE=fixParse.parse(new ByteArrayInputStream(xsdE.getContent()),
						xsdE.getElementName());
				// The stored type, such as common, in or out, is what MetadataEntity uses to build
				// its schema sets.
				metadataE.setDataType("xsd");
				metadataE.setType(xsdE.getType());
				metadataE.setOrder(true);
				manager.insertMetadataElementToDB(metadataE, serviceID);
			}
		}
		// The instance block is optional, and each of its in and out files is inserted only when
		// present.
		InstanceElement instance=desc.getInstance();
		if(instance!=null){
			XMLElement in=instance.getInXMLElement();
			if(in!=null){
				IMetadataElement inE=fixParse.parse(new ByteArrayInputStream(in.getContent()),
						in.getElementName());
				inE.setDataType("xml");
				inE.setType(in.getType());
				inE.setOrder(true);
				manager.insertMetadataElementToDB(inE, serviceID);
			}
			XMLElement out=instance.getOutXMLElement();
			if(out!=null){
				IMetadataElement outE=fixParse.parse(new ByteArrayInputStream(out.getContent()),
						out.getElementName());
				outE.setDataType("xml");
				outE.setType(out.getType());
				outE.setOrder(true);
				manager.insertMetadataElementToDB(outE, serviceID);
			}
		}
	}

}
