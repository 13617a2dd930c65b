/*
 * Registers service metadata from the project's WSDL files on nodes of type 1; other node types
 * load nothing. CreateMetadataDesc splits each file into metadata descriptors. For each
 * descriptor, its XSD parts become schema objects and its WSDL part fills an IMainWSDL. Both are
 * registered with ServiceMetaConfig under the descriptor's service id.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.ContainerConfig;
import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.meta.ServiceMetaConfig;
import com.dc.esb.monitor.impls.metadata.MainWSDL;
import com.dc.esb.monitor.impls.metadata.MetadataInstance;
import com.dc.esb.monitor.impls.metadata.MetadataSchema;
import com.dc.esb.monitor.impls.metadata.description.CreateMetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.MetadataDesc;
import com.dc.esb.monitor.impls.metadata.description.WSDLElement;
import com.dc.esb.monitor.impls.metadata.description.XSDElement;
import com.dc.esb.monitor.interfaces.IMainWSDL;
import com.dc.esb.monitor.interfaces.ISchema;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.bean.Resources;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

/**
 * @desc  服务元数据载入
 *
 */
public class WSDLSarParser implements ISarParser{
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(WSDLSarParser.class);
	
	private ServiceMetaConfig serviceMetaConfig = ServiceMetaConfig.getInstance();
	private String metaPath = ContainerConfig.getInstance().getConfigRoot()+File.separator + "meta";
	private String metaAutobakPath = metaPath + File.separator + "autobak" + File.separator + "upload";
	
	@Override
	public void parse(Resources resource, ProjectReader reader){
		
		ESBConfig config = ESBConfig.getConfig();
		int nodeType = config.getNodeType();
		
		if( nodeType == 1) {
			Map map = reader.getWSDLResource();
			if(map != null) {
				// Only the map's values, the files themselves, are used; the keys are ignored.
				Collection<File> files = map.values();
				for(File file:files) {
					registWsdl(file);
				}
			}
		}
	}
	
	private void registWsdl(File file){
		// One IMainWSDL is created per file and filled again for each descriptor, so every
		// registerMeta call for this file receives this same object.
		IMainWSDL mainWsdl = new MainWSDL();
		CreateMetadataDesc metadataDesc = CreateMetadataDesc.getInstance();
		try {
			MetadataDesc[] descA= metadataDesc.getConfigurations(file);
			for (MetadataDesc md : descA) {
				Vector<XSDElement> xsds = md.getXsd();
				ISchema[] schemas = null;
				// When a descriptor has no XSD parts, schemas stays null and null is passed to
				// registerMeta.
				if (xsds != null) {
					schemas = new ISchema[xsds.size()];
					for (int i = 0; i < xsds.size(); i++) {
						XSDElement xsd = xsds.get(i);
						ISchema schema = new MetadataSchema();
						schema.setName(xsd.getElementName());
						schema.setContent(xsd.getContent());
						schemas[i] = schema;
					}
				}
				WSDLElement wsdl = md.getWsdl();
				byte[] wsdlContent = wsdl.getContent();
				String fileName = wsdl.getElementName();
				mainWsdl.setName(fileName);
				mainWsdl.setWSDLContent(wsdlContent);
				mainWsdl.setOperation(wsdl.getOperation());
				serviceMetaConfig.registerMeta(md.getServiceID(), mainWsdl, schemas, new MetadataInstance());
			}
		} catch (Exception e) {
			log.error(e,e);
		}
	}
}
