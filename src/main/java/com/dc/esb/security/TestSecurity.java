/*
 * Runs a local round trip through the channel security layer. It starts the consumer listener and
 * the server-side auth singleton, logs a client channel in, and encrypts a request on the client.
 * The server then decrypts the request and encrypts a reply on the same session, and the client
 * decrypts that reply. The calls in main must run in this order: sendDataToServer needs the
 * singleton that startServer creates, and it needs the session ID that the client's encrypt puts
 * first in the cipher array.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthClient2;
import com.dc.esb.security.principals.ChannelBasicPrincipal;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ClientConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IClientConfig;
import com.renribex.interfaces.esb.client.IServiceHandler;

import java.io.IOException;
import java.security.Principal;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**************************************************************************************************
 * <p>
 * Description: 测试类
 * </p>
 * 
 **************************************************************************************************/
public class TestSecurity {
	/**
	 * Used only by startListener to log configuration and startup failures.
	 */
	static MyLog logger = MyLogHelper.getFactory().getLog(TestSecurity.class);

	public static void main(String[] args) throws Exception {
		TestSecurity test = new TestSecurity();
		test.startServer();

		test.clientLogin();

		// 生成请求数据
		Object[] reqPlains = new String[] { "SampleUserXYZ" };
		// The first element of the returned array is the session ID. sendDataToServer splits it
		// off from the cipher data that follows.
		Object[] reqCipers = test.authClient.encrypt(reqPlains);

		// 发送数据并返回响应密文数据
		Object[] respCipers = test.sendDataToServer(reqCipers);
		// 解密响应密文数据
		Object[] respPlains = test.authClient.decrypt(respCipers);

		System.out.println("响应明文数据：");
		for (int i = 0; i < respPlains.length; i++) {
			System.out.println(respPlains[i]);
		}
	}

	/**
	 * Stays null until clientLogin assigns it, and main uses it for both encrypt and decrypt.
	 */
	private IAuthClient2 authClient = null;

	private void startServer() {
		System.setProperty("com.dc.install_path", "D:\\bea\\user_projects\\esb_config\\in_conf");

		try {
			startListener();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		// 服务器端操作
		EsbAuthServer2 authServer = EsbAuthServer2.getInstance();
		// Construction, login and session loading happen only when no instance exists yet, so a
		// second call reuses the existing server unchanged.
		if (authServer == null) {
			String clientfilename = "D:\\bea\\user_projects\\esb_config\\in_conf\\security\\kclient.keystore";
			String clientpassword = "password";
			String trustfilename = "D:\\bea\\user_projects\\esb_config\\in_conf\\security\\tclient.keystore";
			String trustpassword = "password";
			boolean useSsl = false;
			EsbAuthServer2.construct("127.0.0.1", 1000, 999, clientfilename, clientpassword, trustfilename,
					trustpassword, useSsl, "securitySrv");
			authServer = EsbAuthServer2.getInstance();

			Principal principal = new ChannelBasicPrincipal("local_in", "password");
			EsbSubject subject = new DefaultEsbSubject(principal);
			// A failed login is only printed, and loadClientSessions still runs afterwards.
			if (!authServer.connect(subject)) {
				System.out.println("服务端登录失败");
			}
			authServer.loadClientSessions();
		}
	}

	private void clientLogin() {
		// 客户端生成请求
		String clientfilename = "D:\\temp\\kclient.keystore";
		String clientpassword = "password";
		String trustfilename = "D:\\temp\\tclient.keystore";
		String trustpassword = "password";
		boolean useSsl = false;
		Principal principal = new ChannelBasicPrincipal("Channel-2", "password");
		EsbSubject subject = new DefaultEsbSubject(principal);
		// Uses the same host and port numbers passed to EsbAuthServer2.construct, so the client
		// talks to that server.
		authClient = new EsbAuthClient2("127.0.0.1", 1000, 999, clientfilename, clientpassword, trustfilename,
				trustpassword, useSsl);
		// On failure authClient stays assigned, and main still goes on to encrypt with it.
		if (!authClient.connect(subject)) {
			System.out.println("客户端登录失败");
		}
	}

	/**
	 * 发送数据到服务端，并返回响应密文数据
	 * 
	 * @param cipherDatas
	 *            请求密文数据（首元素为会话ID）
	 * @return
	 * @throws Exception
	 */
	private Object[] sendDataToServer(Object[] cipherDatas) throws Exception {
		EsbAuthServer2 authServer = EsbAuthServer2.getInstance();
		// The first element must be a String session ID. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		String sessionId = (String) cipherDatas[0];

		// Drops the session ID and keeps the rest in order. For example, an input of length 3
		// gives length 2, holding input elements 1 and 2.
		Object[] actualCipherDatas = new Object[cipherDatas.length - 1];
		for (int i = 0; i < actualCipherDatas.length; i++) {
			actualCipherDatas[i] = cipherDatas[i + 1];
		}
		Object[] plainDatas = authServer.DecryptClientData(sessionId, actualCipherDatas);

		System.out.println("解密后请求数据：");
		for (int i = 0; i < plainDatas.length; i++) {
			System.out.println(plainDatas[i]);
		}

		// 服务器处理请求
		return authServer.EncryptClientData(sessionId, new String[] { "success" });
	}

	/**
	 * 
	 * 模拟ESB容器启动Channel
	 * 
	 * @throws JMSException
	 * 
	 */
	private void startListener() throws JMSException {
		// Stays null if the property is missing or instantiation fails, and it is still passed to
		// startProviderListener below.
		IServiceHandler handler = null;
		ConsumerClient listener = null;
		IClientConfig cf = null;

		String handerImplName = ESBConfig.getConfig().getProperty("com.renribex.esb.client.service.invoker");

		if (handerImplName == null) {
			logger.error("There is no implement class configuration for serviceHander");// 配置文件没有配置请求处理实现类

		} else {
			try {
				// Loads the class named in configuration by reflection, which needs a public
				// no-argument constructor.
				handler = (IServiceHandler) Class.forName(handerImplName).newInstance();
			} catch (Throwable e) {
				// Catches Throwable, so any loading or constructor failure is only logged.
				logger.error(e);
			}
		}
		try {
			listener = ConsumerClient.getInstance();

			cf = ClientConfig.getInstance();
			listener.setConfig(cf);
			// Every exception caught below is logged and swallowed, so startServer continues with
			// the server setup even if the listener did not start.
			listener
					.startProviderListener(handler, ESBConfig.createThreadPool("pool-TestSecurity"), null);
		} catch (IOException e) {
			logger.error(e);
		} catch (SAXException e) {
			logger.error(e);
		} catch (ParserConfigurationException e) {
			logger.error(e);
		} catch (JMSException e) {
			logger.error(e);
		} catch (UnknowServiceException e) {
			logger.error(e);
		} catch (NamingException e) {
			logger.error(e);
		}
	}
}
