/*
 * Validates a proxy service model and fetches its stored form for import. The first model in the
 * list is converted to a service, checked for a valid name, configuration and engine config, and
 * validated by ProxyService; only a failed conversion or a missing configuration ends the call
 * early. The stored proxies for that name and project are then searched for an exact name match,
 * whose engine config and remaining JSON become the returned entries.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.resource.ProxyService;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyServiceChecker implements ICheck<Object> {

	 private static final MyLog log = MyLogHelper.getFactory().getLog(ProxyServiceChecker.class);
	 
	@Override
	public Map<String, byte[]> check(Object bean) {
		
		 Map<String, byte[]> result = new HashMap();
		
		 List<ServiceModel> reqList = (List<ServiceModel>)bean;
		 ServiceModel model = reqList.get(0);
	
		 
		 	Service curService = null;
	        try {
	             curService = model.morhp2Service(false);
	        }catch(Exception e){
	        	if (log.isErrorEnabled()){
	        		log.error("组合服务模型转换异常");
	        	}
	        	return result;
	        }
	        // If the conversion above threw, an empty result has already been returned. Other failed
	        // checks below are only logged, and processing continues regardless.
	        if (curService.getName() == null || !NamingUtil.isValid(curService.getName())) {
				if (log.isErrorEnabled()){
					log.error("服务名称不合法");
		        }
	        }
	        if(model.getConf() == null)
	        {
	        	if (log.isErrorEnabled()){
					log.error("组合服务配置信息未找到");
		        }
	        	return result;
	        }
	        
	        if (model.getConf().getEngineConfig() == null || model.getConf().getEngineConfig().equals(""))
			{
				if (log.isErrorEnabled()){
					log.error("组合服务配置信息未找到");
		        }
			}
	           // These setters change the configuration object of the caller's model in place,
	           // before it is validated.
	           model.getConf().setProxyType("out");
	           model.getConf().setServiceId(model.getName());
	        ProxyService ps = new ProxyService();
	        
	        String msg = ps.checkValidate(model.getConf());
	        if (msg != null) {
				if (log.isErrorEnabled()){
					log.error(msg);
	            }
	        }
	        
	      //获取所有代理服务列表
	  		
	  		String proxys = ps.getAll(curService.getName(),curService.getProjectid());
	  		// Null rows leave the map empty; with several matches, the last one's values remain.
	  		String rows = MessageUtil.getRows(proxys);
	  		if(rows != null){			  
				  List<ServiceModel> data = new Gson().fromJson(rows,new TypeToken<List<ServiceModel>>(){}.getType());
				  for(int i=0;i<data.size();i++){
						ServiceModel a = data.get(i);
						if(a.getName().equals(curService.getName())){
							try {
								Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().disableHtmlEscaping().create();
								// The engine config must be read before the configuration is
								// cleared on the next line; clearing it keeps the config out of
								// the "basexml" JSON, which holds only fields marked for exposure.
								result.put("proxyConf", a.getConf().getEngineConfig().getBytes("utf-8"));
								a.setConf(null);
								result.put("basexml", gson.toJson(a).getBytes("utf-8"));
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						
					}
				  
			  }
		return result;
		
	}
}
