package com.dc.esb.monitor.interfaces.metadata;

/**
 *  增加服务添加元数据处理接口
 */
public interface IMetadataAddHandler {

    /**
     * 增加服务添加元数据处理接口
     * @param IMetadataContainer 服务元数据
     * @return IMetadata
     */
    public IMetadata addSerivce(IMetadataContainer IMetadataContainer);

}
