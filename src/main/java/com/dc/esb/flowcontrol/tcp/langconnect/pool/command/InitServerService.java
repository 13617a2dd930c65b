/*
 * Answers a client's initialization request on a server connection. It decodes the request
 * Properties, records the client's location, server type and timestamp on the Server, and replies
 * with an "INVOKE_INIT_CLIENT" message. Connections of type "2" are also stamped with the current
 * pulse time, added once to ServerListener's client-location list and sent the pulse interval.
 * readProperties limits decoding to a fixed list of JDK classes. Any failure is printed and no
 * reply is sent.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.command;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.TokenServerConfig;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.CallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.SendService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.process.CommandProcessor;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.Server;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.connect.ServerListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 此服务响应客户端发起的初始化请求
 * 
 */
public class InitServerService implements CommandProcessor
{
	/**
	 * 是否为单元测试
	 */
	boolean test = false;
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(
			InitServerService.class);

	/**
	 * Class names the request stream may contain; resolveClass rejects any other name with
	 * InvalidClassException before the class is loaded.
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
	
	@Override
	public void asynExecuteService(SendService sendservice, String command,
			List params, CallBackService callBackService) {
		try {
			// Index 1 of params must hold the serialized request bytes; another type fails the
			// cast and ends the call without a reply.
			byte[] bs = (byte[]) params.get(1);
			Properties requestProperties = readProperties(bs);
			Object[] objs = new Object[2];
			// When test is true the Server is left untouched and the reply carries empty
			// Properties.
			if (test) {
				objs[0] = "INVOKE_INIT_CLIENT";
				objs[1] = new Properties();
			} else {
				// 初始化客户端的连接
				Server server = (Server) sendservice;
				server.setClientLocation(requestProperties
						.getProperty("ClientLocation"));
				server.setServerType(requestProperties.getProperty("ServerType"));
				server.setTimeStamp(requestProperties
						.getProperty("TimeStamp"));

				// Runs only after the three setters, so stopServers receives this connection's new
				// timestamp and location.
				ServerListener.getInstance()
						.stopServers(server.getTimeStamp(),
								server.getClientLocation());

				// 若当前连接为脉冲连接,则添加到脉冲客户端集合中
				if (server.getServerType().equals("2")) {
					if (log.isDebugEnabled())
						log.debug("Init a new pulse server");
					server.setCurrentPulseTime(System.currentTimeMillis());
					// The contains check keeps each location in the list at most once when a
					// client initializes again.
					if (!ServerListener.getInstance().getClientLocations()
							.contains(server.getClientLocation()))
						ServerListener.getInstance().getClientLocations()
								.add(server.getClientLocation());
				}

				// 返回初始化标识
				Properties resultProperties = new Properties();
				resultProperties.setProperty("Message", "success");
				// The interval comes from TokenServerConfig as a number turned into text, e.g.
				// 5000 becomes "5000".
				if (server.getServerType().equals("2")) {
					// 给出脉冲间隔时间
					resultProperties.setProperty("PulseIntervalTime",
							String.valueOf(TokenServerConfig.getConfig()
									.getPulseIntervalTime()));
				}
				objs[0] = "INVOKE_INIT_CLIENT";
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
