/*
 * Sends a router reload command to the cluster console and forwards admin requests to the cluster
 * control invoker. autoInvoke builds a JSON message from this invoker's command and the local
 * node, cluster and container identity. It then posts that message to the configured console
 * address on a new thread. invoke delegates to a fresh MClusterControlInvoker and turns its
 * AdminServiceException into FAILED.
 */
package com.renribex.impls.esb.router;

import com.dc.esb.container.invoker.MClusterControlInvoker;
import com.dc.esb.container.launcher.sarload.FileDownLoadUtils;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.AbstractAutoRunInvoker;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.util.Properties;

import org.json.JSONObject;

public class ApplyRouterConfigInvoker extends AbstractAutoRunInvoker implements
		ICompInvoker {

	private MyLog log = MyLogHelper.getFactory().getLog(
			ApplyRouterConfigInvoker.class);

	@Override
	public void autoInvoke() {
		try {
			JSONObject json = new JSONObject();
			json.put("invokeService", this.getCommand());
			String currentNode = ESBConfig.getConfig().getProperty("identify.node");
			json.put("node", currentNode);
			json.put("loop", ESBConfig.getConfig().getProperty("cluster.identify"));
			json.put("container","local_router");
			// The address is read before the thread starts and declared final so the anonymous
			// thread can capture it, as it does the json object.
			final String vipAddr = ESBConfig
					.getConfig().getProperty("esb.console.vipAddr");
			// The send runs on its own thread so autoInvoke returns at once; exceptions thrown
			// inside run are outside the surrounding try and are not logged by its catch.
			new Thread() {
				@Override
				public void run() {
					byte[] result = FileDownLoadUtils.sendCommand(vipAddr, json);
					if (log.isDebugEnabled()) {
						log.debug("更新核心路由信息完成:" + new String(result));
					}
				}
			}.start();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
		}
	}

	@Override
	public byte[] invoke(byte[] in, Properties header)
			throws AdminServiceException {
		try {
			MClusterControlInvoker newInvoker = new MClusterControlInvoker();
			return newInvoker.invoke(in, header);
		} catch (AdminServiceException e) {
			if (log.isErrorEnabled()) {
				log.error("核心路由加载路由信息出错");
			}
			return ICompInvoker.FAILED;
		}
	}

	@Override
	public byte[] autoRun(byte[] body, Properties headers) {
		// Does nothing and always returns null.
		return null;
	}

}
