/*
 * Broadcasts an admin message unchanged to every loop of the current node group through
 * ClusterNotifyClient and returns the reply. If sending throws, it logs the error and returns
 * ICompInvoker.FAILED instead of propagating.
 */
package com.dc.esb.monitor.impls.server;

import com.dc.esb.ESBNodeHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 以广播方式将消息发送到当前节点群组内的所有节点
 **/
public class ServiceDefinitionInvoker implements ICompInvoker
{

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			ServiceDefinitionInvoker.class);
	
	private ConsumerClient client;

	/**
	 * Read once per instance; it is copied into the local time only when the config value read at
	 * call time is zero.
	 */
	private long TIME = ESBConfig.getConfig().getSleepTime();

	@Override
	public byte[] invoke(byte[] body, java.util.Properties headers)
			throws AdminServiceException
	{
		 client = ConsumerClient.getInstance();
		long time = ESBConfig.getConfig().getSleepTime();
		if (0 == time) {
			time = TIME;
		}

		try
		{
			headers.getProperty("MXSD_TARGET");
				ClusterNotifyClient cn = ClusterNotifyClient.instance();
				List<String> loops = new ArrayList<String>();
				loops = ESBNodeHelper.getCurrentLoopNameList();
				// The timeout handed to send is read from config again here, not taken from the
				// local time.
				return cn.send(loops, body, headers, ESBConfig.getConfig()
						.getSleepTime());
		} catch (Exception se1)
		{
			if (log.isErrorEnabled())
			{
				log.error("\u6d88\u606f\u53d1\u9001\u5931\u8d25" + se1, se1);
			}
			// Null headers also end here, since the getProperty call above throws inside the try.
			return ICompInvoker.FAILED;
		}
	}
}
