/*
 * Deletes every runtime service definition of both the "busi" and "base" kinds, issuing one delete
 * per record with its file name and service id, and returns the collected per-record results
 * serialized as a JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.rest.resource.ServicePlusResource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DelServiceDefinitionOperator implements IOperator {

	public String operate(Object bean) {
		List result = new ArrayList();
		EsbRuntimeDbOperateImpl db = new EsbRuntimeDbOperateImpl();
		// busi 服务定义 base 服务定义
		List<EsbRuntimeFileOutBean> busiResources = db.getRuntimeResource(
				"busi", "all");
		List<EsbRuntimeFileOutBean> baseResources = db.getRuntimeResource(
				"base", "all");
		// Base records are appended after busi ones, so busi definitions are deleted first and the
		// JSON array keeps that order.
		busiResources.addAll(baseResources);
		for (EsbRuntimeFileOutBean fileBean : busiResources) {
			result.add(new ServicePlusResource().delete(fileBean.getFilename(),
					fileBean.getServiceid()));
		}

		return new Gson().toJson(result);
	}
}
