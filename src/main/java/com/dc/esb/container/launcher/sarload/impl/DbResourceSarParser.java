/*
 * Copies a project's database resources into <installRoot>/projects/<projectID>/dbresource. parse
 * gets the map from the reader, copyDBresourceFiles ensures the directory exists, and copyFiles
 * copies each entry under its key name.
 */
package com.dc.esb.container.launcher.sarload.impl;

import com.dc.esb.container.launcher.sarload.ISarParser;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.FileUtil;
import com.dc.esb.project.ProjectReader;
import com.dc.esb.project.ReadResourceException;
import com.dc.esb.project.bean.Resources;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class DbResourceSarParser implements ISarParser {

    private String rootPath = ESBConfig.getConfig().getInstallRoot() + File.separatorChar + "projects";
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            DbResourceSarParser.class);

    @Override
    public void parse(Resources resource, ProjectReader reader) {
		try {
			// A ReadResourceException from the reader is printed and nothing is copied.
			String projectID = reader.getProjectID();
			Map<String, File> dbresource = reader.getDbresource();
			copyDBresourceFiles(projectID,dbresource);
		} catch (ReadResourceException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Creates the dbresource directory even when the map is null or empty.
	 */
	private void copyDBresourceFiles(String projectID,
			Map<String, File> dbResources) {
		String dbFilePath = rootPath + File.separatorChar + projectID+File.separatorChar+"dbresource";
		File dbFile = new File(dbFilePath);
		if(!dbFile.exists()){
			dbFile.mkdirs();
		}
		copyFiles(dbFile,dbResources);
	}
	
	
    
    /**
     * Canonical-path prefix test with a separator appended to the base, so /p/dbresource2/x is not
     * counted inside /p/dbresource. An IOException counts as outside.
     */
    private static boolean isInsideDir(File destDir, File target) {
        try {
            String base = destDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keys that resolve outside destDir are logged and skipped. Plain files go through copyFile
     * and anything else through copyDirectory.
     */
    private void copyFiles(File destDir, Map<String, File> commenJars) {
        if (commenJars != null) {
            Iterator it = commenJars.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, File> entry = (Entry) it.next();
                String fileName = entry.getKey();
                File sourceFile = entry.getValue();
                if (!isInsideDir(destDir, new File(destDir, fileName))) {
                    log.warn("skip resource outside target directory: " + fileName);
                    continue;
                }
                if (sourceFile.isFile()) {
                	FileUtil.copyFile(sourceFile, new File(destDir, fileName));
                } else {
                	FileUtil.copyDirectory(sourceFile, new File(destDir, fileName));
                }
            }
        }

    }
}
