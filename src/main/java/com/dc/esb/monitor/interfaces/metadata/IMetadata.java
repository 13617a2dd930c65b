package com.dc.esb.monitor.interfaces.metadata;

import java.io.Serializable;

/**
 * 元数据项的接口
 */
public interface IMetadata extends Serializable {
    /**
     *
     * 获取元数据项名称
     * @return name String 元数据项名称
     */
    public String getName();

    /**
     *
     * 获取根据name获取元数据项值
     * @param name String 元数据项名称
     * @return value String 元数据项值
     */
    public String getProperty(final String name);

    /**
     *
     * 设置元数据项名称和值
     * @param name  String 要设置的元数据项名称
     * @param value String 要设置的元数据项值
     */
    public void setProperty(final String name, final String value);

    /**
     *
     * 获取元数据项值列表
     * @return String[] 元数据项值列表
     */
    public String[] getPropertyNames();

    /**
     *
     * 获取元数据项关联数据表的列字段
     * @return data_lable String 数据表的列字段
     */
    public String getDataLable();

    /**
     *
     * 设置元数据项关联数据表的列字段
     * @param dataLable String 数据表的列字段
     */
    public void setDataLable(final String dataLable);

}
