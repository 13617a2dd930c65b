/*
 * Serves the interface-service relation data stored as runtime resources. invoke asks
 * EsbRuntimeDbOperate for the "relation" resources under filename "all". When any exist, getBody
 * decodes each file blob as UTF-8 text, pairs it with its project id, and returns the list as
 * UTF-8 JSON.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.runtimecfg.bean.EsbRuntimeFileOutBean;
import com.dc.esb.monitor.view.runtimecfg.impls.EsbRuntimeDbOperateImpl;
import com.dc.esb.monitor.view.runtimecfg.interfaces.EsbRuntimeDbOperate;
import com.dc.esb.rest.model.InterfaceServiceRelationModel;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoadInterfaceServiceRelation implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(LoadInterfaceServiceRelation.class);
	
	/**
	 * Each invoker object holds its own database accessor.
	 */
	private EsbRuntimeDbOperate db = new EsbRuntimeDbOperateImpl();
	
	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String info = "relation";
		String filename = "all";
		List<EsbRuntimeFileOutBean> list = db.getRuntimeResource(info, filename);
		// An empty byte array rather than null signals that nothing is stored.
		if(list == null || list.isEmpty()){
			log.debug("InterfaceServiceRelation file is not found in db!");
			return new byte[0];
		}
		return getBody(list);
	}

	private byte[] getBody(List<EsbRuntimeFileOutBean> list){
		List<InterfaceServiceRelationModel> body = new ArrayList<InterfaceServiceRelationModel>();
		for(EsbRuntimeFileOutBean bean : list){
			InterfaceServiceRelationModel model = new InterfaceServiceRelationModel();
			// A bean whose blob cannot be decoded is left out and the loop continues with the
			// rest.
			try {
				model.setBody(new String(bean.getFileblob(), "utf-8"));
				model.setProjectid(bean.getProjectid());
				body.add(model);
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()){
					e.printStackTrace();
				}
			}
		}
		try {
			// Any serialization failure also yields an empty array, matching the no-data case.
			return new Gson().toJson(body).toString().getBytes("utf-8");
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				e.printStackTrace();
			}
			return new byte[0];
		}
	}

}
