package com.dc.esb.monitor.interfaces.metadata.manager;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;

/**
 * 定义全局修改对象操作的接口
 */
public interface IMetadataModifyManager {
    /**
     * 获取新增修改的元数据节点信息
     *
     * @param elementName 要获取新增对象信息的类型，如模式匹配
     * @return IModifyObject 新增对象信息
     */
    public IModifyObject getModifyNode(String elementName);

    /**
     * 获取新属性的修改信息
     *
     * @param elementName 要获取新属性对象信息的类型，如模式匹配
     * @return IModifyObject 新增对象信息
     */
    public IModifyObject getModifyNodeAttri(String elementName);

    /**
     * 在指定类型下的父节点上新增指定的元数据节点信息
     *
     * @param type 指定新增类型，如模式匹配
     * @param PNode 新增的父节点信息
     * @param metadataNode 新增的指定的元数据节点信息
     */
    public void addMetadataNode(String type, IMetadataNode PNode, IMetadataNode metadataNode);

    /**
     * 移除指定类型下的父节点上指定的元数据节点信息
     *
     * @param type 指定移除类型，如模式匹配
     * @param PNode 需要移出指定节点信息的父节点
     * @param metadataNode 需要移出指定节点信息
     */
    public void removeMetadataNode(String type, IMetadataNode PNode, IMetadataNode metadataNode);

    /**
     * 在指定类型下的指定的元数据节点上新增属性信息
     *
     * @param type 指定新增属性节点的类型，如模式匹配
     * @param metadataNode 新增属性细信息的节点
     * @param attriName 新增属性的名称
     * @param attriValue 新增属性的值
     */
    public void addMetadataNodeAttri(String type, IMetadataNode metadataNode, String attriName, String attriValue);

    /**
     * 移除在指定类型下的指定的元数据节点上指定的属性信息
     *
     * @param type 移除指定节点属性信息的类型，如模式匹配
     * @param metadataNode 在指定元索据节点下移除指定的属性
     * @param attriName 需要移除属性的名称
     */
    public void removeMetadataNodeAttri(String type, IMetadataNode metadataNode, String attriName);

    /**
     * 在指定类型的元数据节点下指定的属性信息进行更新
     *
     * @param type 更新属性节点信息的类型，如模式匹配
     * @param metadataNode  需更新信息所在的节点
     * @param attriName 需要更新的属性名称
     * @param newAttriName 新的属性名称对属性名称进行更新
     */
    public void updateMetadataNodeAttri(String type, IMetadataNode metadataNode, String attriName, String newAttriName);

    /**
     * 清空该类型下所有修改对象信息
     *
     * @param type 需要清空的指定类型，如模式匹配
     */
    public void clear(String type);
}
