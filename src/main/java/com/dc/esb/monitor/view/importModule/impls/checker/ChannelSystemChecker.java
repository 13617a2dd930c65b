/*
 * Checks whether a real channel with the name and project of the first RealChannelModel in the
 * list exists. The reply rows are parsed as ServiceSys objects. If any of them has exactly the
 * requested name, the whole rows string, as UTF-8, becomes "basexml". No rows or no match leaves
 * the map empty.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.rest.model.RealChannelModel;
import com.dc.esb.rest.resource.RealChannel;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelSystemChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		List<RealChannelModel> list = (List<RealChannelModel>)bean;
		RealChannelModel adapter = list.get(0);
		
		RealChannel mng = new RealChannel();
		String msg = mng.getRealChannel(adapter.getName(), adapter.getProjectid());
		//根据名称检查后台是否存在
		String rows = MessageUtil.getRows(msg);
		if(rows != null){
			Gson gson = new Gson();
			// Rows are read as ServiceSys although the request is a RealChannelModel; only getName
			// is compared, so only the name field matters here.
			List<ServiceSys> data = gson.fromJson(rows,new TypeToken<List<ServiceSys>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				ServiceSys a = data.get(i);
				if(a.getName().equals(adapter.getName())){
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
