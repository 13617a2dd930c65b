package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

/**
 * The console's call-back (MXSD_CALL_BACK_COMMAND, CallBackStub: a changed service's metadata or
 * mapping): the command it names (header MXSD_CALL_BACK_COMMAND, e.g. LOAD_SERVICE_MET or
 * GET_TRANSFORMER) is handed to this node's admin manager with the request's body and, without their
 * MXSD_CB_ prefix, its MXSD_CB_ headers, so that the command's invoker asks the console again and
 * loads what it answers. Answers what the command answers, FAILED without a command.
 */
public class CallBackInvoker implements ICompInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(CallBackInvoker.class);

	private static final String PREFIX = "MXSD_CB_";

	@Override
	public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
		String command = headers.getProperty("MXSD_CALL_BACK_COMMAND");
		// A missing or empty command fails before anything reaches the manager.
		if (command == null || command.length() == 0) {
			log.error("回调命令为空:" + headers);
			return FAILED;
		}
		Properties callback = new Properties();
		// Only MXSD_CB_ headers are passed on, with the prefix removed, so MXSD_CB_X arrives as X.
		for (String key : headers.stringPropertyNames()) {
			if (key.startsWith(PREFIX)) {
				callback.setProperty(key.substring(PREFIX.length()), headers.getProperty(key));
			}
		}
		// Set after the copy so that no forwarded header can override the message type or
		// sub-type.
		callback.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		callback.setProperty("MXSD_ADMIN_SUB_TYPE", command);
		if (log.isInfoEnabled()) {
			log.info("执行回调命令[" + command + "]" + callback);
		}
		// Exceptions from the manager reach the caller unchanged.
		return ManagerFactory.getManager().process(body, callback);
	}
}
