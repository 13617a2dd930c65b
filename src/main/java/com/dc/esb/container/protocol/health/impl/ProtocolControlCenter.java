/*
 * Starts and stops the container's protocol connectors. startProtocols starts each connector of
 * the default ProtocolConfigManager that is not already running. stopProtocols stops the running
 * connectors of that manager, then those of each project's manager, found by listing the entries
 * under <installRoot>/projects. Each connector is handled in its own try block, so one failure is
 * logged and the rest still run.
 */
package com.dc.esb.container.protocol.health.impl;

import com.dc.esb.container.core.protocol.IConnector;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolConfigManager;
import com.dc.esb.container.sclite.ProtocolManagerContainer;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProtocolControlCenter {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(ProtocolControlCenter.class);

	public static void startProtocols() throws IOException {
		if (log.isDebugEnabled())
			log.debug("Start all connectors in container...");
		// A null list means there is nothing to start.
		List<IConnector> connectors = ProtocolConfigManager.getInstance().getAllRuntimeConnectors();
		if (connectors != null) {
			for (IConnector conn : connectors) {
				String configid = conn.getConfig().getID();
				try {
					// Skipping connectors that are already started lets this run again without
					// restarting them.
					if (ProtocolConfigManager.getInstance().isStarted(configid)) {
						continue;
					}
					if (log.isDebugEnabled())
						log.debug("Start connector <" + configid + ">");
					ProtocolConfigManager.getInstance().startConfig(configid);
				} catch (Exception e) {
					log.error("Start connector <" + configid + "> failed!", e);
				}
			}
		}

	}

	public static void stopProtocols() throws IOException {
		if (log.isDebugEnabled())
			log.debug("Stop all connectors in container...");
		ProtocolConfigManager manager = ProtocolConfigManager.getInstance();
		// The default manager is stopped first, then the project managers.
		stopConnectors(manager);
		// Project names come from the file system, not from the container's registry.
		List<String> list = collectProject();
		for (String projectName : list) {
			// A project directory with no registered manager yields null and is skipped.
			manager = ProtocolManagerContainer.getInstance().getProtocolConfigManager(projectName);
			if (manager != null)
				stopConnectors(manager);
		}

	}

	private static void stopConnectors(ProtocolConfigManager manager) {
		List<IConnector> connectors = manager.getAllRuntimeConnectors();
		if (connectors != null) {
			for (IConnector conn : connectors) {
				String configid = conn.getConfig().getID();
				try {
					// Connectors that are not running are skipped, so a second call only touches
					// the ones still started.
					if (!manager.isStarted(configid))
						continue;
					if (log.isDebugEnabled())
						log.debug("Stop connector <" + configid + ">");
					manager.stopConfig(configid);
				} catch (Exception e) {
					log.error("Stop connector <" + conn.getConfig().getID() + "> failed!", e);
				}
			}
		}
	}

	/**
	 * Returns the names of all entries in <installRoot>/projects, files as well as directories.
	 * The list is empty if the folder is missing or cannot be listed.
	 */
	public static List<String> collectProject() {
		List<String> list = new ArrayList<String>();
		String projectPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
		File rootFile = new File(projectPath);
		if (rootFile.exists()) {
			File[] listFiles = rootFile.listFiles();
			// listFiles gives null when the path is not a directory or cannot be read.
			if (listFiles != null && listFiles.length > 0) {
				for (File file : listFiles) {
					list.add(file.getName());
				}
			}
		}
		return list;
	}

}
