package com.dc.esb.monitor.interfaces.metadata.manager;

import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

/**
 * 已发布元数据导入操作接口
 */
public interface IMetadataImport {
    /**
     * 已发布元数据导入操作
     *
     * @param type 将导入的类型
     * @param name    将要导入的名称
     * @param user 导入的用户
     */
    public void importProcess(Object IMetadataImport, String type, String name, String user, boolean isAdd) throws DBException;
}
