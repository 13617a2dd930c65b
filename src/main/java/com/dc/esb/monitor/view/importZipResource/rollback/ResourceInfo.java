package com.dc.esb.monitor.view.importZipResource.rollback;

import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

import java.io.Serializable;

/**
 * Rollback record of one resource of an import batch: which resource (type and name), what the
 * import did with it (action) and how that went (result, message).
 */
public class ResourceInfo implements Serializable {
	/**
	 * Kept at 1 so serialized records still read back as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public static final String TYPE_PROTOCOL = "protocol";
	public static final String TYPE_ADAPTER = "adapter";
	/**
	 * Action words of a rollback record. They are not the command words ("add", "del") of
	 * ImportDataBean.
	 */
	public static final String ACTION_ADD = "addnew";
	public static final String ACTION_UPD = "modify";
	public static final String RESULT_SUCCESS = "success";
	public static final String RESULT_FAILED = "failed";

	private String type;
	private String name;
	private String action;
	private String result;
	private String message;
	private String projectid;

	public ResourceInfo() {
	}

	/**
	 * Takes only type, name and projectid from the bean. Action, result and message stay null
	 * until they are set.
	 */
	public ResourceInfo(ImportDataBean bean) {
		this.type = bean.getResourceType();
		this.name = bean.getResourceName();
		this.projectid = bean.getProjectid();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
}
