/*
 * Writes each service's protocol binding configuration to its own file under conf/autobak/bindinds
 * in the install root, with one subfolder per protocol type. The constructor prepares the root
 * folder and run does the writes, so an instance can be handed to a thread or executor. Each file
 * is written on its own, and a failed write is logged without stopping the rest.
 */
package com.dc.esb.monitor.impls.pm.saver;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.interfaces.IProtocolBind;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class BindingSaver implements Runnable {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			BindingSaver.class);
	private List<AbstractService> binds;
	private File rootFolder;

	/**
	 * 按类型保存服务到指定目录下
	 * @param binds
	 */
	public BindingSaver(List<AbstractService> binds) {
		if (binds != null) {
			this.binds = binds;
			String rootPath = ESBConfig.getConfig().getInstallRoot();
			rootPath = rootPath + File.separator + "conf" + File.separator
					+ "autobak";
			this.rootFolder = new File(rootPath, "bindinds");
			if (!rootFolder.exists() || !rootFolder.isDirectory()) {
				rootFolder.mkdirs();
			}
		}
	}

	@Override
	public void run() {
		for (AbstractService svc : this.binds) {
			String sid = svc.getName();
			String ver = svc.getVersion();
			String location = svc.getLocation();
			IProtocolBind bind = svc.getProtocolBind();
			String protocol = bind.getType();
			String uri = bind.getConfig();
			// Protocol types are lowercased to name the folder, so "HTTP" and "http" bindings
			// share one folder.
			File protocolDir = new File(this.rootFolder, protocol.toLowerCase());
			if (!protocolDir.exists() || !protocolDir.isDirectory()) {
				protocolDir.mkdirs();
			}
			byte[] buffer = null;
			try {
				buffer = uri.getBytes("utf-8");
			} catch (UnsupportedEncodingException e1) {
				if (log.isErrorEnabled()) {
					log.error(e1, e1);
				}
			}
			// For example, location "L1", name "svc" and version "1.0" give
			// "L1.svc.1.0.composite".
			String fn = location + "." + sid+ "."+ver+".composite";
			File file = new File(protocolDir, fn);
			FileOutputStream fos = null;
			try {
				// createNewFile returns false when the file already exists, and FileOutputStream
				// then truncates it, so a rerun replaces the earlier backup.
				file.createNewFile();
				fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.flush();
			} catch (IOException e) {
				if (log.isErrorEnabled()) {
					log.error("保存文件失败:" + fn, e);
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// ignore.
					}
				}
			}
		}
	}

}
