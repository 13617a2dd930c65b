/*
 * Groups a zip archive File with a directory string, a list of LogFileBean slices and a type
 * string. It has only a constructor and getters and setters, with no checks, so any field may be
 * null. The list reference is stored as passed.
 */
package com.dc.esb.log.handler;

import java.io.File;
import java.util.List;

public class ZipFileBean {
	private File zipFile;
	private String dir;
	private List<LogFileBean> logList;
	private String type;
	
	public ZipFileBean(File zipFile, String dir, List<LogFileBean> logList,
			String type) {
		super();
		this.zipFile = zipFile;
		this.dir = dir;
		this.logList = logList;
		this.type = type;
	}
	
	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}
	public File getZipFile() {
		return zipFile;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getDir() {
		return dir;
	}
	public void setLogList(List<LogFileBean> logList) {
		this.logList = logList;
	}
	public List<LogFileBean> getLogList() {
		return logList;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
}
