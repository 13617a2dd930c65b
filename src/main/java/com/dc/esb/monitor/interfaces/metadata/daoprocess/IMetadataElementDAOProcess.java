package com.dc.esb.monitor.interfaces.metadata.daoprocess;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

/**
 * 元数据附属节点信息操作接口
 */
public interface IMetadataElementDAOProcess {
    /**
     * 添加元数据节点信息到数据库
     *
     * @param element 要保存的节点信息
     * @param user 用户信息
     */
    public void insertMetadataElementToDB(final IMetadataElement element, final String user) throws DBException;

    /**
     * 将指定元数据节点信息从数据库中删除
     *
     * @param type    指定服务信息
     * @param user 用户信息
     */
    public void removeMetadataElementFromDB(final String type, final String user) throws DBException;

    /**
     * 在数据库中查询全部元数据节点信息
     *
     * @param user    用户信息
     * @return IMetadataElement 全部的元数据节点信息
     */
    public IMetadataElement[] queryMetadataElementFromDB(final String user) throws DBException;

}
