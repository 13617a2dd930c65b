package com.dc.esb.monitor.interfaces.metadata;

/**
 *  修改服务的元数据处理接口
 */
public interface IMetadataUpdateHandler {

    /**
     * 修改指定服务的元数据
     * @param IMetadataContainer 服务的元数据接口
     * @return IMetadata
     */
    public IMetadata updateService(IMetadataContainer IMetadataContainer);
}
