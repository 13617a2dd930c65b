package com.dc.esb.monitor.interfaces.metadata;

/**
 * 元数据关联添加的接口
 */
public interface IMetadataChild extends IMetadata {
    /**
     * 返回父元素信息
     *
     * @return IMetadataContainer
     */
    public IMetadataContainer getParent();

    /**
     * 添加的父元素信息
     *
     * @param parent 添加的父元素信息
     */
    public void setParent(final IMetadataContainer parent);

}
