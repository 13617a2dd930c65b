/*
 * Answers a client's main-server query with a "TEST_MAIN_FLOW_FINISH" message whose Properties map
 * TokenKeywords.MAINSERVER to the fixed value TokenKeywords.ISDEFAULTMAINSERVER. The request at
 * params index 1 is decoded under a class whitelist only to accept or refuse it. Its values are
 * not consulted, and a decode failure is printed with no reply sent.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 响应客户端的主服务器查询，返回默认主服务器标识。
 */
public class TestMainFlowService implements CommandProcessor
{
	boolean test = false;

	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {
				
		try {
			byte[] bs = (byte[]) params.get(1);
			Properties requestProperties = readProperties(bs);

			Object[] objs = new Object[2];

			// When test is true the reply carries empty Properties instead.
			if (test) {
				objs[0] = "TEST_MAIN_FLOW_FINISH";
				objs[1] = new Properties();
			} else {
				// The answer is the same for every request, so the reply does not depend on which
				// client asks.
				String isMainServer = TokenKeywords.ISDEFAULTMAINSERVER;

				Properties resultProperties = new Properties();
				resultProperties.put(TokenKeywords.MAINSERVER, isMainServer);
				objs[0] = "TEST_MAIN_FLOW_FINISH";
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

	private static final List<String> ACCEPTED_CLASSES = Arrays.asList(
			"java.util.Properties", "java.util.Hashtable", "java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Boolean");

	/**
	 * Decoding stops with InvalidClassException at the first class name outside ACCEPTED_CLASSES
	 * or at any proxy class. The stream is closed whether or not reading succeeds.
	 */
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
}
