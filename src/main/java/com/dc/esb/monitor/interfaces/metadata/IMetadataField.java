package com.dc.esb.monitor.interfaces.metadata;

/**
 *  基本元数据项接口
 */
public interface IMetadataField extends IMetadataChild {
    /**
     *
     * 获取元数据项类型
     * @return type String 元数据项类型
     */
    public String getType();

    /**
     *
     * 获取元数据项长度
     * @return length int 元数据项长度
     */
    public int getLength();

    /**
     *
     * 获取元数据项精度
     * @return scale int 元数据项精度
     */
    public int getScale();

    /**
     *
     * 获取元数据项显示名
     * @return displayName String 元数据项显示名
     */
    public String getDisplayName();

    /**
     *
     * 返回元数据项是否为必选项
     * @return required boolean 元数据项是否为必选项
     */
    public boolean isRequired();

}
