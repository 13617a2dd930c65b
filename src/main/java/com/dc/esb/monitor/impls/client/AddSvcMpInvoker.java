/*
 * Handles an add-service-mapping command by unpacking the body, passing it to regSvcMap and
 * replying with a serialized ResultData. The result starts as SUCCESS and becomes ERROR only when
 * unpacking yields null or an exception is thrown. A null or empty body returns SUCCESS with no
 * message set.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * 添加服务映射
 * 
 */
public class AddSvcMpInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			AddSvcMpInvoker.class);

	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ResultData rd = new ResultData();
		rd.setResultType("SUCCESS");
		if (body != null && body.length > 0) {
			try {
				
				NewConvertUtil util = new NewConvertUtil();
				CompositeData cd = util.unpack(body);
				if (cd != null) {
					regSvcMap(cd);
					rd.setResultMessage("\u6ce8\u518c\u5b8c\u6210");
				} else {
					if (log.isWarnEnabled())
						log.warn("\u53d7\u63a7\u7aef\u53d7\u5230\u65e0\u6548\u7684\u62a5\u6587");
					rd.setResultMessage("\u53d7\u63a7\u7aef\u53d7\u5230\u65e0\u6548\u7684\u62a5\u6587");
					rd.setResultType("ERROR");
				}
			} catch (Exception e) {
				if (log.isWarnEnabled())
					log.warn("\u53d7\u63a7\u7aef\u6dfb\u52a0\u670d\u52a1\u6620\u5c04\u5931\u8d25:", e);
				rd.setResultMessage("\u53d7\u63a7\u7aef\u6dfb\u52a0\u670d\u52a1\u6620\u5c04\u5931\u8d25" + e.getMessage());
				rd.setResultType("ERROR");
			}
		}
		return rd.toByteArray();
	}

	private void regSvcMap(CompositeData cd){
	}
	
	/**
	 * Strips the argument list and any dotted prefix, so "com.x.Svc.run(String)" gives "run". A
	 * name without "(" is returned unchanged even if it has dots, and null gives an empty string.
	 */
	private String parseMethodName(String methodName) {
		if (methodName == null)
			return "";
		if (methodName.indexOf("(") > -1) {
			methodName = methodName.substring(0, methodName.indexOf("("));
			String segments[] = methodName.split("\\.");
			return segments[segments.length - 1];
		}
		return methodName;
	}
	
	/**
	 * Tests bit 2 of the node type: a node type of 3 gives true and 1 gives false.
	 */
	private boolean isOutcontainer() {
		return (ESBConfig.getConfig().getNodeType() & 2) == 2;
	}
	
}
