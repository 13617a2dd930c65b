package com.dc.esb.monitor.interfaces.metadata;

/**
 *  删除服务添加元数据处理接口
 */
public interface IMetadataDeleteHandler {

    /**
     * 删除指定服务服务的元数据
     * @param serviceName 添加元数据的服务信息
     * @return IMetadata
     */
    public IMetadata deleteService(String serviceName);

}
