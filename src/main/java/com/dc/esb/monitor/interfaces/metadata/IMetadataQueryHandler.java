package com.dc.esb.monitor.interfaces.metadata;

/**
 *  查询服务元数据处理接口
 */
public interface IMetadataQueryHandler {

    /**
     * 查询全部服务元数据信息
     * @return IMetadataContainer
     */
    public IMetadataContainer queryServiceNames();

    /**
     * 查询指定服务的元数据信息
     * @param serviceName 添加元数据的服务信息
     * @return IMetadataContainer
     */
    public IMetadataContainer queryServiceNames(final String serviceName);
    
    /**
     * 根据指定服务的名称serviceName查询服务信息
     * @param serviceName 添加元数据的服务信息
     * @return IMetadataContainer
     */
    public IMetadataContainer queryService(final String serviceName);
    
}
