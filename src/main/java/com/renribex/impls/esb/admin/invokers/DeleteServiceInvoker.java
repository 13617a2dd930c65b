/*
 * Forwards a delete-service request body and headers unchanged to every center loop id from
 * ESBNodeHelper through ClusterNotifyClient, and returns that client's reply bytes as they are.
 * The private helpers build the same success and error page XML as the other admin invokers: a
 * reply of "true" maps to a success ret field and any other text to an error ret field.
 */
package com.renribex.impls.esb.admin.invokers;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class DeleteServiceInvoker implements ICompInvoker {
	private static long TIME = 10000;

	private String ESBLOCATION;
	private MyLog log = MyLogHelper.getFactory().getLog(DeleteServiceInvoker.class);

	public DeleteServiceInvoker() {

	}

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		ClusterNotifyClient cn = ClusterNotifyClient.instance();
		// The configured sleep time is passed as is, even when it is 0; the static TIME default
		// plays no part here.
		return cn.send(ESBNodeHelper.getAllCenterLoopId(), body,
				headers, ESBConfig.getConfig().getSleepTime());
	}

	private byte[] getResponse(byte[] res) {
		// Null gives an error page; only "true", ignoring case, counts as success.
		if (res == null) {
			return this.errorBack("The response is null");
		}
		try {
			if (new String(res, "UTF-8").equalsIgnoreCase("true")) {
				return successBack();
			} else {
				return errorBack(new String(res, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Success back message.
	 * 
	 * */
	private byte[] successBack() {
		String typeList = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<dcfs><page>"
				+ "<piece><data>"
				+ "<![CDATA[<CompositeData name=\"ROOT\">"
				+ "<Field name=\"ret\" value=\"submit sucess\" type=\"\" length=\"\" scale=\"\"/>"
				+ "</CompositeData>]]></data></piece></page></dcfs>";

		return typeList.getBytes();
	}

	/**
	 * Fail back message.
	 * 
	 * */
	private byte[] errorBack(String errorMsg) {
		try {
			String typeList = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<dcfs><page>"
					+ "<piece><data>"
					+ "<![CDATA[<CompositeData name=\"ROOT\">"
					+ "<Field name=\"ret\" value=\""
					+ errorMsg
					+ "\" type=\"\" length=\"\" scale=\"\"/>"
					+ "</CompositeData>]]></data></piece></page></dcfs>";
			return typeList.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
