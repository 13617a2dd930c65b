package com.dc.esb.monitor.interfaces.metadata;

import java.util.List;

/**
 *  元数据容器的接口
 */
public interface IMetadataContainer extends IMetadataChild {
    /**
     * 返回元数据项组成集合
     *
     * @return List 元数据项集合
     */
    public List getChild();

    /**
     * 为元数据容器添加元数据的元数据项
     *
     * @param child 添加元数据项的元数据
     */
    public void addChild(final IMetadata child);

    /**
     * 返回元数据项组成集合的长度
     *
     * @return int 元数据项组成集合的长度
     */
    public int getChildSize();
}
