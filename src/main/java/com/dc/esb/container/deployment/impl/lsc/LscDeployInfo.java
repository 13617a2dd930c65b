/*
 * Plain holder for deployment descriptor values: container type, deploy type and contribution
 * name, all defaulting to the empty string, and version, defaulting to "0". The setters do no
 * checking, and any of them accepts null.
 */
package com.dc.esb.container.deployment.impl.lsc;

public class LscDeployInfo {

	private String containerType = "";

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	private String deployType = "";

	public String getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	private String version = "0";

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	private String contributionName = "";

	public String getContributionName() {
		return contributionName;
	}

	public void setContributionName(String contributionName) {
		this.contributionName = contributionName;
	}
}
