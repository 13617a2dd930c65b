package com.dc.esb.container.core.sclite;

import java.io.InputStream;

/**
 * 可维护的服务容器
 * 
 */
public interface IMaintainableContainer extends IServiceContainerLite {
    /**
     * 从配置文件中刷新服务
     */
    void refreshConfig(InputStream serviceConfig) throws ServiceMaintainException;

    /**
     * 根据服务名称终止服务
     */
    void stopService(String serviceName) throws ServiceMaintainException;

    /**
     * 根据服务名称启动服务
     */
    void startService(String serviceName) throws ServiceMaintainException;

    /**
     * 根据服务名称重新装载服务
     */
    void reloadService(String serviceName) throws ServiceMaintainException;

    /**
     * 根据一组服务名称重新装载服务
     */
    void reloadServices(String[] serviceNames) throws ServiceMaintainException;

    /**
     * 重新装载所有服务
     */
    void reloadAllServices() throws ServiceMaintainException;

    /**
     * 根据服务名称删除服务
     */
    void removeService(String serviceName) throws ServiceMaintainException;

    /**
     * 根据一组服务名称删除服务
     */
    void removeServices(String[] serviceNames) throws ServiceMaintainException;

    /**
     * 根据服务名称终止一组服务
     */
    void stopServices(String[] serviceNames) throws ServiceMaintainException;

    /**
     * 根据服务名称启动一组服务
     */
    void startServices(String[] serviceNames) throws ServiceMaintainException;

    /**
     * 终止所有服务
     */
    void stopAllServices() throws ServiceMaintainException;

    /**
     * 启动所有服务
     */
    void startAllServices() throws ServiceMaintainException;

    /**
     * 注册服务
     *
     * @param serviceName  服务名
     * @param serviceClass 服务类
     * @param configPath   配置文件路径
     */
    void registerService(String serviceName, String serviceClass, String configPath) throws ServiceMaintainException;
}
