/*
 * Copies the UTF-8 text stored under the "basexml" key of the history map, unchanged, to a file
 * below IDEResourcePackResource.ZIPDIR at the bean's resource path. Unlike the XML builders it
 * does not parse the content. It writes only when decoding succeeded and targetPath accepts the
 * path, and it always returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;
import com.dc.esb.monitor.view.importZipResource.ImportDataBean;
import com.dc.esb.monitor.view.util.FileTools;
import com.dc.esb.rest.resource.IDEResourcePackResource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class DBReSourcebuilder implements IBuilder<Object> {
    
	@Override
	public String build(Map<String, byte[]> history, Object bean) {
		ImportDataBean data = (ImportDataBean) bean;
		String content = null;
		try {
			byte[] bs = history.get("basexml");
			content = new String(bs, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// content stays null only when the UTF-8 charset lookup throws; in that case no file is
		// written.
		if (content != null) {
			String target = targetPath(data.getResourcePath());
			if (target != null) {
				FileTools.saveFile(content, target);
			}
		}
		return null;
	}

	/**
	 * Returns the joined path only when its canonical form lies strictly inside the canonical
	 * ZIPDIR, for example "x/y.sql" but not "../y.sql" or "."; otherwise, and on an IOException,
	 * it returns null.
	 */
	private static String targetPath(String resourcePath) {
		String path = IDEResourcePackResource.ZIPDIR + File.separator + resourcePath;
		try {
			File base = new File(IDEResourcePackResource.ZIPDIR + File.separator).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			if (!target.equals(base) && target.toPath().startsWith(base.toPath())) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
