package com.dc.esb.monitor.view.importModule.interfaces;

import com.dc.esb.monitor.view.importZipResource.ImportDataBean;

/**
 * 将资源包换转换成对象
 */
public interface IParser<T>{
    //xml解析等实现
    public Object parse(ImportDataBean importDataBean) throws Exception;;
}
