package com.dc.esb.filetransfer.config;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;

/**
 * One file to upload: the server binding, the file name and either the local file's path (when
 * saveToFile) or its content.
 */
public class UpLoadObject {
	private FTPBinding config;
	/**
	 * Chooses which of filePath and fileContent is used; the other may stay null.
	 */
	private boolean saveToFile;
	private String fileName;
	private String filePath;
	/**
	 * The array is kept as given, not copied, so later changes to it change the upload.
	 */
	private byte[] fileContent;

	public FTPBinding getConfig() {
		return config;
	}
	public void setConfig(FTPBinding config) {
		this.config = config;
	}
	public boolean isSaveToFile() {
		return saveToFile;
	}
	public void setSaveToFile(boolean saveToFile) {
		this.saveToFile = saveToFile;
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
}
