/*
 * Marked by InvokerDesc with code FILETRANSFORM and type Server. It pushes file-transfer
 * configuration through ClusterNotifyClient to every current loop and returns the reply without
 * any success check. The timeout is the sleep time read at construction, with 20000 used once it
 * is found to be zero. Exceptions are logged and give null.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;
import com.renribex.interfaces.esb.admin.InvokerDesc;

import java.util.Properties;

@InvokerDesc(code="FILETRANSFORM",type="Server",description="FTPTRANSFORM config")
public class FileTransferConfigInvoker implements ICompInvoker{

	private static final MyLog log = MyLogHelper.getFactory()
	.getLog(FileTransferConfigInvoker.class);
	private long TIME = ESBConfig.getConfig().getSleepTime();
	
	@Override
	public byte[] invoke(byte[] body, Properties headers)
			throws AdminServiceException {
		ClusterNotifyClient client = ClusterNotifyClient.instance();
		
		// The replacement is kept in the field, so later calls skip this check.
		if (TIME == 0) {
			TIME = 20000;
		}
		try {
			return client.send(ESBNodeHelper.getCurrentLoopNameList(), body, headers, TIME);
		}catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("文件传输配置下发失败"+e, e);
			}
		}
		
		return null;
	}

}
