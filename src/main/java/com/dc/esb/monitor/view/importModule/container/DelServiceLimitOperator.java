/*
 * Removes a list of service period (limit) entries for the current location and turns the removal
 * outcome into a success, warning or failure message.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.rest.util.Message;

import java.util.List;

public class DelServiceLimitOperator implements IOperator {

	public String operate(Object bean) {
		List<ServicePeriodDataBean> reqList = (List<ServicePeriodDataBean>)bean;
		ServicePeriodSvc svc = new ServicePeriodSvc();
		String msg = null;
		// Each bean's location is overwritten with the current inbound location before removal;
		// msg is reassigned on every pass, so the reply reflects only the last removal, and an
		// empty list leaves msg null, which falls through to the failure message.
		for(ServicePeriodDataBean deletedDataBean : reqList){
			deletedDataBean
					.setLocationId(GlobalParam.getInstance().getCurInLoc());
			msg = svc.removeServicePeriod(deletedDataBean);
		}
		if ("success".equals(msg)) {
			return Message.buildSuccessMessage("删除成功");
		} else if (msg != null && msg.startsWith("warning")) {
			return Message
					.buildWarnMessage("删除成功,有效期配置！\n警告：\n"  );
		} else {
			return Message.buildFieldMessage("删除失败");
		}
	}
}
