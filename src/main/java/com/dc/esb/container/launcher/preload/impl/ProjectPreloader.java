/*
 * Prepares the projects directory under the install root at startup. It first deletes each project
 * directory named in common_conf/launcher.xml. In management mode it then removes every remaining
 * entry; otherwise it asks ProtocolManagerContainer for the definition, config and mapping
 * managers of each project left. loadLaunchers supplies the names and deleteFile does the
 * recursive removal.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ProjectPreloader extends AbstractPreLoader {
	private MyLog log = MyLogHelper.getFactory().getLog(ProjectPreloader.class);
	private String rootPath = ESBConfig.getConfig().getInstallRoot()+File.separator+"projects";
	/**
	 * Built from the com.dc.esb.deploy_path system property when the class loads; if that property
	 * is unset, the path begins with the text null.
	 */
	private static final String COMMEN = System.getProperty("com.dc.esb.deploy_path")+File.separatorChar+ "configs" + File.separatorChar + "common_conf";
	
	@Override
	public void preload() throws ConfigException {
		File file = new File(rootPath);
		if (!file.exists()) {
			if(log.isDebugEnabled())
				log.debug(rootPath+"不存在");
			return;
		}
		File[] listFiles = file.listFiles();
		// An empty or unreadable projects directory ends preload before launcher.xml is read.
		if(listFiles==null||listFiles.length==0)return;
		//删除临时project目录
		List<String> launchers = loadLaunchers();
		for(String laucher:launchers){
			// The project name is the launcher name up to its last dot, so demo.xml gives demo; a
			// name with no dot makes substring throw StringIndexOutOfBoundsException.
			String projectName = laucher.substring(0, laucher.lastIndexOf("."));
			deleteFile(new File(rootPath,projectName));
		}
		//删除projects目录项 管理模式不加载
		String esb_management = ESBConfig.getConfig().getProperty("esb.management");
		// This match ignores case and reuses the listing taken before the launcher deletions;
		// entries already removed fail the exists check in deleteFile and are passed over.
		if("true".equalsIgnoreCase(esb_management)){
			if(log.isDebugEnabled())
				log.debug("esb.management = " + esb_management);
			for(File project:listFiles){
				deleteFile(project);
			}
			return;
		}else{//非管理模式加载各项目下所有配置
			// Listed again because the launcher deletions above may have removed entries that the
			// earlier listing still holds.
			listFiles = file.listFiles();
			if(listFiles!=null && listFiles.length>0){
				ProtocolManagerContainer manager = ProtocolManagerContainer.getInstance();
				for(File project:listFiles){
					String projectName = project.getName();
					// Each remaining project name goes to all three getters, and their results are
					// not stored here.
					manager.getProtocolDefManager(projectName);
					manager.getProtocolConfigManager(projectName);
					manager.getProtocolMappingManager(projectName);
				}
			}
		}
	}
	private List<String> loadLaunchers(){
		SAXReader saxReader = new SAXReader();
		List<String> launcherProjects = new ArrayList<String>();
		Document doc;
		try {
			File file = new File(COMMEN+File.separatorChar+"launcher.xml");
			// No launcher.xml means nothing to delete, so an empty list is returned.
			if(!file.exists())return launcherProjects;
			doc = saxReader.read(file);
			Element root = doc.getRootElement();
			Iterator ei = root.elementIterator();
			while (ei.hasNext()) {
				Element next = (Element) ei.next();
				// Every child element of the root must carry a name attribute, and its value is
				// trimmed.
				String name = next.attribute("name").getStringValue().trim();
				launcherProjects.add(name);
			}
		} catch (DocumentException e) {
			// A malformed file fails in read, before any name is collected, so it is printed and
			// an empty list is returned.
			e.printStackTrace();
		}
		return launcherProjects;
	}
	private static boolean deleteFile(File file) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] listFiles = file.listFiles();
				// Children are removed first because File.delete does not remove a non-empty
				// directory.
				for (File f : listFiles)
					deleteFile(f);
				file.delete();
			} else {
				file.delete();
			}
			// Returns true whenever the file existed, even if a delete call failed.
			return true;
		}
		return false;
	}
}
