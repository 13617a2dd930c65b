package com.dc.esb.monitor.interfaces.metadata;

/**
 * Array metadata container: holds either a child struct or a list of basic fields, along with its
 * condition, name and component type.
 */
public interface IMetadataArray extends IMetadataContainer {
    /**
     * 返回数组基本信息
     *
     * @return String
     */
    public String getCondition();

    /**
     * 返回数组名称
     *
     * @return String
     */
    public String getCName();

    /**
     * 返回数组类型
     *
     * @return String
     */
    public String getComptype();

    /**
     * 返回数组字结构
     *
     * @return IMetadataStruct
     */
    public IMetadataStruct getStruct();

    /**
     * 设置数组子结构
     *
     * @param struct 要设置数组的子结构
     */
    public void setStruct(final IMetadataStruct struct);

    /**
     * 返回基本数据项
     *
     * @return IMetadataField[]
     */
    public IMetadataField[] getField();

    /**
     * 添加基本数据项信息
     *
     * @param metadata 添加的数据项信息
     */
    public void setField(final IMetadata metadata);

}
