/*
 * Returns the host mapping table as UTF-8 JSON. invoke reads Param entries from HostSvc.getHost
 * with both arguments null, copies each name/value pair into a PropertiesModel.KeyValue and
 * serializes the model with Gson.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.monitor.model.PropertiesModel;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.hostMng.HostSvc;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadHostMappingConfigInvoker implements ICompInvoker {
    @Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		HostSvc host = new HostSvc();
		List<Param> list = host.getHost(null, null);
		
		
		PropertiesModel propModel = new PropertiesModel();		
		Gson gson = new Gson();
		List<PropertiesModel.KeyValue> kvlist = new ArrayList<PropertiesModel.KeyValue>();
		// List order is preserved; an empty list gives a model with an empty keyValue list.
		for(int i = 0; i < list.size(); i++) {
			Param param = list.get(i);
			String src = param.getName();
			String des = param.getValue();
			PropertiesModel.KeyValue keyValue = new PropertiesModel.KeyValue();
			keyValue.setKey(src);
			keyValue.setValue(des);
			kvlist.add(keyValue);
		}
		propModel.setKeyValue(kvlist);
		byte[] msg = null;
		try {
			// Every Java platform must support UTF-8, so the catch that returns null is not
			// expected to run.
			msg = gson.toJson(propModel).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return msg;
		
		
	}
}
