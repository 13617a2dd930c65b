package com.dc.esb.monitor.view.serviceMng;

import com.dc.esb.monitor.view.DataObject;

import java.util.List;

/**
 * A deployed service unit (contribution jar): its name and location come from DataObject; two
 * units are the same when their names are, which is how a failed undeploy finds its row again.
 */
public class Jar extends DataObject {
	private String contributionType;
	private String version;
	private String author;
	private String deployDate;
	private String filePath;
	/**
	 * No constructor fills this list, so it stays null until set.
	 */
	private List<String> subServices;

	public Jar(String name) {
		this.name = name;
	}

	public Jar(String name, String location, String contributionType, String version) {
		this.name = name;
		this.location = location;
		this.contributionType = contributionType;
		this.version = version;
	}

	public String getContributionType() {
		return contributionType;
	}

	public void setContributionType(String contributionType) {
		this.contributionType = contributionType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDeployDate() {
		return deployDate;
	}

	public void setDeployDate(String deployDate) {
		this.deployDate = deployDate;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public List<String> getSubServices() {
		return subServices;
	}

	public void setSubServices(List<String> subServices) {
		this.subServices = subServices;
	}

	@Override
	public boolean equals(Object o) {
		// Only the name counts: units of one name are equal whatever their location, version or
		// path. A unit without a name equals nothing, not even itself.
		return o instanceof Jar && name != null && name.equals(((Jar) o).name);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals, so a null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}
}
