/*
 * The bean is a list of string maps, and the first map's "channelName" and "serviceName" values
 * select journal policies. The rows are parsed as TransConfigDataBean objects. The whole rows
 * string goes under "basexml" only if some row has both its channel id and service id equal to
 * those two values.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean;
import com.dc.esb.rest.resource.JournalPolicy;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalPolicyChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		List<Map<String, String>> list = (List<Map<String, String>>)bean;
		Map<String, String> adapter = list.get(0);
		
		JournalPolicy mng = new JournalPolicy();
		String message = mng.getJorunalPolicy(adapter.get("channelName"), adapter.get("serviceName"));
		//根据名称检查后台是否存在
		String rows = MessageUtil.getRows(message);
		if(rows != null){
			Gson gson = new Gson();
			List<TransConfigDataBean> data = gson.fromJson(rows,new TypeToken<List<TransConfigDataBean>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				TransConfigDataBean a = data.get(i);
				// A row counts only when both ids match; the map values are the arguments of
				// equals, so a missing key simply fails the match.
				if(a.getChannelId().equals(adapter.get("channelName")) && a.getServiceId().equals(adapter.get("serviceName"))){
					try {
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
