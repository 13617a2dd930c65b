/*
 * Deletes the real channel whose identifier is the bean's string form and returns the reply inside
 * a one-element JSON array.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.RealChannel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DelChannelSystemOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		RealChannel tr = new RealChannel();
		List sb = new ArrayList();
		sb.add(tr.deleteRealChannel(String.valueOf(bean)));
		return new Gson().toJson(sb);
	}

}
