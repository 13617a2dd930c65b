/*
 * Deletes every interface file that the runtime database lists, first on the "in" side and then on
 * the "out" side, through InterfacePlusResource.delete. All replies are returned as a JSON array
 * of strings.
 */
package com.dc.esb.monitor.view.importModule.container;

import com.dc.esb.monitor.view.importModule.interfaces.IOperator;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateAdaptor;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperateService;
import com.dc.esb.rest.resource.InterfacePlusResource;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DelMdtOperator implements IOperator{
	@Override
	public String operate(Object bean) {
		List<String> result = new ArrayList<String>();
		InterfacePlusResource ipr = new InterfacePlusResource();
		EsbRuntimeDbOperateService dbservice = EsbRuntimeDbOperateAdaptor.getDbService();
		try {
			List<EsbRuntimeFileOutBean> interfaceListin = dbservice.getInterfaceList("in");
			// When a side lists no interfaces, a success message is added instead, so each side
			// whose listing succeeds contributes at least one entry.
			if(interfaceListin.size() != 0){
				for(EsbRuntimeFileOutBean ifc:interfaceListin){
					// Each file is deleted by the filename, in/out side and service id recorded
					// for it in the database.
					result.add(ipr.delete(ifc.getFilename(), ifc.getInoutside(), ifc.getServiceid()));
				}
			} else{
				result.add(Message.buildSuccessMessage("清空接口文件成功"));
			}
			List<EsbRuntimeFileOutBean> interfaceListout = dbservice.getInterfaceList("out");
			if(interfaceListout.size() != 0){
				for(EsbRuntimeFileOutBean ifc:interfaceListout){
					result.add(ipr.delete(ifc.getFilename(), ifc.getInoutside(), ifc.getServiceid()));
				}
			} else{
				result.add(Message.buildSuccessMessage("清空接口文件成功"));
			}
		} catch (Exception e) {
			// Any exception, including one from a listing call, stops further deletions, but the
			// replies gathered so far are still returned.
			e.printStackTrace();
		}
		return new Gson().toJson(result);
	}

}
