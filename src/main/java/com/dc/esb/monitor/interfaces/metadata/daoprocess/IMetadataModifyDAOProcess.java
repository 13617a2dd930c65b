package com.dc.esb.monitor.interfaces.metadata.daoprocess;

import java.util.List;

/**
 * 数据库操作服务元数据节点修改操作接口
 */
public interface IMetadataModifyDAOProcess {

    /**
     * 在数据库中添加新的元数据节点
     *
     * @param type 要保存节点的类型
     * @param nodeName    要保存的节点名称
     * @return List 保存过程中的操作信息
     */
    public List<String> addModifyNodeProcess(final String type, final String nodeName);

    /**
     * 在数据库中添加元数据节点新属性
     *
     * @param attriName 要保存节点属性名称
     * @param attriValue    要保存的节点属性的值
     * @return List 保存过程中的操作信息
     */
    public List<String> addModifyNodeAttriProcess(final String attriName, final String attriValue);

    /**
     * 在数据库中移除指定的元数据节点信息
     *
     * @param elementName 需移除的节点的类型
     * @param nodeName    需移除的节点信息
     * @return List 移除过程中的操作信息
     */
    public List<String> removeModifyNodeProcess(final String elementName, final String nodeName);

    /**
     * 在数据库中移除指定元数据节点信息的属性信息
     *
     * @param elementName 需移除的节点的类型
     * @param nodeName    需移除属性的节点信息
     * @return List 移除过程中的操作信息
     */
    public List<String> removeModifyNodeAttriProcess(final String elementName, final String nodeName);

    /**
     * 在数据库中更新元数据节点属性信息
     *
     * @param shortName 要更新节点的短名称
     * @param value    要更新节点的值
     * @return List 更新元数据节点属性时产生异常信息
     */
    public List<String> updateModifyNodeAttriProcess(final String shortName, final String value);
}
