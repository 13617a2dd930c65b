/*
 * Loads a client loop configuration from a received byte body, then starts the monitor, the MOM
 * client and the JMX server in the same order that BindingLauncher.initBinding uses. autoRun wraps
 * initMOMResource and only logs failures, while initMOMResource is static and throws them to its
 * caller.
 */
package com.dc.esb.dualasyn.admin.invoker.auto;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.dualasyn.binding.BindingLauncher;
import com.dc.esb.dualasyn.impls.config.Config;
import com.dc.esb.dualasyn.impls.momclient.SynchroClientImpl;
import com.dc.esb.dualasyn.interfaces.config.IConfig;
import com.dc.esb.dualasyn.interfaces.config.LoadConfigException;
import com.dc.esb.dualasyn.interfaces.exception.ServerException;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class LoopLoaderInvoker extends DualSubAbstractAutoRunInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			LoopLoaderInvoker.class);

	/**
	 * Configures the inherited retry: retry on, no unconditional wait, at most 5 retries.
	 */
	public LoopLoaderInvoker() {
		super.setRetry(true);
		super.setAlwaysWait(false);
		super.setMaxRetryCount(5);
	}

	public byte[] autoRun(byte[] body, Properties headers) {
		try {
			initMOMResource(body);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("加载通讯机回路信息失败！", e);
		}
		// Null is returned whether loading succeeded or failed.
		return null;
	}

	public static void initMOMResource(byte[] body) throws LoadConfigException,
			ServerException, ConfigurationException, IOException {
		if (log.isInfoEnabled()) {
			try {
				log.info("回路配置信息为：" + new String(body, "utf8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// A null or empty body skips the reload and every start step.
		if ((body != null) && (body.length > 0)) {
			InputStream in = null;
			try {
				in = new ByteArrayInputStream(body);
				IConfig instance = Config.getInstance();
				instance._reloadClientConfig(in);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			try {
				// A monitor start failure is only logged, so the MOM client and JMX server still
				// start.
				BindingLauncher.startMonitor();
			} catch (Exception e) {
				log.error("start monitor failed", e);
			}
			try {
				SynchroClientImpl.getInstance();
			} catch (Exception e) {
				// A client creation failure aborts here, so the JMX server is not started.
				throw new ServerException("init mom client error...", e);
			}
			BindingLauncher.startJMXServer();
			if (log.isInfoEnabled()) {
				log.info("加载通讯机回路信息完成");
			}
		}
	}
}
