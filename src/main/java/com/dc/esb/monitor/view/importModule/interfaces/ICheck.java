package com.dc.esb.monitor.view.importModule.interfaces;

import java.util.Map;

/**
 * 检查资源包的正确性,删除多余的资源包
 */
public interface ICheck<ImportDataBean> {
    //检查格式
    public  Map<String,byte[]> check(ImportDataBean importDataBean);
}
