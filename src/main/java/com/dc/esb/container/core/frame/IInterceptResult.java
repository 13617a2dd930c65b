/*
 * Result an interceptor returns: whether the data passed, the filtered SDO and any non-SDO output,
 * each filled through its setter.
 */
package com.dc.esb.container.core.frame;

import com.dc.esb.container.core.data.IServiceDataObject;

// 拦截内容由拦截器决定
public interface IInterceptResult {
	/**
	 * @return 是否通过拦截
	 */
	boolean isPassed();

	/**
	 * @return 过滤后的sdo
	 */
	IServiceDataObject getFlowoutSDO();

	/**
	 * @return 过滤后生成的非sdo数据
	 */
	Object getFlowoutObj();

	void setPassed(boolean result);

	void setFlowoutSDO(IServiceDataObject newSdo);

	void setFlowoutObj(Object obj);
}
