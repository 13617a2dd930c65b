package com.dc.esb.container.core.frame;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

/**
 * 拦截器.
 */
public interface IInterceptor {
	/**
	 * 执行检查，检查将决定是否失败后是否继续进行
	 */
	IInterceptResult exam(IServiceDataObject sdo, IBaseContext schit);
}
