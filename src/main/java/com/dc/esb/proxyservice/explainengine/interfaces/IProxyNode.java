/*
 * Describes one node of a proxy flow tree: its type code, name, proxy and service IDs, named
 * properties, parent and children. It also exposes a separate list returned by
 * getForceExcecuteNode.
 */
package com.dc.esb.proxyservice.explainengine.interfaces;

import java.util.List;

public interface IProxyNode {
    /**
     * 节点类型
     */
    public static final int TYPE_CONTAINER = 1;  // 容器类节点
    public static final int TYPE_TO = 2;              // TO动作节点
    public static final int TYPE_WHEN = 4;          // WHEN条件节点
    public static final int TYPE_LOOP = 16;       // LOOP循环节点
    /**
     * Compare type codes with ==, not bit masks: 10, 11 and 13 share bits with 1, 2 and 4 (10 is
     * 8|2, 11 is 8|2|1, 13 is 8|4|1).
     */
    public static final int TYPE_BREAK = 10;
    public static final int TYPE_CONTINUE = 11;
    public static final int TYPE_MULTICAST = 13;

    // 获取该节点的类型。
    public int getNodeType();

    String getNodeName();

    /**
     * 获取任务ID
     *
     * @return
     */
    public String getProxyID();

    /**
     * 获取服务ID（逻辑地址ID）
     */
    public String getServiceID();

    /**
     * 获取子节点
     */
    public List<IProxyNode> getChildren();

    public List<IProxyNode> getForceExcecuteNode();

    /**
     * 获取某个属性的值
     *
     * @param name
     * @return
     */
    public String getProperty(String name);

    /**
     * 获取父节点
     */
    public IProxyNode getParent();
}
