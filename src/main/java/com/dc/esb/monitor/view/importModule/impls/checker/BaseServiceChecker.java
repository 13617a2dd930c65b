/*
 * Checks whether a base service named by the first element of the request list already exists in
 * the backend for its project. On a match, the stored service is re-serialised as JSON under
 * "basexml". The first deployment found for that name on the current node is also added: its
 * implementation name under "uploadzip_fileName" and its file content under "uploadzip_byte". When
 * the service query yields no rows, null is returned instead of a map.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NamingUtil;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportMng;
import com.dc.esb.rest.model.DeploymentsModel;
import com.dc.esb.rest.resource.BaseService;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseServiceChecker implements ICheck<Object>{
	private static final MyLog log = MyLogHelper.getFactory().getLog(BaseServiceChecker.class);
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		//获取bean
		List reqList = (List)bean;
		// Two elements are expected: the service model and a second item that the log message
		// calls the jar package. Only element 0 is read here.
		if(reqList.size() != 2) {
			if(log.isErrorEnabled()){
				log.error("缺少配置或jar包");
				return null;
			}
		}
		Service serviceModel = (Service)reqList.get(0);
		// The null test comes first, so with short-circuit evaluation NamingUtil.isValid is only
		// called with a non-null name.
		if(serviceModel.getName() == null || !NamingUtil.isValid(serviceModel.getName())){
			if(log.isErrorEnabled()){
				log.error("服务名称不合法");
				return null;
			}
		}
		
		//比对名称
		BaseService sr = new BaseService();
		String basService = sr.getService(serviceModel.getName(), serviceModel.getProjectid());
		String rows = MessageUtil.getRows(basService);
		
		if(rows != null){
			Gson gson = new Gson();
			List<Service> data = gson.fromJson(rows,new TypeToken<List<Service>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				Service a = data.get(i);
				if(a.getName().equals(serviceModel.getName())){
					try {
						// Only the matching row is serialised back to JSON, not the whole rows
						// string; a later row with the same name overwrites this entry.
						result.put("basexml", gson.toJson(a).getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			
			//获取jar包,根据名称和node
			WSDLImportMng mng = new WSDLImportMng();
			DeploymentsModel model = new DeploymentsModel();
			// Deployments are looked up by service name together with the current node from
			// FacesUtils, so only the first entry for that node is used.
			model.setNodeid(FacesUtils.getCurrentNode());
			model.setName(serviceModel.getName());
			List<DeploymentsModel> deployments = mng.getDeployments(model);
			if(deployments != null && !deployments.isEmpty()){
				//设置jar包名称和内容
				DeploymentsModel d = deployments.get(0);
				try {
					result.put("uploadzip_fileName", d.getServiceimpl().getBytes("utf-8"));
					result.put("uploadzip_byte", d.getFilecontent());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}else{
			// Null here is distinct from an empty map: rows that come back with no name match
			// still return the map, which may be empty.
			return null;
		}
		return result;
	}
}
