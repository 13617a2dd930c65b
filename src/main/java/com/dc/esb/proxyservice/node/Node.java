/*
 * Contract for a node in a tree of flow nodes, with a parent, ordered children, a previous and a
 * next node, and a string id.
 */
package com.dc.esb.proxyservice.node;

import java.util.List;

public interface Node<T> {
    public void addNode(T node);

    public void setBeforeNode(T node);

    public void setAfterNode(T node);

    /**
     * 是否有后续节点
     */
    public boolean hasChild();

    /**
     * 获取后续节点
     */
    public List<T> getChildren();

    /**
     * 获取前一节点
     */
    public T getBeforeNode();

    /**
     * 获取后一节点
     */
    public T getAfterNode();

    public T getParent();

    public void setParent(T node);
    
    public void setNodeId(String nodeId);
    
    public String getNodeId();
}
