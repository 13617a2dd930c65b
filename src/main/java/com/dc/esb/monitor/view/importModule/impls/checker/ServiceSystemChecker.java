/*
 * Queries the service system with the name and project id of the first channel model in the list,
 * parses the returned rows as service systems and, when any has exactly that name, stores the
 * whole rows text as UTF-8 under "basexml".
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.servicesystem.ServiceSys;
import com.dc.esb.rest.model.RealChannelModel;
import com.dc.esb.rest.resource.ServiceSystem;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceSystemChecker implements ICheck<Object>{

	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap();
		 List<RealChannelModel> reqList = (List<RealChannelModel>) bean;
	     // An empty list throws here and the exception is not caught.
	     RealChannelModel model = reqList.get(0);
	     
	     ServiceSystem mng = new ServiceSystem();
	     
	     String msg = mng.getServiceSystem(model.getName(),model.getProjectid());
	     
	     String rows = MessageUtil.getRows(msg);
	     // When the response has no rows, an empty map is returned.
	     if(rows != null){			  
			  List<ServiceSys> data = new Gson().fromJson(rows,new TypeToken<List<ServiceSys>>(){}.getType());
			  for(int i=0;i<data.size();i++){
					ServiceSys a = data.get(i);
					if(a.getName().equals(model.getName())){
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
