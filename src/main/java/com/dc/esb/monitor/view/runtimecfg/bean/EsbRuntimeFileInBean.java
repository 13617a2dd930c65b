package com.dc.esb.monitor.view.runtimecfg.bean;

/**
 * A runtime file handed in to be saved under a service: its name, extension, side code (in, out or
 * all), the raw bytes, and the project and node it belongs to.
 */
public class EsbRuntimeFileInBean {
	private String filename;
	private String fileext;
	/**
	 * A file is listed for its own side, and for every side when it is kept for all.
	 */
	private String inoutside;
	/**
	 * For metadata files these bytes are also decoded as text and stored in pieces.
	 */
	private byte[] fileblob;
	private String projectid;
	/**
	 * With a node id set, saving one file replaces only that node's file of the same name.
	 */
	private String nodeid;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileext() {
		return fileext;
	}

	public void setFileext(String fileext) {
		this.fileext = fileext;
	}

	public String getInoutside() {
		return inoutside;
	}

	public void setInoutside(String inoutside) {
		this.inoutside = inoutside;
	}

	public byte[] getFileblob() {
		return fileblob;
	}

	public void setFileblob(byte[] fileblob) {
		this.fileblob = fileblob;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}
}
