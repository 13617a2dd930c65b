/*
 * Handles an admin request that registers or removes a failure-isolation resource in
 * ServiceFailureManager, then saves that manager's file. The body is unpacked into CompositeData
 * holding resourcename and resourcedescription. An MXSD_ACTION of DEL removes the resource by
 * name, and any other action adds it with the description.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.ServiceFailureManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class ServiceFailureIsolationInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceFailureIsolationInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String action = headers.getProperty("MXSD_ACTION");
		CompositeData cd = new NewConvertUtil().unpack(body);
		String resourcename = cd.getField("resourcename").strValue();
		String description = cd.getField("resourcedescription").strValue();
		if(action.equals("DEL")){
			if(log.isDebugEnabled()){
				log.debug("删除" + resourcename);
			}
			ServiceFailureManager.getInstance().removeServiceControl(
					resourcename);
		} else{
			ServiceFailureManager.getInstance().addServiceFailure(resourcename, description);
		}
		// persist the changed configuration
		try {
			ServiceFailureManager.getInstance().saveFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// A save error is only printed, so the reply is "success" either way; null comes back only
		// if the UTF-8 encoding is unsupported.
		try {
			return "success".getBytes("utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
