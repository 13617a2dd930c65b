/*
 * Describes one version package with its name, releaseDate, displayDate and the inherited
 * projectid, and prints itself in the marked name form that the rollback comparators sort on.
 */
package com.dc.esb.monitor.view.importZipResource;

import com.dc.esb.monitor.view.monitor.DataBean;

public class RollbackBean extends DataBean {
	public String versionPackageName;
	public String releaseDate;
	public String displayDate;

	public String getVersionPackageName() {
		return versionPackageName;
	}

	public void setVersionPackageName(String versionPackageName) {
		this.versionPackageName = versionPackageName;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public RollbackBean() {

	}

	public RollbackBean(String versionPackageName, String releaseDate, String displayDate) {
		this.versionPackageName = versionPackageName;
		this.releaseDate = releaseDate;
		this.displayDate = displayDate;
	}
	/**
	 * Only this constructor sets projectid; the other constructors don't touch it.
	 */
	public RollbackBean(String versionPackageName, String releaseDate, String displayDate, String projectid) {
		this.versionPackageName = versionPackageName;
		this.releaseDate = releaseDate;
		this.displayDate = displayDate;
		this.projectid = projectid;
	}
	
	/**
	 * Example: releaseDate 100, projectid p1 and name a.zip give 100mark_i[p1]a.zip, which
	 * CompareUtil orders by 100.
	 */
	@Override
	public String toString() {
		return releaseDate+"mark_i"+"["+projectid+"]"+versionPackageName;
	}
}
