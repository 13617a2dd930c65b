/*
 * Merges a main exchange message with a list of sibling messages into the main message itself,
 * which is then returned. Every message is cast to ContainerExchangeMessage. Each sibling's
 * property beans are copied onto the main message. The data objects and original data of the main
 * message, then of each sibling in list order, are collected and replaced by the results of
 * mergeSDO and mergeOriginalData.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.proxyservice.aggregation.Aggregation;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class AggregateService implements Aggregation {

	@Override
	public ExchangeMessage aggregation(List<Future<ExchangeMessage>> msgs,
			ExchangeMessage mainMsg) throws Exception {
		return null;
	}

	@Override
	public ExchangeMessage aggregationList(List<ExchangeMessage> msgs,
			ExchangeMessage mainMsg) throws Exception {
		List<IServiceDataObject> sdos = new ArrayList<IServiceDataObject>();
		sdos.add(((ContainerExchangeMessage) mainMsg).getData());
		List<Object> originalData = new ArrayList<Object>();
		originalData.add(((ContainerExchangeMessage) mainMsg).getOriginalData());

		ContainerExchangeMessage target = (ContainerExchangeMessage) mainMsg;

		for (ExchangeMessage msg : msgs) {
			ContainerExchangeMessage defaultMsg = (ContainerExchangeMessage) msg;
			Map<String, PropertyBean> map = defaultMsg.getAllBeans();
			for (String key : map.keySet()) {
				PropertyBean bean = map.get(key);
				// setBean keys by bean name, so a sibling bean replaces a same-named one already
				// on the main message, and later siblings win over earlier ones.
				target.setBean(bean);
			}
			sdos.add(defaultMsg.getData());
			originalData.add(defaultMsg.getOriginalData());
		}

		IServiceDataObject rSdo = mergeSDO(sdos);
		target.setData(rSdo);

		Object rOriginalData = mergeOriginalData(originalData);
		target.setOriginalData(rOriginalData);

		return target;
	}

	protected IServiceDataObject mergeSDO(List<IServiceDataObject> sdos) {
		return null;
	}

	protected Object mergeOriginalData(List<Object> originalData) {
		// Each non-null value is appended behind a newline, e.g. ["a", null, "b"] gives "\na\nb";
		// an empty or all-null list gives null.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < originalData.size(); i++) {
			Object data = originalData.get(i);
			if (data != null) {
				sb.append("\n").append(data);
			}
		}
		if (sb.length() == 0)return null;
		return sb.toString();
	}
}
