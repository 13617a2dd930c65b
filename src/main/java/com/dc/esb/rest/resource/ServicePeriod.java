package com.dc.esb.rest.resource;

import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.view.serviceperiod.ServicePeriodDataBean;
import com.dc.esb.monitor.view.serviceperiod.SubDataBean;
import com.dc.esb.rest.util.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service's validity periods (service limits) stored through ServicePeriodSvc: the periods of
 * the bean (type, enabled flag, expression) are added, or replace the stored ones on an edit.
 */
public class ServicePeriod {

	public String save(ServicePeriodDataBean bean, boolean isEdit) {
		List<Map<String, String>> periods = new ArrayList<Map<String, String>>();
		for (SubDataBean sub : bean.getSubDataBean()) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("periodtype", sub.getPeriodType());
			item.put("isenabled", sub.getIsEnabled());
			item.put("expression", sub.getExpression());
			periods.add(item);
		}
		ServicePeriodSvc svc = new ServicePeriodSvc();
		String msg = isEdit ? svc.updateServicePeriod(bean.getLocationId(), bean.getServiceType(),
				bean.getServiceId(), periods) : svc.addServicePeriod(bean, periods);
		if ("success".equals(msg)) {
			return Message.buildSuccessMessage("保存成功");
		} else if (msg != null && msg.startsWith("warning")) {
			return Message.buildWarnMessage("保存成功,有效期配置！\n警告：\n" + msg.replaceFirst("^warning:?", ""));
		}
		return Message.buildFieldMessage("保存失败:" + msg);
	}
}
