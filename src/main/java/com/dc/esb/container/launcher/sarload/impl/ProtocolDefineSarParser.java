/*
 * Copies a project's protocol jars into the install tree and registers the project's protocol
 * definitions that match this node's side. parse takes the file of the first entry in the reader's
 * protocol-type map and goes two folders up to a sibling "protocol" folder. It copies each .jar
 * there into projects/<projectID>/protocol/lib under the install root. It then turns each
 * ProtocolDefinitionResource into a BindingDefine, keeps those whose location equals the node's,
 * and passes each to _addDefine, which registers it with the project's definition manager or, for
 * a blank project ID, with the shared one.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolDefinitionManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ReadResourceException;
import com.dc.esb.project.bean.Location;
import com.dc.esb.project.bean.ProtocolDefinitionResource;
import com.dc.esb.project.bean.Resources;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProtocolDefineSarParser implements ISarParser {
	/**
	 * Resolved once when the class loads, so a later change to the install root is not seen by
	 * this parser.
	 */
	private static String rootPath = ESBConfig.getConfig().getInstallRoot()
			+ File.separatorChar + "projects";
	private static MyLog log = MyLogHelper.getFactory().getLog(
			ProtocolDefineSarParser.class);

	@Override
	public void parse(Resources resource,ProjectReader reader) {
		if (log.isDebugEnabled()) {
			log.debug("start load protocolDefinition resources...");
		}
		
		try {
			Map<String, File> protocolType = reader.getProtocolType();
			if(protocolType!=null&&!protocolType.isEmpty()){
				// Only one entry is read to find the jar folder: for a file at P/types/a.xml,
				// going up two parents and into "protocol" gives P/protocol.
				String next = protocolType.keySet().iterator().next();
				File file = protocolType.get(next);
				File jarPath = new File(file.getParentFile().getParentFile(),"protocol");
				File[] listFiles = jarPath.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".jar");
					}
				});
				// The lib folder is made whether or not any jar is found.
				File destFile = new File(rootPath,reader.getProjectID()+File.separatorChar+"protocol"+File.separatorChar+"lib");
				if(!destFile.exists()){
					destFile.mkdirs();
				}
				// listFiles returns null when the protocol folder is missing, and then no jar is
				// copied.
				if(listFiles!=null){
					for(File jarFile : listFiles){
						FileUtil.copyFile(jarFile, new File(destFile,jarFile.getName()));
					}
				}

			}
		} catch (ReadResourceException e1) {
			// A failure to read the protocol types only skips the jar copy; the definitions below
			// are still registered.
			e1.printStackTrace();
		}
		
		
		List<ProtocolDefinitionResource> protocolDefResources = resource
				.getOpt().getProtocolDefineResources();
		if (protocolDefResources == null || protocolDefResources.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("protocolDefine resources not found, load has skiped...");
			}
			return;
		}
		int nodeType = ESBConfig.getConfig().getNodeType();
        // Node type 1 maps to IN and every other value to OUT, so only definitions for this node's
        // side are kept.
        Location nodeLocation=nodeType == 1 ? Location.IN : Location.OUT;
		List<BindingDefine> inList = new ArrayList<BindingDefine>();
		for (ProtocolDefinitionResource pdr : protocolDefResources) {
			BindingDefine bd = new BindingDefine();
			bd.setConfigImpl(pdr.getConfigImpl());
			bd.setInvokerImpl(pdr.getConnectorImpl());
			bd.setParserImpl(pdr.getParserImpl());
			bd.setTypeName(pdr.getResourceName());
			bd.setName(pdr.getResourceName());
			// The location must not be null here, since equals is called on it.
			Location locate = pdr.getLocation();
			if(locate.equals(nodeLocation)){
				inList.add(bd);
			}
		}

		if (protocolDefResources != null && !protocolDefResources.isEmpty()) {
			if (inList != null && inList.size() > 0) {
				for (BindingDefine bindingDefine : inList) {
					// Each definition is registered on its own; the boolean result is not checked,
					// so one failure does not stop the rest.
					this._addDefine(bindingDefine,reader.getProjectID());
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("protocolDefinition resources not found, load has skiped...");
			}
		}
	}

	/**
	 * Registers one definition under its type name with its config, parser and invoker class
	 * names, and returns true only when registration throws nothing; any exception is caught,
	 * logged with the type name, and turned into false.
	 */
	public boolean _addDefine(BindingDefine bindingDefine,String projectId) {
		boolean flag = false;
		String sid = bindingDefine.getTypeName();
		ProtocolDefinitionManager manager = null;
        try {
        	if (projectId != null && projectId.trim().length() > 0) {
				manager = ProtocolManagerContainer.getInstance()
						.getProtocolDefManager(projectId);
				// The project name is set on the container's manager on every call, before
				// registering.
				manager.setProject(projectId);
			} else {
				manager = ProtocolDefinitionManager.getInstance();
			}
            manager.registerDefinition(bindingDefine.getTypeName(),
                    bindingDefine.getConfigImpl(), bindingDefine.getParserImpl(),
                    bindingDefine.getInvokerImpl());
            if (log.isInfoEnabled()) {
                log.debug("更新服务协议定义完成:[" + sid + "]");
            }
            flag = true;
        } catch (Exception e) {
            flag = false;
            if (log.isInfoEnabled()) {
                log.debug("添加服务协议定义失败:[" + sid + "]");
            }
        }

        return flag;
	}
}
