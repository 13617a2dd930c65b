/*
 * Clears the "OUT" identify rules through IdentifyRuleResource, ignoring the bean, and returns
 * that reply.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.rest.resource.IdentifyRuleResource;

public class DelIdentifySystemOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		
		return new IdentifyRuleResource().clear("OUT");
	}

}
