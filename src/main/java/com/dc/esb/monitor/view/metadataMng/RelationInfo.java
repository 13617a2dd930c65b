package com.dc.esb.monitor.view.metadataMng;

import com.dc.esb.monitor.view.DataObject;

import java.io.File;

/**
 * A file chosen for a metadata import: its type (xsd, xml, wsdl ...), shown name, element type
 * (in/out) and the uploaded file itself.
 */
public class RelationInfo extends DataObject {
	private String fileType;
	private String fileName;
	/**
	 * "in" or "out": the side that the element belongs to.
	 */
	private String elementType;
	/**
	 * The uploaded file as a File handle; its content is not held in this object.
	 */
	private File file;

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
