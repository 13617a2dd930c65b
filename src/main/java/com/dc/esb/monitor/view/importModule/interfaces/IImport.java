/*
 * Single entry point: takes an ImportDataBean and returns a list of result strings.
 */
package com.dc.esb.monitor.view.importModule.interfaces;

import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

import java.util.List;

/**
 *导入资源包总体入口
 */
public interface IImport {
    public List<String> importPackage(ImportDataBean importDataBean);
}
