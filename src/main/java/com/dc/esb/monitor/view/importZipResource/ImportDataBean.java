package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.monitor.DataBean;

import java.util.Map;

/**
 * One resource of an uploaded project package: where it lies in the package, its type
 * ("protocol.server", "channel", "mdt" ...), the command to run on it ("add", "del" ...), the
 * files it carries (the "in" map, "basexml" and friends) and the result of its deployment.
 */
public class ImportDataBean extends DataBean {
	private String resourceName;
	private String resourceType;
	private String resourcePath;
	private String resourceCmd;
	/**
	 * The map is stored as handed in, not copied, so later changes made to it show through getIn.
	 */
	private Map<String, byte[]> in;
	/**
	 * Null until setDoneResult is called; it holds the outcome of this resource's deployment.
	 */
	private String doneResult;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getResourceCmd() {
		return resourceCmd;
	}

	public void setResourceCmd(String resourceCmd) {
		this.resourceCmd = resourceCmd;
	}

	public Map<String, byte[]> getIn() {
		return in;
	}

	public void setIn(Map<String, byte[]> in) {
		this.in = in;
	}

	public String getDoneResult() {
		return doneResult;
	}

	public void setDoneResult(String doneResult) {
		this.doneResult = doneResult;
	}
}
