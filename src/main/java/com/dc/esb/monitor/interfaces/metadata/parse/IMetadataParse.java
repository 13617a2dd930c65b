package com.dc.esb.monitor.interfaces.metadata.parse;

import com.dc.esb.monitor.interfaces.metadata.model.IMetadataElement;

import java.io.InputStream;

/**
 *  解析元数据服务接口
 */
public interface IMetadataParse {
    /**
     * 解析指定的inputstream流中的附属信息
     *
     * @param inputstream 指定的inputstream流
     * @param encode      指定的编码类型
     * @return IMetadataElement 解析指定的inputstream流中的附属信息
     */
    public IMetadataElement parse(InputStream inputstream, String encode);

    /**
     * 通过解析指定的附属数据类转换为Object对象
     *
     * @param element 指定的附属数据类
     * @return Object 转换后的Object对象
     */
    public Object conversion(IMetadataElement element);

}
