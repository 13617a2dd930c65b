package com.dc.esb.container.deployment.interfaces;

import java.util.Set;

/**
 * A deployable unit that groups service cells under a name and version and tracks their shared
 * status.
 */
public interface IContribution {
	/**
	 * 设置Contribution对象的名字，其同一个工程里的名字不能重复
	 * @param name
	 */
	public void setName(String name);

	/**
	 * 获取Contribution对象的名字
	 * @return
	 */
	public String getName();

	/**
	 * 设置Contribution对象的版本号
	 * @param version
	 */
	public void setVersion(String version);

	/**
	 * 获取Contribution对象的版本号
	 * @return
	 */
	public String getVersion();

	/**
	 * 获取Contribution对象的所有服务
	 * @return
	 */
	public Set<IServiceCell> getServices();

	/**
	 * 添加一个服务
	 * @param service
	 */
	public void addService(IServiceCell service);

	/**
	 * 移除一个服务
	 * @param serviceName
	 * @return
	 */
	public IServiceCell removeService(String serviceName);

	/**
	 * 获取一个服务
	 * @param serviceName
	 * @return
	 */
	public IServiceCell getService(String serviceName);

	/**
	 * 是否拥有一个服务名称
	 * @param serviceName
	 * @return
	 */
	public boolean hasService(String serviceName);

	/**
	 * 设置当前Contribution对象的状态
	 * @param status
	 */
	public void setStatus(Status status);

	/**
	 * 获取当前Contribution对象的状态
	 * @return
	 */
	public Status getStatus();

	/**
	 * 设置Contribution对象的类路径地址
	 * @param deployLocation
	 */
	public void setDeployLocation(String deployLocation);

    /**
     * Container and deploy types are free strings; no values are checked here.
     */
    public void setContainerType(String containerType);

    public void setDeployType(String deployType);

    public String getContainerType();

	/**
	 * 获取Contribution对象的类路径地址
	 * @return
	 */
	public String getDeployLocation();
    /**
     * Returns the deploy type given to setDeployType.
     */
    public String getDeployType();

	/**
	 * Intended to tell whether the contribution can be started without outside objects, in the
	 * same sense as IServiceCell.isSelfContained.
	 */
	public boolean isSelfContained();

	public void setDesc(String desc);

	public String getDesc();
}
