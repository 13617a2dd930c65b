/*
 * Applies one IP control change from an admin request. The body is unpacked into CompositeData
 * whose channel, url and enable fields identify the entry, and the MXSD_ACTION header picks
 * removal or addition. IpControlManager then saves its file before the reply of UTF-8 "success"
 * bytes.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.client.IpControlManager;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class IpControlInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(IpControlInvoker.class);

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		// Only the exact value DEL removes; every other action adds.
		String action = headers.getProperty("MXSD_ACTION");
		CompositeData cd = new NewConvertUtil().unpack(body);
		String channel = cd.getField("channel").strValue();
		String url = cd.getField("url").strValue();
		String enable = cd.getField("enable").strValue();
		if(action.equals("DEL")){
			IpControlManager.getInstance().removeIpControl(channel, url,enable);
		}else {
			IpControlManager.getInstance().addIpControl(channel, url,enable);
		}
		try {
			// Saved after every change; a failure is rethrown unchecked, so no success reply is
			// sent.
			IpControlManager.getInstance().saveFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new IllegalStateException("Failed to save IP control file", e1);
		}
		try {
			return "success".getBytes("utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;

	}

}
