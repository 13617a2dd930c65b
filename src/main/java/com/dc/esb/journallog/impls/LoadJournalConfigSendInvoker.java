/*
 * Requests journal configuration from the admin service and applies it, but only when
 * esb.management is unset, empty or "true". The request body carries this node's location name.
 * The send is retried up to ten times until a reply arrives. A reply is parsed, merged into
 * JournalServiceConfig and then written raw to the autobak file. invoke returns null on every
 * path.
 */
package com.dc.esb.journallog.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.util.TransMSGTools;
import com.dc.esb.journallog.interfaces.IJournalConfigInvoker;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.client.IClientConfig;

import java.io.IOException;
import java.util.Properties;

public class LoadJournalConfigSendInvoker implements IJournalConfigInvoker {
	private static final MyLog log = MyLogHelper.getFactory().getLog(
													LoadJournalConfigSendInvoker.class);
	/**
	 * Read once when the invoker is constructed; it is the send target of every attempt.
	 */
	private String cluster = ESBConfig.getConfig().getProperty("cluster.identify");

	public Properties invoke(Properties propertiess) {
		String esbmanagement = ESBConfig.getConfig().getProperty("esb.management");
		if(esbmanagement == null || "".equals(esbmanagement)){
			esbmanagement = "true";
		}
		if(esbmanagement.equalsIgnoreCase("true")) {
			IClientConfig confg = null;
			Properties respProps = null;
			try {
				confg = ClientConfig.getInstance();
			} catch (Throwable t) {
				if (log.isErrorEnabled()) {
					log.error("get client configuration failed : ", t);
				}
			}
			ConsumerClient client = ConsumerClient.getInstance();// 客户端代理类
			client.setConfig(confg); // 传递容器配置文件参数
			Properties props = new Properties();
			IClientConfig conf = null;
			try {
				conf = ClientConfig.getInstance();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// If ClientConfig.getInstance failed above, conf is null here, and the
			// NullPointerException escapes invoke because it is outside any try.
			props.setProperty("locationName", conf.getLocation());
			byte[] sendBytes = null;
			try {
				sendBytes = TransMSGTools.unpackProps(props, "UTF-8");
			} catch (IOException e1) {
				if (log.isErrorEnabled()) {
					log.error(e1);
				}
			}
			byte[] replyData = null;
			// Each attempt that throws or returns null decrements the count, with no wait beyond
			// the send timeout. After ten failures replyData is still null when it reaches
			// packProps, and any Throwable from there on is only logged.
			int maxtrycount = 10;//重试次数
			try {
				while (maxtrycount > 0) {
					Properties header = new Properties();
					header.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
					header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
					header.setProperty("MXSD_ADMIN_SUB_TYPE", "LOADJOURNALCONFIGCOMMAND");
					header.setProperty("MXSD_DISTINCT_TO", "adminSrv");
					try {
						replyData = client.send(cluster, "SystemAdminService",
							sendBytes, ESBConfig.getConfig().getSleepTime(), header);
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("adatper exception : ", e);
						}
					}
					if (replyData != null) {
						break;
					} else {
						maxtrycount--;
					}
				}

				// The file is saved only after parsing and merging succeed, so a reply that cannot
				// be applied is not written to disk.
				respProps = TransMSGTools.packProps(replyData);
				((JournalServiceConfig) JournalServiceConfig.getConfig()).setJournalConfig(respProps);
				JournalServiceConfig.saveToFile(replyData);

			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
					log.error("adatper exception : ", e);
				}
			}
		}
		return null;
	}
}
