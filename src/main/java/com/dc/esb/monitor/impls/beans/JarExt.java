package com.dc.esb.monitor.impls.beans;


/**
 * An uploaded jar's bytes together with its name, version, path, contribution type and project id.
 */
public class JarExt {

	private byte[] content;
	private String name;
	private String version;
	private String filePath;
	private String contributionType;
	private String projectid;

	/**
	 * Hands back the array itself rather than a copy, so changes made by either side show in the
	 * other.
	 */
	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getContributionType() {
		return contributionType;
	}

	public void setContributionType(String contributionType) {
		this.contributionType = contributionType;
	}

	public String getProjectid() {
		return projectid;
	}

	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
}
