package com.dc.esb.monitor.interfaces.metadata.model;

import java.io.Serializable;

/**
 *  元数据接口
 */
public interface IMetadata extends Serializable {

    /**
     * 设置元数据节点的限制规则集合
     *
     * @param limits 要设置的限制规则集合
     */
    public void setLimits(IMetadataLimits limits);

    /**
     * 获取元数据节点的限制规则集合
     * @return IMetadataLimits  元数据节点的限制规则集合
     */
    public IMetadataLimits getLimits();

    /**
     * 判断该节点是否存在限制规则集合
     *
     * @return boolean 是否存在限制规则集合
     */
    public boolean hasLimits();

    /**
     * 判断该节点是否有值
     *
     * @return boolean 是否有值
     */
    public boolean hasValue();

    /**
     * 设置该节点的值
     *
     * @param value 要设置的值
     */
    public void setMetadataValue(String value);

    /**
     * 获取该节点的值
     *
     * @return value 该节点的值
     */
    public String getMetadataValue();

}
