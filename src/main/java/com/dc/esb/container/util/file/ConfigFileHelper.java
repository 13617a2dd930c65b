/*
 * Decides whether a configuration file must be reloaded, caching the path found for each file name
 * and the modification time the caller last recorded. needReload resolves the path from the cache
 * or by a depth-first search under a root directory and throws ConfigFileException when nothing is
 * found. In product mode it compares the file's timestamp with the recorded one; outside product
 * mode it returns true whenever the file is found. Callers record the loaded time with
 * setFileModifyTime, otherwise every check asks for a reload.
 */
package com.dc.esb.container.util.file;

import com.dc.esb.container.exception.ConfigFileException;
import com.dc.esb.container.launcher.ContainerLauncherMode;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class ConfigFileHelper {
	private static ConfigFileHelper instance = null;

	private static MyLog log = MyLogHelper.getFactory().getLog(ConfigFileHelper.class);

	// 文件名和文件全路径的映射
	private HashMap<String, String> file2Path = new HashMap<String, String>();

	// 文件名和文件最后更新时间的映射
	private HashMap<String, Long> file2ModifyTime = new HashMap<String, Long>();

	private ConfigFileHelper() {

	}

	public static ConfigFileHelper getInstance() {
		if (instance == null) {
			synchronized (ConfigFileHelper.class) {
				if (instance == null) {
					instance = new ConfigFileHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the first file in depth-first order whose name equals fileName ignoring case, or
	 * null; sibling order is whatever listFiles gives.
	 */
	private File lookupFile(File file, String fileName) {
		File destFile = null;
		if (!file.exists()) {
			return null;
		}
		if (file.isDirectory()) {
			// recursive algorithm
			File[] children = file.listFiles();
			for (File child : children) {
				destFile = lookupFile(child, fileName);
				if (destFile != null) {
					break;
				}
			}
		} else if (file.isFile()) {
			String name = file.getName();
			if (name.equalsIgnoreCase(fileName)) {
				destFile = file;
			}
		}
		return destFile;
	}

	
	/*
	 * 根据文件名获取文件路径
	 */
	public String getFilePath(String fileName) {
		return file2Path.get(fileName);
	}

	
	/*
	 * 设置文件最新修改时间
	 */
	public void setFileModifyTime(String fileName, long lastModifyTime) {
		file2ModifyTime.put(fileName, lastModifyTime);
	}


	public boolean needReload(String fileName, File rootFile) throws ConfigFileException {
		boolean isProductionMode = ContainerLauncherMode.getInstance().isProductMode();
		// 找不到文件时，根据文件名遍历所有目录，找到第一个该名称文件的位置
		File file = null;
		String path = file2Path.get(fileName);
		boolean needFindFile = false;
		if (path == null) {
			needFindFile = true;
		} else {
			file = new File(path);
			// A cached path whose file has been removed triggers a fresh search.
			if (file == null || !file.exists()) {
				needFindFile = true;
			}
		}
		if (needFindFile) {
			path = null;
			file = lookupFile(rootFile, fileName);
			if (file != null) {
				path = file.getPath();
				file2Path.put(fileName, path);
			}
		}
		if (path == null) {
			String errorMsg = "文件:" + fileName + "没找到. 文件路径:" + rootFile.getPath();
			log.warn(errorMsg);
			throw new ConfigFileException(new FileNotFoundException(fileName));
		}

		/*
		 * 文件已找到，如果运行在产品模式下，就看看文件是否需要重新加载
		 */
		Long lastModifyTime = file2ModifyTime.get(fileName);
		if (isProductionMode) {

			// With a recorded time of 1000, a file time of 1000 means no reload and 1200 means
			// reload; a missing recorded time means reload.
			if (lastModifyTime != null && lastModifyTime >= file.lastModified()) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}
}
