package com.dc.esb.monitor.view.importModule.interfaces;

import java.util.Map;

/**
 * 处理保存到数据库的对象
 */
public interface IBuilder<T> {
    //构建针对ESB的配置包
    public String build(Map<String, byte[]> files, T object);
}
