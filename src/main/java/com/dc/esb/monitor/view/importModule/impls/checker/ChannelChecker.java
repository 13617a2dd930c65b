/*
 * Checks via ChannelResource whether a channel with the name and project of the first ServiceModel
 * in the list exists. If any returned row has exactly that name, the entire rows JSON string is
 * stored as UTF-8 under "basexml", not just the matching row. Otherwise the map is empty.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.resource.ChannelResource;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		List<ServiceModel> list = (List<ServiceModel>)bean;
		ServiceModel adapter = list.get(0);
		
		ChannelResource mng = new ChannelResource();
		String message = mng.getChannel(adapter.getName(), adapter.getProjectid());
		//根据名称检查后台是否存在
		String rows = MessageUtil.getRows(message);
		if(rows != null){
			Gson gson = new Gson();
			List<ServiceModel> data = gson.fromJson(rows,new TypeToken<List<ServiceModel>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				ServiceModel a = data.get(i);
				if(a.getName().equals(adapter.getName())){
					try {
						// Every matching row writes the same bytes, so several matches give the
						// same result as one.
						result.put("basexml", rows.getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
}
