/*
 * Finds an interface file in the runtime database by name, location and project, taking the name
 * and location from list elements 0 and 1. The blob of each entry whose file name and project
 * match is stored under "basexml", and the last match wins. Any exception from the database
 * service is printed and leaves whatever was collected so far.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateAdaptor;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdtChecker implements ICheck<Object> {

	@Override
	public Map<String, byte[]> check(Object bean) {		
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		//获取bean
		List reqList = (List)bean;
		String name = (String)reqList.get(0);
		String location = (String)reqList.get(1);
		String projectid = "";
		// The project id's position depends on the list length: index 4 for a five-element list,
		// otherwise index 3, so a four-element list yields its last item.
		if(reqList.size()==5){
			projectid = (String)reqList.get(4);
		}else{
			projectid = (String)reqList.get(3);
		}	
		
		EsbRuntimeDbOperateService dbservice = EsbRuntimeDbOperateAdaptor.getDbService();
		List<EsbRuntimeFileOutBean> interfaceList;
		try {
			interfaceList = dbservice.getInterfaceList(location);
			for(EsbRuntimeFileOutBean ifc : interfaceList){
				// The requested projectid is the receiver of equals, so an entry with a null
				// project id fails the match instead of throwing.
				if(ifc.getFilename().equals(name) && projectid.equals(ifc.getProjectid())){
					result.put("basexml", ifc.getFileblob());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return result;
	}

}
