/*
 * Returns the local flow-control settings for the location named in the request body. invoke
 * decodes the body as UTF-8 and queries the LocalFlowCtrl records matching that location through
 * LocalFlowCtrlUtil. It hands them to LocalFlowCtrlSvc to build a container request with the "add"
 * operation. An encoding failure is logged and returns null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.LocalFlowCtrl;
import com.dc.esb.monitor.impls.service.LocalFlowCtrlSvc;
import com.dc.esb.monitor.impls.util.LocalFlowCtrlUtil;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

public class LoadLocalFlowControl implements ICompInvoker {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoadContainerInvoker.class);

	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		String location=null;
		try {
			location = new String(body, "utf-8");
			LocalFlowCtrl condition=new LocalFlowCtrl();
			condition.setLocation(location);
			List<LocalFlowCtrl> temp = new LocalFlowCtrlUtil().queryByProperty(condition);
			// Every matching record is sent with the "add" operation.
			return new LocalFlowCtrlSvc().getContainerRequest(temp,"add");
		} catch (UnsupportedEncodingException e) {

			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
		return null;
	}

}
