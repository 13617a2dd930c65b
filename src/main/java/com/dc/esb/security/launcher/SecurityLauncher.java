/*
 * Starts the security center in a fixed order. It first starts the ESB consumer client's provider
 * listener with a configured service handler. It then creates three security-center listeners,
 * initializes the trust store and user security configuration, and runs each listener on its own
 * thread. The starting thread blocks until all three report running, and stop shuts them down.
 */
package com.dc.esb.security.launcher;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.security.EsbSecurityCenterDataListener;
import com.dc.esb.security.EsbSecurityCenterListener;
import com.dc.esb.security.EsbSecurityCenterSslListener;
import com.dc.esb.security.JACUtil;
import com.dc.esb.security.userconfig.UserSecurityConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.IOException;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SecurityLauncher implements Runnable {
	static MyLog log = MyLogHelper.getFactory().getLog(SecurityLauncher.class);
	/**
	 * Set by start and read by the listener threads and by stop. Stop resets each one to null, so
	 * a second call does nothing.
	 */
	private EsbSecurityCenterListener authListener = null;
	private EsbSecurityCenterSslListener authSslListener = null;
	private EsbSecurityCenterDataListener authDataListener = null;

	public void run() {
		start();
	}

	private void start() {

		System.out.println("开始启动渠道认证中心............");
		try {
			startListener();
		} catch (JMSException e1) {
			e1.printStackTrace();
		}
		// All three listeners are assigned before any thread starts, because each anonymous
		// Runnable reads its field only when it runs.
		authListener = new EsbSecurityCenterListener();
		authSslListener = new EsbSecurityCenterSslListener();
		authDataListener = new EsbSecurityCenterDataListener();
		// 初始化信任库
		JACUtil.getInstance(null);
		// 初始化安全配置
		UserSecurityConfig.getInstance();
		
		new Thread(new Runnable() {
			public void run() {
				authListener.startListener();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				authSslListener.startListener();
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				authDataListener.startListener();
			}
		}).start();

		// 等待三个监听全部启动
		while (!authListener.isRunning() || !authSslListener.isRunning() || !authDataListener.isRunning()) {
			try {
				// Polls every two seconds with no time limit. An interrupt is logged and the loop
				// keeps waiting, so start returns only when all three listeners report running.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				System.out.println("认证中心启动失败:" + e.getMessage());
				log.error(e);
			}
		}
		System.out.println("启动渠道认证中心完成............");
	}

	public void stop() {
		if (authListener != null) {
			authListener.stopListener();
			authListener = null;
		}
		if (authSslListener != null) {
			authSslListener.stopListener();
			authSslListener = null;
		}
		if (authDataListener != null) {
			authDataListener.stopListener();
			authDataListener = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void startListener() throws JMSException{
		IServiceHandler handler = null;
		// The handler class name is read from the com.renribex.esb.client.service.invoker
		// property. If the name is missing or the class cannot be instantiated, handler stays null
		// and is still passed to the provider listener.
		String handerImplName = ESBConfig.getConfig().getProperty(
				"com.renribex.esb.client.service.invoker");
		if (handerImplName == null) {
			log
					.error("There is no implement class configuration for serviceHander");
		} else {
			try {
				handler = (IServiceHandler) Class.forName(handerImplName)
						.newInstance();
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		
		IClientConfig cf=null;
		try {
			cf = ClientConfig.getInstance();
			// The client configuration is set on the consumer client before its provider listener
			// is started with a named thread pool. Each checked failure is printed and startup
			// continues.
			ConsumerClient.getInstance().setConfig(cf);
			ConsumerClient.getInstance().startProviderListener(
					handler,
					ESBConfig
							.createThreadPool("pool-SecurityLauncher-ProviderListener"),
					null);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		} catch (UnknowServiceException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}
}
