/*
 * Applies a change to an automatic file-transfer task; TokenTools.packProps turns the body into
 * Properties, and the task is identified by its "name" property.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.AutoTransferManager;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.util.Properties;

@InvokerDesc(code = "FILETRANSFORM", type = "Client", description = "FTPTRANSFORM config")
public class FileTransferConfigInvoker implements ICompInvoker {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(FileTransferConfigInvoker.class);

	@Override
	public byte[] invoke(byte[] body, Properties headers)
		throws AdminServiceException {
		AutoTransferManager manager = AutoTransferManager.getInstance();
		// Operators are matched case-sensitively as "insert", "delete", "update", "START" and
		// "STOP"; a missing or unknown operator does nothing but still returns SUCCESS.
		String operator = headers.getProperty("MXSD_OPERATOR_TYPE");
		Properties properties = null;
		try {
			properties = TokenTools.packProps(body);
		} catch (Exception e) {
			log.error("数据格式错误！", e);
			// A body that cannot be parsed returns FAILED before any task is touched.
			return ICompInvoker.FAILED;
		}
		
		String name = properties.getProperty("name");
		
		if ("insert".equals(operator)) {
			manager.addScanTask(properties);
		} else if ("delete".equals(operator)) {
			manager.deleteTask(name);
		} else if ("update".equals(operator)) {
			// An update removes the named task and then adds it again with the new properties.
			manager.deleteTask(name);
			manager.addScanTask(properties);
		} else if ("START".equals(operator)) {
			manager.startTask(name);
		} else if ("STOP".equals(operator)) {
			manager.stopTask(name);
		}
		return ICompInvoker.SUCCESS;
	}

}
