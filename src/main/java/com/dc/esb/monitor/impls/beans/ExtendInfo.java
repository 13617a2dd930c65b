/*
 * Holds edit metadata: a user, creation and last-modified dates and a version string, in
 * package-level fields whose setters and getters store and return the given references.
 */
package com.dc.esb.monitor.impls.beans;

import java.util.Date;

public class ExtendInfo {

	String user;
	Date lastModify;
	Date createTime;
	String version;
	public void setCreateTime(Date createdTime) {
		this.createTime = createdTime;
		
	}

	public void setLastModify(Date lastModified) {
		this.lastModify=lastModified;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getLastModify() {
		return lastModify;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
