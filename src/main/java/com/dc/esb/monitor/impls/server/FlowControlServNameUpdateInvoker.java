/*
 * Decodes the body into Properties with TokenTools.packProps, reads the location and service
 * names, and replies with a Properties holding MESSAGE=success, encoded back to UTF-8 bytes by
 * unpackProps. A failure in either conversion is logged and rethrown as AdminServiceException, so
 * this invoker reports errors by throwing, not by returning null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class FlowControlServNameUpdateInvoker implements ICompInvoker {
	private static MyLog log = MyLogHelper.getFactory().getLog(FlowControlServNameUpdateInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {

		// The body is decoded for the log only when debug is enabled. UTF-8 is a charset every
		// Java platform must support, so the ignored catch does not fire in practice.
		if (log.isDebugEnabled()) {
			try {
				log.debug("FlowControlServNameUpdateInvoker the request body is:[" + new String(body, "UTF-8")
						+ "],the headers is:" + headers);
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}

		// 获得byte中存储的Properties内容
		Properties param = null;
		try {
			// packProps yields Properties from the bytes, and unpackProps below yields bytes from
			// Properties; the log texts name other methods.
			param = TokenTools.packProps(body);
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("TokenTools.getByteToProperties() error", t);
			}
			throw new AdminServiceException(t);
		}

		// 获取参数字段属性
		String locationName = param.getProperty(TokenKeywords.LOCATIONNAME);
		String serviceName = param.getProperty(TokenKeywords.SERVICENAME);

		// 返回值
		Properties replyProps = new Properties();
		// The reply is the same for every body that decodes.
		replyProps.setProperty(TokenKeywords.MESSAGE, "success");

		// 组装返回的byte字节
		byte[] bytes = null;
		try {
			bytes = TokenTools.unpackProps(replyProps, "UTF-8");
		} catch (Throwable t) {
			if (log.isErrorEnabled()) {
				log.error("TokenTools.getPropertyToByte() error", t);
			}
			throw new AdminServiceException(t);
		}
		return bytes;
	}
}
