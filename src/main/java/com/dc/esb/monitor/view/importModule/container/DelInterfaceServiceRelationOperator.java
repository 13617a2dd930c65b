/*
 * Deletes the interface–service relations of the project currently selected in FacesUtils,
 * ignoring the bean, and returns the resource's reply directly.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.resource.InterfaceServiceRelationResource;

public class DelInterfaceServiceRelationOperator implements IOperator {

	@Override
	public String operate(Object bean) {
		InterfaceServiceRelationResource mpr = new InterfaceServiceRelationResource();
		return mpr.delete(FacesUtils.getCurrentProject());
	}

}
