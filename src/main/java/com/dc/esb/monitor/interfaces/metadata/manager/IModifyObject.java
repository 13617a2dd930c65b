package com.dc.esb.monitor.interfaces.metadata.manager;

import java.util.List;

/**
 * 用户修改对象信息接口
 */
public interface IModifyObject {
    /**
     * 获取新增节点信息
     *
     * @return List 返回用户新增的节点信息
     */
    public List getAddModifyObject();

    /**
     * 获取进行移除的节点信息
     *
     * @return List 返回用户移除的节点信息
     */
    public List getRemoveModifyObject();

    /**
     * 获取进行更新的节点信息
     *
     * @return List 返回用户更新的节点信息节点信息
     */
    public List getUpdateModifyObject();
}
