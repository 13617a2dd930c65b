package com.dc.esb.rest.resource;

import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodManageBean;
import com.dc.esb.rest.util.Message;

/**
 * A service's validity periods (service limits) stored as the service period screen stores them
 * (ServicePeriodManageBean.store): the periods of the bean are added, or replace the stored ones on
 * an edit.
 */
public class ServicePeriod {

	public String save(ServicePeriodDataBean bean, boolean isEdit) {
		String msg = ServicePeriodManageBean.store(bean, isEdit);
		// store answers "success", or text starting with "warning" when the save still succeeded,
		// or any other text for a failure.
		if ("success".equals(msg)) {
			return Message.buildSuccessMessage("保存成功");
		} else if (msg != null && msg.startsWith("warning")) {
			// Strips a leading "warning" and an optional colon: "warning:x" shows as "x".
			return Message.buildWarnMessage("保存成功,有效期配置！\n警告：\n" + msg.replaceFirst("^warning:?", ""));
		}
		return Message.buildFieldMessage("保存失败:" + msg);
	}
}
