package com.dc.esb.monitor.interfaces.metadata.model;

import java.io.Serializable;
import java.util.List;

/**
 *  元数据限制规则接口
 */
public interface IMetadataLimits extends Serializable {
    /**
     * 获取元数据限制规则集合中限制规则的键列表
     *
     * @return List 元数据限制规则集合中限制规则的键列表
     */
    public List getLimitsKey();

    /**
     * 向元数据限制规则集合中添加新的限制规则
     *
     * @param liminteKey   要新加的限制规则名称
     * @param liminteValue 要新加的限制规则值
     */
    public void addLimit(final String liminteKey, final String liminteValue);

    /**
     * 移除元数据限制规则集合中指定的限制规则
     *
     * @param liminteKey 要移除的限制规则名称
     */
    public void removeLimite(final String liminteKey);

    /**
     * 更新元数据限制规则集合中指定的限制规则
     *
     * @param liminteKey   要更新的限制规则名称
     * @param liminteValue 要更新的限制规则值
     */
    public void updateLimite(final String liminteKey, final String liminteValue);

    /**
     * 获取元数据限制规则集合中指定的限制规则值
     *
     * @param liminteKey 指定的限制规则名称
     */
    public String getLimiteValue(final String liminteKey);
}
