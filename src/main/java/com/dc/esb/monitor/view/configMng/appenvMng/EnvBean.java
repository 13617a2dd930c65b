package com.dc.esb.monitor.view.configMng.appenvMng;

import com.dc.esb.monitor.view.DataObject;

/**
 * One environment entry of a project (row of the env table): key, value and comment, written into
 * the containers' mxsd_process.properties.
 */
public class EnvBean extends DataObject {
	/**
	 * Key, value and comment of the entry. Nothing here checks that the key is non-empty or unique
	 * within the project.
	 */
	private String pkey;
	private String pvalue;
	private String descs;

	public String getPkey() {
		return pkey;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	public String getPvalue() {
		return pvalue;
	}

	public void setPvalue(String pvalue) {
		this.pvalue = pvalue;
	}

	public String getDescs() {
		return descs;
	}

	public void setDescs(String descs) {
		this.descs = descs;
	}
}
