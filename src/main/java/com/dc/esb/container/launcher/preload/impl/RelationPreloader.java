/*
 * Fills SGInterfaceContainer with service-interface relations read from each project's
 * metadata/system_service_relation.xml. preload walks the entries of the projects directory under
 * the install root, and parse turns each relation element into an SgInterfaceReflect keyed by its
 * interface ID. This only happens when esb.management is false.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.sg.SGInterfaceContainer;
import com.dc.esb.monitor.impls.client.sg.SgInterfaceReflect;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RelationPreloader extends AbstractPreLoader {
	private MyLog log = MyLogHelper.getFactory().getLog(RelationPreloader.class);
	private String rootPath = ESBConfig.getConfig().getInstallRoot()+File.separator+"projects";
	
	@Override
	public void preload() throws ConfigException {
		File file = new File(rootPath);
		if (!file.exists()) {
			if(log.isDebugEnabled())
				log.debug(rootPath+"不存在");
			return;
		}
		
		File[] listFiles = file.listFiles();
		// No entries, or an unreadable directory, ends preload.
		if(listFiles==null||listFiles.length==0)return;
		for(File project:listFiles){
			String projectName = project.getName();
			// Read on every iteration; only the value false, in any case, loads relations, so an
			// unset property loads nothing.
			String esb_manager = ESBConfig.getConfig().getProperty("esb.management");
			if(esb_manager!=null && esb_manager.equalsIgnoreCase("false")){
				String filePath = rootPath+File.separatorChar+projectName+File.separatorChar+"metadata"+File.separatorChar+"system_service_relation.xml";
				File relationFile = new File(filePath);
				if (!relationFile.exists()) {
					if(log.isWarnEnabled())
						log.warn(relationFile.getPath()+"不存在");
					// A missing relation file skips only this project.
					continue;
				}
				SAXReader reader = new SAXReader();
				try {
					Document  doc = reader.read(relationFile);
					parse(doc);
				} catch (DocumentException e) {
					// A malformed relation file is printed and skipped, and the other projects
					// still load.
					e.printStackTrace();
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void parse(Document doc) {
		SGInterfaceContainer container = SGInterfaceContainer.getInstance();
		Element rootElm = doc.getRootElement();
		// Each direct child of the root is one relation and must carry interfaceid, sysid,
		// serviceid and interfacetype attributes, which are read without null checks.
		for (Iterator it = rootElm.elementIterator(); it.hasNext();) {
			Element element = (Element) it.next();
			String interfaceID = element.attribute("interfaceid").getText();
			String sysID = element.attribute("sysid").getText();
			String svcID = element.attribute("serviceid").getText();
			String interfaceType = element.attribute("interfacetype").getText();
			SgInterfaceReflect reflectObj = new SgInterfaceReflect(svcID, sysID, interfaceType);
			// Registered under the interfaceid value, while the reflect object carries the service
			// ID, system ID and interface type.
			container.addReflect(reflectObj, interfaceID);
		}
	}
}
