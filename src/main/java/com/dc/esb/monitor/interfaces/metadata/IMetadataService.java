package com.dc.esb.monitor.interfaces.metadata;

/**
 * 服务元数据的接口
 */
public interface IMetadataService extends IMetadataContainer {
    /**
     * 获得服务的描述信息
     *
     * @return String 服务的描述信息
     */
    public String getServerDesc();

    /**
     * 获得服务代码
     *
     * @return String 服务代码
     */
    public String getServiceCode();

    /**
     * 返回服务存储的ID
     * @return String 服务存储的ID
     */
    public String getServiceID();

    /**
     * 获得报文代码
     *
     * @return String 报文代码
     */
    public String getMessageCode();

    /**
     * 返回消息的类型
     * @return String 消息的类型
     */
    public String getMessageType();

    /**
     *
     * 获取服务的输入元数据容器
     * @return inMetadata IMetadataContainer 服务的输入元数据容器
     */
    public IMetadataContainer getInMetadata();

    /**
     *
     * 设置服务的输入元数据容器
     * @param inMetadata IMetadataContainer 设置服务的输入元数据容器
     */
    public void setInMetadata(final IMetadataContainer inMetadata);

    /**
     *
     * 获取服务的输出元数据容器
     * @return outMetadata IMetadataContainer 服务的输出元数据容器
     */
    public IMetadataContainer getOutMetadata();

    /**
     *
     * 设置服务的输出元数据容器
     * @param outMetadata IMetadataContainer 设置服务的输出元数据容器
     */
    public void setOutMetadata(final IMetadataContainer outMetadata);

}
