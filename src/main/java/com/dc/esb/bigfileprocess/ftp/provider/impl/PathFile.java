package com.dc.esb.bigfileprocess.ftp.provider.impl;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Couples a remote directory with its FTP entry; fileName is set separately and not by the
 * constructor.
 */
public class PathFile {
	
	private String path;
	
	private FTPFile f;
	
	private String fileName;

	public PathFile(String path, FTPFile f) {
		super();
		this.path = path;
		this.f = f;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public FTPFile getF() {
		return f;
	}

	public void setF(FTPFile f) {
		this.f = f;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
	
	

}
