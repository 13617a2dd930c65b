/*
 * Ignores the bean and fetches the metadata list for "all" from the runtime database service. The
 * first entry's blob is returned under "basexml". A null or empty list, or any exception, which is
 * printed, leaves the map empty.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateAdaptor;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetadatadictChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		
		EsbRuntimeDbOperateService dbservice = EsbRuntimeDbOperateAdaptor.getDbService();
		List<EsbRuntimeFileOutBean> metadataList;
		try {
			metadataList = dbservice.getMetadataList("all");
			if(metadataList!=null && metadataList.size()>0){
				result.put("basexml", metadataList.get(0).getFileblob());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
