package com.dc.esb.container.databinding.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

/**
 * 映射工具接口
 *
 */
public interface IMappingEngine {
    /**
     * 进行映射，将源对象转换为目标对象。
     * @param sdo
     * @return IServiceDataObject
     */
    public IServiceDataObject mapping(IServiceDataObject sdo, IBaseContext context);
}
