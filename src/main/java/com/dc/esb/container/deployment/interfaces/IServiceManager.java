/*
 * Operations over a project's registry of service cells. It starts, stops and queries services by
 * name, registers and removes them, and looks them up by name alone or by name and version. It
 * also groups services under group names and answers membership queries. Every method except
 * setProject declares ManagementException.
 */
package com.dc.esb.container.deployment.interfaces;

import com.dc.esb.container.ManagementException;

public interface IServiceManager {

	public void setProject(String projectName);
	
	/**
	 * 启动指定服务
	 * @throws ManagementException
	 */
	public void startService(String serviceName) throws ManagementException;

	/**
	 * 停止指定服务
	 * @throws ManagementException
	 */
	public void stopService(String serviceName) throws ManagementException;

	public boolean isServiceStarted(String serviceName) throws ManagementException;

	public IServiceCell[] getAllServices() throws ManagementException;

	public boolean hasService(String serviceName) throws ManagementException;
	
	/**
	 * Takes a whole IServiceCell, so the name and properties a caller sets on the cell beforehand
	 * are what get registered.
	 */
	public void registerService(IServiceCell serviceCell) throws ManagementException;

	public void removeService(String serviceName) throws ManagementException;
	
	public void removeService(String serviceName, String version)
	throws ManagementException;

	public IServiceCell getService(String serviceName) throws ManagementException;
	
	public IServiceCell getService(String serviceName, String version)
			throws ManagementException;

	public void addServiceToGroup(String serviceName, String groupName)
			throws ManagementException;

	public void deleteServiceFromGroup(String serviceName, String groupName)
			throws ManagementException;

	public void deleteGroup(String groupName) throws ManagementException;

	/**
	 * Returns an array of cells, while getAllGroups returns group names as strings.
	 */
	public IServiceCell[] getServiceInGroup(String groupName)
			throws ManagementException;

	public boolean hasServiceInGroup(String serviceName, String groupName)
			throws ManagementException;

	public String[] getAllGroups() throws ManagementException;
	
	public boolean hasGroup(String groupName) throws ManagementException;
	
	/**
	 * Returns one group name as a String for the given service, not an array.
	 */
	public String getOwnedGroup(String serviceName) throws ManagementException;
}
