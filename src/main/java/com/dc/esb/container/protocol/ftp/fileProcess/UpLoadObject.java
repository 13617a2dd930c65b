package com.dc.esb.container.protocol.ftp.fileProcess;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;

/**
 * A file to put on an FTP server: the content or the local file, and where it goes.
 */
public class UpLoadObject {

	/**
	 * This is a plain holder. Nothing here checks that fileContent or filePath is given, that they
	 * agree, or that config is set, so every field may be null or false when read.
	 */
	private FTPBinding config;
	private String fileName;
	private String filePath;
	private byte[] fileContent;
	private boolean saveToFile;

	public FTPBinding getConfig() {
		return config;
	}

	public void setConfig(FTPBinding config) {
		this.config = config;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public boolean isSaveToFile() {
		return saveToFile;
	}

	public void setSaveToFile(boolean saveToFile) {
		this.saveToFile = saveToFile;
	}


}
