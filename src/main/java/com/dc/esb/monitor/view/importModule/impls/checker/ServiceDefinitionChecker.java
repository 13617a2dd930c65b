/*
 * Finds the stored business service file whose name equals the first string in the input list and
 * whose project id matches, returning its content under "basexml".
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateAdaptor;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDefinitionChecker implements ICheck<Object>{

	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap();
		EsbRuntimeDbOperateService dbservice = EsbRuntimeDbOperateAdaptor.getDbService();
		try{
	        List<String> reqList = (List<String>)bean;
	        String projectid = "";
	        // The project id sits at index 3 of a four-element list and index 2 otherwise, so
	        // ["a.xml", x, "p1"] and ["a.xml", x, y, "p1"] both give "p1".
	        if(reqList.size() == 4){
	        	projectid = reqList.get(3);
	        }else{
	        	projectid = reqList.get(2);
	        }
		    List<EsbRuntimeFileOutBean> busiServiceList = dbservice.getBusiServiceList("all");
			for(EsbRuntimeFileOutBean efb : busiServiceList){
				if(efb.getFilename().equals(reqList.get(0))&& projectid.equals(efb.getProjectid())){
					result.put("basexml", efb.getFileblob());
					break;
				}
			}
		}catch(Exception e){
			// Bad input such as a wrong type or a list shorter than three is printed here, and an
			// empty map is returned.
			e.printStackTrace();
		}
		
		return result;
	}
	

	
}
