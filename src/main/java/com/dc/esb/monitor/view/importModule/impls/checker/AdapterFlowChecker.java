/*
 * Looks up whether an adapter with the name, type and project of the first list element already
 * exists in the backend. If it does, the adapter's detail is returned as UTF-8 bytes under
 * "basexml". The map is empty when no rows come back or no row has that exact name.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateBean;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.rest.model.AdapterModel;
import com.dc.esb.rest.resource.Adapter;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterFlowChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		List<AdapterModel> list = (List<AdapterModel>)bean;
		// Only the first element is read, so the bean must be a non-empty list of AdapterModel, or
		// the cast or get fails.
		AdapterModel adapter = list.get(0);
		
		Adapter mng = new Adapter();
		String message = mng.query(adapter.getName(), adapter.getType(), adapter.getProjectid());
		//根据名称检查后台是否存在
		String rows = MessageUtil.getRows(message);
		if(rows != null){
			Gson gson = new Gson();
			List<AdapterTemplateBean> data = gson.fromJson(rows,new TypeToken<List<AdapterTemplateBean>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				AdapterTemplateBean a = data.get(i);
				// Rows are filtered by exact name equality; if several rows share the name, each
				// later one fetches the detail again and overwrites "basexml".
				if(a.getName().equals(adapter.getName())){
					try {
						result.put("basexml", mng.getAdapterDetail(a.getName(),null).getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
}
