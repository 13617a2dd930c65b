/*
 * Answers a client's connection test, used as its pulse, with a "TEST_CONNECT_CLIENT" message
 * carrying Message=success. The request bytes at params index 1 are decoded under a class
 * whitelist. None of their values are read, but a request that fails to decode gets no reply,
 * because the exception is printed and the method ends. For pulse connections, type "2", the
 * Server's pulse time is refreshed to now.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class TestConnectServerService implements CommandProcessor {

	private static MyLog logger = MyLogHelper.getFactory().getLog(
			TestConnectServerService.class);

	/**
	 * The request stream may name only these classes; readProperties throws InvalidClassException
	 * for any other and for every proxy class.
	 */
	private static final List<String> ACCEPTED_CLASSES = Arrays.asList(
			"java.util.Properties", "java.util.Hashtable", "java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Boolean");

	private static Properties readProperties(byte[] bs) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!ACCEPTED_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in request");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
				throw new InvalidClassException("proxy classes are not accepted in request");
			}
		};
		try {
			return (Properties) ois.readObject();
		} finally {
			ois.close();
		}
	}
	
	/**
	 * 是否为单元测试
	 */
	boolean test = false;
	
	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {

		try {
			
			byte[] bs = (byte[]) params.get(1);
			Properties requestProperties = readProperties(bs);
			
			Object[] objs = new Object[2];

			// When test is true no Server cast happens and the reply carries empty Properties.
			if (test) {
				objs[0] = "TEST_CONNECT_CLIENT";
				objs[1] = new Properties();
			} else {
				// 连接成功
				Server server = (Server) sendservice;
				
				// The debug message names the client location stored on the Server when the
				// connection was initialized.
				if (logger.isDebugEnabled()) {
					logger.debug("收到客户端：" + server.getClientLocation()
							+ "的脉冲信息");
				}
				
				// 更新该客户端脉冲时间
				if (server.getServerType().equals("2")) {
					// Only type "2" connections get their pulse time set; other types reply
					// without touching the Server.
					server.setCurrentPulseTime(System.currentTimeMillis());
				}

				Properties resultProperties = new Properties();
				resultProperties.setProperty("Message", "success");
				objs[0] = "TEST_CONNECT_CLIENT";
				objs[1] = resultProperties;
			}
			sendservice.asynSendMessage(objs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public Object executeService(SendService sendservice, String command, List params) {
		return null;
	}
}
