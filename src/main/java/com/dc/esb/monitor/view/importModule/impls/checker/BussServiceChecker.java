/*
 * Checks whether a business service named by the first element of the request list already exists
 * for its project. A match is re-serialised as JSON under "basexml". The first deployment for that
 * name on the current node then supplies the implementation name under "uploadzip_fileName". Its
 * file content is added under "uploadzip_byte" only when the implementation is not
 * DefaultBusinessService. No rows from the service query gives null instead of a map.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportMng;
import com.dc.esb.rest.model.DeploymentsModel;
import com.dc.esb.rest.model.ServiceModel;
import com.dc.esb.rest.resource.ServiceResource;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BussServiceChecker implements ICheck<Object>{
	private static final MyLog log = MyLogHelper.getFactory().getLog(BussServiceChecker.class);
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		//获取bean
		List reqList = (List)bean;
		// Three elements are expected, but only element 0, the ServiceModel, is read here.
		if(reqList.size() != 3) {
			if(log.isErrorEnabled()){
				log.error("缺少配置或jar包");
				return null;
			}
		}
		ServiceModel serviceModel = (ServiceModel)reqList.get(0);
		if(serviceModel.getName() == null || !NamingUtil.isValid(serviceModel.getName())){
			if(log.isErrorEnabled()){
				log.error("服务名称不合法");
				return null;
			}
		}
		
		//比对名称
		ServiceResource sr = new ServiceResource();
		String busService = sr.getBusService(serviceModel.getName(), serviceModel.getProjectid());
		String rows = MessageUtil.getRows(busService);
		
		if(rows != null){
			Gson gson = new Gson();
			List<ServiceModel> data = gson.fromJson(rows,new TypeToken<List<ServiceModel>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				ServiceModel a = data.get(i);
				// Exact name equality decides the match; with duplicate names, the last matching
				// row's JSON ends up in "basexml".
				if(a.getName().equals(serviceModel.getName())){
					try {
						result.put("basexml", gson.toJson(a).getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			
			//获取jar包,根据名称和node
			WSDLImportMng mng = new WSDLImportMng();
			DeploymentsModel model = new DeploymentsModel();
			model.setNodeid(FacesUtils.getCurrentNode());
			model.setName(serviceModel.getName());
			List<DeploymentsModel> deployments = mng.getDeployments(model);
			if(deployments != null && !deployments.isEmpty()){
				//设置jar包名称和内容
				DeploymentsModel d = deployments.get(0);
				try {
					// For the default business service implementation only the class name is sent,
					// with no file bytes; any other implementation carries its deployment content
					// as well.
					if(d.getServiceimpl().equals("com.dc.esb.container.service.DefaultBusinessService")){
						result.put("uploadzip_fileName", d.getServiceimpl().getBytes("utf-8"));
					}else{
						result.put("uploadzip_fileName", d.getServiceimpl().getBytes("utf-8"));
						result.put("uploadzip_byte", d.getFilecontent());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Null rather than an empty map marks that the backend returned no rows at all.
			return null;
		}
		return result;
	}
}
