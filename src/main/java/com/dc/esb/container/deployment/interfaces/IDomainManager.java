/*
 * Lifecycle and lookup operations for the contributions of one project. It covers deploying from a
 * location, undeploying, starting, stopping, and reading or setting status by contribution name,
 * plus starting or stopping the manager and all contributions at once. State-changing calls and
 * the status lookup report failures as ManagementException, while getContribution and
 * getContributionNames declare none.
 */
package com.dc.esb.container.deployment.interfaces;

import com.dc.esb.container.ManagementException;
import com.dc.esb.container.service.ServiceType;

import java.util.Set;

public interface IDomainManager {

	public void setProject(String projectName);

	public void start() throws ManagementException;

	public void stop() throws ManagementException;

	public void deploy(String location, ServiceType containerType) throws ManagementException;

	public void undeploy(String cbname) throws ManagementException;

	public void startContribution(String cbname) throws ManagementException;

	public void stopContribution(String cbname) throws ManagementException;

	public IContribution getContribution(String cbname);

	public Status getContributionStatus(String cbname) throws ManagementException;

	public void setContributionStatus(String cbname, Status status) throws ManagementException;

	public Set<String> getContributionNames();

	public void startAllContributions() throws ManagementException;

	public void stopAllContributions() throws ManagementException;
}
