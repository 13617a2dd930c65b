package com.dc.esb.monitor.interfaces.metadata;

/**
 *  结构元数据接口
 */
public interface IMetadataStruct extends IMetadataContainer {
    /**
     * 获得数据结构中数组的元数据项
     *
     * @return IMetadataArray 数据结构中数组的元数据项
     */
    public IMetadataArray getArray();

    /**
     *
     * 设置服务结构中数组的元数据项
     * @param array IMetadataArray 要设置的数组的元数据项
     */
    public void setArray(final IMetadataArray array);

    /**
     * 获得数据结构中基本元数据项
     *
     * @return IMetadataField[] 数据结构中基本元数据项
     */
    public IMetadataField[] getField();

    /**
     *
     * 设置数据结构中基本元数据项
     * @param field IMetadataField 要设置的基本元数据项
     */
    public void setField(final IMetadataField field);

}
