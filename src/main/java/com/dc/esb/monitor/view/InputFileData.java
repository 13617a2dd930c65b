package com.dc.esb.monitor.view;

import com.icesoft.faces.component.inputfile.FileInfo;

import java.io.File;

/**
 * The file last uploaded through an ICEfaces inputFile: its upload information (name, size,
 * content type) and where the server stored it.
 */
public class InputFileData {
	private FileInfo fileInfo;
	private File file;

	/**
	 * Either argument may be null. Nothing here checks that the stored file matches the upload
	 * information.
	 */
	public InputFileData(FileInfo fileInfo, File file) {
		this.fileInfo = fileInfo;
		this.file = file;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
