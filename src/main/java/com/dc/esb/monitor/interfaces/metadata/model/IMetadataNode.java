package com.dc.esb.monitor.interfaces.metadata.model;

import java.util.List;

/**
 *  元数据接口的子接口
 */
public interface IMetadataNode extends IMetadata {
    /**
     *
     * 返回元数据子节点
     * @return nodeName String 元数据子节点
     */
    public String getNodeName();

    /**
     *
     * 设置元数据子节点
     * @param nodeName String 元数据子节点
     */
    public void setNodeName(final String nodeName);

    /**
     *
     * 获取元数据树子节点集合
     * @return List 元数据树子节点集合
     */
    public List getChildNodeList();

    /**
     * 返回元数据子节点集合中指定的位置的节点
     * @param index  元数据子节点集合中指定的位置
     * @return IMetadataNode元数据子节点集合中指定的位置的节点
     */
    public IMetadataNode getChild(final int index);

    /**
     *
     * 设置当前元数据子节点的路径
     * @param currentNodePath String 当前元数据子节点的路径
     */
    public void setCurrentNodePath(final String currentNodePath);

    /**
     *
     * 返回当前元数据子节点的路径
     * @return currentNodePath String 当前元数据子节点的路径
     */
    public String getCurrentNodePath();

    /**
     *
     * 返回指定元数据子节点在子节点集合的位置索引
     * @param node IMetadataNode 指定的元数据子节点
     * @return int 指定元数据子节点在子节点集合的位置索引
     */
    public int getChildNodeIndex(final IMetadataNode node);

    /**
     *
     * 返回元数据子节点集合的大小
     * @return int 元数据子节点集合的大小
     */
    public int getChildLength();

    /**
     *
     * 返回是指定节点的父节点
     * @return parentNode IMetadataNode 返回是指定节点的父节点
     */
    public IMetadataNode getParentNode();

    /**
     *
     * 设置指定节点的父节点
     * @param parentNode IMetadataNode 要设置的节点的父节点
     */
    public void setParentNode(final IMetadataNode parentNode);

    /**
     *
     * 添加元数据节点到子节点集合中
     * @param node IMetadataNode 要添加元数据节点到子节点集合中
     */
    public void addMetadataNode(final IMetadataNode node);

    /**
     *
     * 从子节点集合中移除元数据节点
     * @param node IMetadataNode 要从子节点集合中移除的节点
     */
    public void removeMetadataNode(final IMetadataNode node);

    /**
     *
     * 判断元数据节点是否有节点
     * @return isNull boolean 判断元数据节点是否有节点
     */
    public boolean hasChildNodes();

    /**
     *
     * 判断元数据节点是否是原子节点
     * @return isAtom boolean 判断元数据节点是否是原子节点
     */
    public boolean isAtomNode();

    /**
     *
     * 判断元数据节点是否是复杂的原子节点
     * @return isComposite boolean 判断元数据节点是否是复杂的原子节点
     */
    public boolean isCompositeAtomNode();
}
