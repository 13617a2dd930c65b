/*
 * Handles an admin request that adds or removes a channel-level service control entry in
 * ServiceControlManager, then saves that manager's file. The body is unpacked into CompositeData
 * with channel, system, service and enable fields, and the MXSD_ACTION header chooses removal for
 * DEL and addition for any other value.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.ServiceControlManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class ServiceControlInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(ServiceControlInvoker.class);
	@Override
	public byte[] invoke(byte[] body, Properties headers) {
		String action = headers.getProperty("MXSD_ACTION");
		CompositeData cd = new NewConvertUtil().unpack(body);
		String channel = cd.getField("channel").strValue();
		String system = cd.getField("system").strValue();
		String service = cd.getField("service").strValue();
		String enable = cd.getField("enable").strValue();
		//system中默认值是""
		if(system.equals(""))
			system = "default";
		// Removal clears both the named system's entry and the default one; with a blank system,
		// both calls target default.
		if(action.equals("DEL")){
			ServiceControlManager.getInstance().removeChannelControl(
					channel, service, system);
			ServiceControlManager.getInstance().removeChannelControl(
					channel, service, "default");
		} else{
			ServiceControlManager.getInstance().addChannelControl( 
					service,
					channel, system, enable);
		}
		// A save failure is only printed, so the caller still gets "success".
		try {
			ServiceControlManager.getInstance().saveFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			return "success".getBytes("utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
