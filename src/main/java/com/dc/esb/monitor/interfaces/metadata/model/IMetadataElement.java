package com.dc.esb.monitor.interfaces.metadata.model;

/**
 *  附属信息树节点接口
 */
public interface IMetadataElement {
    /**
     *
     * 设置根据路径获取节点
     * @param type String 附属信息类型名称
     * @return IMetadataNode 指定类型的根节点
     */
    public IMetadataNode getPath(final String type);

    /**
     *
     * 设置根据路径获取节点所在位置
     * @param path String 附属信息路径名称
     * @param metadataNode IMetadataNode 指定附属信息的节点
     * @return IMetadataNode 指定的附属信息的节点
     */
    public IMetadataNode getPath(final String path, final IMetadataNode metadataNode);

    /**
     *
     * 设置根据类型获取根节点
     * @param type String 附属信息树类型
     * @return IMetadataNode 指定类型的根节点
     */
    public IMetadataNode createRootMetadataNode(final String type);

    /**
     *
     * 设置根据类型获取根节点
     * @return rootMetadataNode IMetadataNode 获取指定类型的根节点
     */
    public IMetadataNode getRootMetadataNode();

    /**
     *
     * 设置根节点
     * @param rootMetadataNode IMetadataNode 根节点
     */
    public void setRootMeatadataNode(final IMetadataNode rootMetadataNode);

    /**
     *
     * 在指定类型下添加元数据节点
     * @param type String 附属信息类型
     * @param pNode IMetadataNode 要添加的节点
     */
    public void addMetadataNode(final String type, final IMetadataNode pNode);

    /**
     *
     * 设置附属信息类名
     * @param elementName String 附属信息类名
     */
    public void setElementName(final String elementName);

    /**
     *
     * 获取附属信息类名
     * @return elementName String 附属信息类名
     */
    public String getElementName();

    /**
     *
     * 设置模式匹配的类型
     * @param type String 模式匹配的类型
     */
    public void setType(final String type);

    /**
     *
     * 获取模式匹配类型
     * @return type String 模式匹配类型
     */
    public String getType();

    /**
     *
     * 设置描述信息
     * @param desc  String 描述信息
     */
    public void setDesc(final String desc);

    /**
     *
     * 获取模式匹配描述信息
     * @return desc String 模式匹配描述信息
     */
    public String getDesc();

    /**
     *
     * 设置模式匹配的参数类型
     * @param dataType String 模式匹配的参数类型
     */
    public void setDataType(final String dataType);

    /**
     *
     * 获取模式匹配的参数类型
     * @return dataType String 模式匹配的参数类型
     */
    public String getDataType();

    /**
     *
     * 设置模式匹配的顺序模型
     * @param order boolean 模式匹配的顺序模型
     */
    public void setOrder(final boolean order);

    /**
     *
     * 判断模式匹配的顺序模型
     * @return order boolean 模式匹配的顺序模型
     */
    public boolean isOrder();

    /**
     *
     * 获取模式名称
     * @return name String 模式名称
     */
    public String getName();

    /**
     *
     * 设置模式名称
     * @param name String 模式名称
     */
    public void setName(final String name);

    /**
     *
     * 设置操作信息
     * @param operation String 操作信息
     */
    public void setOperation(final String operation);

    /**
     *
     * 获取操作信息
     * @return operation 获取操作信息
     */
    public String getOperation();

}
