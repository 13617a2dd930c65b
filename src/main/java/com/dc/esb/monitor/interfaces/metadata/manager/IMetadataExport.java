package com.dc.esb.monitor.interfaces.metadata.manager;

/**
 * 已发布元数据导出操作接口
 */
public interface IMetadataExport {
    /**
     * 已发布元数据导出操作
     *
     * @param executeObject 将要导出的对象
     */
    public void exportProcess(Object executeObject);
}
