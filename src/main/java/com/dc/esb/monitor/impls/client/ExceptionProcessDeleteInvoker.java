/*
 * Removes a project's exception handlers from ExceptionConfigManager when the request names the
 * project in MXSD_PROJECT.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.exception.management.ExceptionConfigManager;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 组件卸载时移除项目的异常处理配置
 */
public class ExceptionProcessDeleteInvoker implements ICompInvoker {
	private final static MyLog log = MyLogHelper.getFactory().getLog(ExceptionProcessDeleteInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String projectName = headers.getProperty("MXSD_PROJECT");
		if(log.isDebugEnabled()){
			log.debug("开始卸载异常处理");
		}
		// Without MXSD_PROJECT nothing is removed; null is returned in both cases.
		if(projectName != null){
			ExceptionConfigManager.getInstance().removeProjectExceptionHander(projectName);
		}
		return null;
	}

}
