/*
 * Serializes the parsed AdapterModel to JSON and sends it to the Adapter resource. It modifies the
 * adapter when the console cache's adapterFlow list for the current node already holds the model's
 * name, and adds it otherwise.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.AdapterModel;
import com.dc.esb.rest.resource.Adapter;
import com.google.gson.Gson;

import java.util.List;

public class AddAdapterFlowOperator implements IOperator {

    @Override
    @SuppressWarnings("unchecked")
    public String operate(Object bean) {
    	List reqList = (List) bean;
    	AdapterModel adapterModel = (AdapterModel)reqList.get(0);
		String data = new Gson().toJson(adapterModel);
		Adapter adapter = new Adapter();
		List<?> ad = ConsoleCache.getInstance().getData(FacesUtils.getCurrentNode() + "#"+ "adapterFlow");
		// A missing cache entry counts as absent, so the adapter is added.
		if (ad!=null && ad.contains(adapterModel.getName())){
			return adapter.modifyAdapter(data);
		} else {
			return adapter.addNew(data);
		}
    }
}
