package com.dc.esb.monitor.interfaces.metadata.parse;

/**
 *  根据指定的元数据附属类型返回解析服务接口
 */
public interface IParseFactory {
    /**
     * 根据指定的范例类型返回对应的解析服务
     *
     * @param exampleType 指定的范例类型
     * @return IMetadataParse 指定类型的解析服务
     */
    public IMetadataParse getParseFactory(final String exampleType);
}
