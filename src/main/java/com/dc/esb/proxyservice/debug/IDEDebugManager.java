/*
 * Keeps the IDE side of proxy-service debugging: breakpoints and a per-service step state (F6 or
 * F8) sit in static maps that isDebug reads. notifyContainerDebugModel posts the mode to the
 * console URL through the HttpClient that start creates. It then opens or closes two server
 * sockets. One has DataProcess handlers that answer "proxy#service" queries with isDebug. The
 * other has ShowDebugInfo handlers that store a stop's context and SDO bytes and pass them to the
 * registered callback. debugContinue sets the step state, takes the current stored stop and sends
 * its bytes to the container's callback address.
 */
package com.dc.esb.proxyservice.debug;

import com.dc.esb.container.core.sclite.trans.IEmbeddedContext;
import com.dc.esb.container.core.sclite.trans.PropertyBean;
import com.dc.esb.container.sclite.trans.ContextCoderDecoder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class IDEDebugManager {
	/**
	 * Proxy service name to "F6" or "F8"; a missing entry makes isDebug return false for every
	 * service of that proxy.
	 */
	private static Map<String, String> debugStates = new HashMap<String, String>();
	/**
	 * Proxy service name to its breakpointed sub-service names; addBreakPoint adds no duplicates,
	 * and the removal methods drop the key once the list is empty.
	 */
	private static Map<String, List<String>> breakPoints = new HashMap<String, List<String>>();
	private static boolean isDebugModel = false;
	private static int debugPort = 7776;
	private static int debugInfoPort = 7778;
	/**
	 * One run flag shared by both ServerStart accept loops, so setting it false ends both loops
	 * once their pending accept returns or fails.
	 */
	private static AtomicBoolean begin = new AtomicBoolean(true);
	/**
	 * Overwritten by every ShowDebugInfo message, so brokenPointCallbackInvoke answers the
	 * container that reported the latest stop.
	 */
	private static String containerCallbackIP = "";
	private static int containerCallbackPort = 8888;

	private static ShowDebugInfoCallBack showDebugInfoCallBack;
	/**
	 * Stored stops keyed "proxyName@nodeId"; ShowDebugInfo adds them and each debugContinue
	 * removes one.
	 */
	private static Map<String, DebugInfo> debugInfos = new HashMap<String, DebugInfo>();
	public static final String F6 = "F6";
	public static final String F8 = "F8";

	private static String esbConsoleUrl = "http://203.0.113.10:8081/esbconsole/debugtest";
	/**
	 * Key of the stop the next debugContinue removes and sends back; an empty value matches no
	 * stored stop.
	 */
	private static String currentPointName = "";
	private static ServerSocket server;
	private static Thread t;
	private static ServerSocket serverInfo;
	private static Thread tInfo;
	private static HttpClient httpClient;

	/**
	 * F6 stops at every sub-service, while F8 stops only at listed breakpoints. Example: with
	 * state F8 and breakpoints [A], isDebug(p, "A") is true and isDebug(p, "B") is false; with no
	 * state, both are false.
	 */
	public static boolean isDebug(String proxyServiceName, String serviceName) {
		if (F6.equals(debugStates.get(proxyServiceName))) {
			return true;
		} else if (F8.equals(debugStates.get(proxyServiceName))) {
			List<String> subs = breakPoints.get(proxyServiceName);
			if (subs == null) {
				return false;
			}
			return subs.contains(serviceName);
		} else {
			return false;
		}
	}

	public static boolean isDebugModel() {
		return isDebugModel;
	}

	public static void setDebugModel(boolean isDebugModel) {
		IDEDebugManager.isDebugModel = isDebugModel;
	}

	public static int getDebugPort() {
		return debugPort;
	}

	public static void setDebugPort(int debugPort) {
		IDEDebugManager.debugPort = debugPort;
	}

	public static int getDebugInfoPort() {
		return debugInfoPort;
	}

	public static void setDebugInfoPort(int debugInfoPort) {
		IDEDebugManager.debugInfoPort = debugInfoPort;
	}

	// 设置代理服务的调试状态(F6/F8)，并把当前断点信息回送给容器
	public static void debugContinue(String proxyServiceName, String state) {
		debugStates.put(proxyServiceName, state);
		// 从调试信息集合中删除当前断点信息
		DebugInfo info = debugInfos.remove(getCurrentPointName());
		if (debugInfos.size() > 0) {
			String key = debugInfos.keySet().iterator().next();
			int index = key.indexOf("@");
			setCurrentPointName(key.substring(0, index), key.substring(index + 1));
		}
		// The removed stop's stack and SDO bytes go to the container callback address given by the
		// last ShowDebugInfo message.
		if (info != null) {
			brokenPointCallbackInvoke(info.getStackInfo(), info.getSdo());
		} else {
			System.out.println("当前没有断点信息");
		}

	}

	public static Map<String, DebugInfo> getDebugInfos() {
		return debugInfos;
	}

	public static String getContainerCallbackIP() {
		return containerCallbackIP;
	}

	public static void setContainerCallbackIP(String containerCallbackIP) {
		IDEDebugManager.containerCallbackIP = containerCallbackIP;
	}

	public static int getContainerCallbackPort() {
		return containerCallbackPort;
	}

	public static void setContainerCallbackPort(int containerCallbackPort) {
		IDEDebugManager.containerCallbackPort = containerCallbackPort;
	}

	public static ShowDebugInfoCallBack getShowDebugInfoCallBack() {
		return showDebugInfoCallBack;
	}

	public static void setShowDebugInfoCallBack(ShowDebugInfoCallBack showDebugInfoCallBack) {
		IDEDebugManager.showDebugInfoCallBack = showDebugInfoCallBack;
	}

	/**
	 * The stop added last becomes current, so debugContinue takes the newest stop first; a
	 * repeated key replaces the earlier entry.
	 */
	public static void addDebugInfo(String pointName, DebugInfo info) {
		synchronized (debugInfos) {
			debugInfos.put(pointName, info);
			currentPointName = pointName;
			System.out.println("===================<addDebugInfo>:debugInfos.size=" + debugInfos.size());
		}

	}

	public static void setCurrentPointName(String proxyServiceName, String nodeId) {
		currentPointName = proxyServiceName + "@" + nodeId;
	}

	public static String getCurrentPointName() {
		return currentPointName;
	}

	public static String getEsbConsoleUrl() {
		return esbConsoleUrl;
	}

	public static void setEsbConsoleUrl(String esbConsoleUrl) {
		IDEDebugManager.esbConsoleUrl = esbConsoleUrl;
	}

	/**
	 * The first breakpoint of a proxy sets F8 only when no state exists yet, so an earlier F6 is
	 * kept.
	 */
	public static void addBreakPoint(String proxyServiceName, String serviceName) {
		List<String> subs = breakPoints.get(proxyServiceName);
		if (subs == null) {
			subs = new ArrayList<String>();
			subs.add(serviceName);
			breakPoints.put(proxyServiceName, subs);
			// 如果没有初始状态，则默认为F8断点状态
			if (!debugStates.containsKey(proxyServiceName)) {
				debugStates.put(proxyServiceName, F8);
			}
		} else {
			if (!subs.contains(serviceName)) {
				subs.add(serviceName);
			}
		}

	}

	/**
	 * Removing the last breakpoint of a proxy also drops its state, so isDebug then returns false
	 * for it even if the state was F6.
	 */
	public static void removeBreakPoint(String proxyServiceName, String serviceName) {
		List<String> subs = breakPoints.get(proxyServiceName);
		if (subs != null) {
			subs.remove(serviceName);
			if (subs.size() == 0) {
				breakPoints.remove(proxyServiceName);
				// 如果发布组件服务中断点全部清掉后，删除对应的状态
				debugStates.remove(proxyServiceName);// 将对应发布的组件服务调试状态删除
			}
		}
	}

	public static void removeBreakPointsByProxyServiceName(String proxyServiceName) {
		List<String> subs = breakPoints.get(proxyServiceName);
		if (subs != null) {
			subs.clear();
			breakPoints.remove(proxyServiceName);
			// 如果发布组件服务中断点全部清掉后，删除对应的状态
			debugStates.remove(proxyServiceName);// 将对应发布的组件服务调试状态删除
		}
	}

	public static void removeAllBreakPoints() {
		// Iterates over a copy of the keys because the loop removes entries from breakPoints
		// itself.
		for (String proxyServiceName : new ArrayList<String>(breakPoints.keySet())) {
			List<String> subs = breakPoints.get(proxyServiceName);
			if (subs != null) {
				subs.clear();
				breakPoints.remove(proxyServiceName);
				// 如果发布组件服务中断点全部清掉后，删除对应的状态
				debugStates.remove(proxyServiceName);// 将对应发布的组件服务调试状态删除
			}
		}
	}

	/**
	 * Must run before notifyContainerDebugModel, which posts through httpClient. The pool allows
	 * 20 connections per host, with 10000 ms connect and read timeouts and linger 0.
	 */
	static public void start() {

		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
		connectionManagerParams.setDefaultMaxConnectionsPerHost(20);// 增大最大连接数
		connectionManagerParams.setTcpNoDelay(true);
		connectionManagerParams.setStaleCheckingEnabled(true);
		connectionManagerParams.setLinger(0);
		connectionManagerParams.setSoTimeout(10000);// socket超时
		connectionManagerParams.setConnectionTimeout(10000);// 连接超时
		connectionManager.setParams(connectionManagerParams);
		httpClient = new HttpClient(connectionManager);
	}

	/**
	 * Shuts down the pooled connections made by start; nothing happens if start never ran.
	 */
	static public void stop() {
		if (httpClient != null) {
			((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown(); // 关闭连接池
		}
	}

	/**
	 * Reports the mode and this host's address to the console first. A failed post is only
	 * printed, and the sockets are still opened or closed afterwards.
	 */
	public static void notifyContainerDebugModel(boolean isDebug) {
		System.out.println("====================url:{" + getEsbConsoleUrl() + "}========================");
		PostMethod postMethod = new PostMethod(getEsbConsoleUrl());
		try {
			postMethod.addParameter("debug", String.valueOf(isDebug));
			postMethod.addParameter("ip", InetAddress.getLocalHost().getHostAddress());
			httpClient.executeMethod(postMethod); // 通知esbconsole后台
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		try {
			// 根据调试模式开启或关闭ServerSocket
			if (isDebug) {
				// The socket is made only when none exists, then bound to debugPort. Each true
				// call starts a new accept thread of type 1.
				if (server == null) {
					server = new ServerSocket();
				}

				server.bind(new InetSocketAddress(getDebugPort()));
				begin.set(true);
				t = new Thread(new ServerStart(server, 1));
				t.setDaemon(true);
				t.start();
			} else {
				// Closing then waiting for isClosed, and nulling the field, make the next true
				// call create a fresh ServerSocket to bind.
				if (server != null) {
					server.close();
					while (!server.isClosed()) {
						Thread.sleep(1000);
					}
					server = null;
				}
				// Clearing begin ends the accept loops, and t.stop ends this accept thread
				// directly.
				begin.set(false);
				if (t != null) {
					t.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// 根据调试模式开启或关闭ServerSocket
			if (isDebug) {
				// Same sequence for the info socket on debugInfoPort, whose accept thread is of
				// type 2 and hands connections to ShowDebugInfo.
				if (serverInfo == null) {
					serverInfo = new ServerSocket();
				}

				serverInfo.bind(new InetSocketAddress(getDebugInfoPort()));
				begin.set(true);
				tInfo = new Thread(new ServerStart(serverInfo, 2));
				tInfo.setDaemon(true);
				tInfo.start();
			} else {
				if (serverInfo != null) {
					serverInfo.close();
					while (!serverInfo.isClosed()) {
						Thread.sleep(1000);
					}
					serverInfo = null;
				}
				begin.set(false);
				if (tInfo != null) {
					tInfo.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Accepts connections until begin is false and runs each one on its own daemon thread: type 1
	 * uses DataProcess, and any other value uses ShowDebugInfo. A failed accept is printed and the
	 * loop checks begin again.
	 */
	static public class ServerStart implements Runnable {
		private ServerSocket server;
		private int dataType;

		/**
		 * @param server
		 * @param dataType=1:从IDE调试界面去发送F6,F8,并行收发。
		 *            dataType=2:从容器发过来上下文/SDO/stack
		 */
		public ServerStart(ServerSocket server, int dataType) {
			this.server = server;
			this.dataType = dataType;
		}

		public void run() {
			while (begin.get()) {
				Socket client;
				try {
					client = server.accept();
					Thread t = null;
					if (dataType == 1) {
						t = new Thread(new DataProcess(client));
					} else {
						t = new Thread(new ShowDebugInfo(client));
					}
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Handles one query per connection. The first parameter is split at its first '#', so
	 * "QueryAndFund#QueryAcctAmt" becomes isDebug("QueryAndFund", "QueryAcctAmt"). The reply is a
	 * one-parameter message of "true" or "false", and the socket is then closed.
	 */
	static public class DataProcess implements Runnable {
		private Socket client;

		public DataProcess(Socket client) {
			this.client = client;
		}

		public void run() {
			try {
				InputStream is = client.getInputStream();
				OutputStream os = client.getOutputStream();
				List<Object> params = MessageUtil.receiveMessage(is);// 收消息
				String serviceNames = (String) params.get(0);
				params.clear();
				int index = serviceNames.indexOf("#");
				String proxyServiceName = serviceNames.substring(0, index);
				String serviceName = serviceNames.substring(index + 1);
				boolean canDebug = isDebug(proxyServiceName, serviceName);
				System.out.println("proxyServiceName=" + proxyServiceName + ";" + "serviceName=" + serviceName
						+ ";canDebug=" + canDebug);
				MessageUtil.sendMessage(os, new Object[] { String.valueOf(canDebug) });// 发消息
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	static public class ShowDebugInfo implements Runnable {
		private Socket client;

		public ShowDebugInfo(Socket client) {
			this.client = client;
		}

		public void run() {
			try {
				System.out.println("before:freeMemory======" + Runtime.getRuntime().freeMemory() / 1024 + "k");
				System.out.println("before:maxMemory======" + Runtime.getRuntime().maxMemory() / 1024 + "k");
				InputStream is = client.getInputStream();
				List<Object> params = MessageUtil.receiveMessage(is);// 收消息

				// 0:上下文,1:SDO,2:回调IP,3:回调端口,4:代理服务名,5:节点ID
				byte[] context = (byte[]) params.get(0);
				byte[] sdo = (byte[]) params.get(1);
				// The callback address comes from each message, so the latest sender becomes the
				// target of debugContinue.
				IDEDebugManager.setContainerCallbackIP((String) params.get(2));
				IDEDebugManager.setContainerCallbackPort((Integer) params.get(3));
				String proxyName = (String) params.get(4);
				String nodeId = (String) params.get(5);
				params.clear();
				params = null;
				ShowDebugInfoCallBack callback = IDEDebugManager.getShowDebugInfoCallBack();
				DebugInfo info = new DebugInfo(context, sdo);
				// Storing happens before the callback check, so a stop is kept for debugContinue
				// even when no callback is registered.
				addDebugInfo(proxyName + "@" + nodeId, info);// 保存断点信息
				if (callback == null) {
					return;
				}
				callback.invoke(context, sdo, proxyName, nodeId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					System.out.println("after:freeMemory======" + Runtime.getRuntime().freeMemory() / 1024 + "k");
					System.out.println("after:maxMemory======" + Runtime.getRuntime().maxMemory() / 1024 + "k");
				}
			}
		}

	}

	/**
	 * Opens a new connection for every call, writes one two-parameter message, closes it and reads
	 * no reply. Connection or write errors are only printed.
	 */
	public static void brokenPointCallbackInvoke(byte[] context, byte[] sdo) {
		Socket client = null;
		try {
			client = new Socket(getContainerCallbackIP(), getContainerCallbackPort());

			OutputStream os = client.getOutputStream();
			MessageUtil.sendMessage(os, new Object[] { context, sdo });// 发消息
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null prop keeps the current values. Otherwise both port keys must hold integers, or
	 * Integer.parseInt throws, and esbConsoleUrl is taken as given, null included.
	 */
	public static void loadConfig(Properties prop) {
		if (prop != null) {
			setDebugPort(Integer.parseInt(prop.getProperty("debugPort")));// 默认7776
			setDebugInfoPort(Integer.parseInt(prop.getProperty("debugInfoPort")));// 默认7778
			setEsbConsoleUrl(prop.getProperty("esbConsoleUrl"));
		}
	}

	/**
	 * Reads the serialized List of encoded context strings that serializableContextStack writes,
	 * and decodes each into one map per stack level. Each property key maps to a text; e.g. name
	 * n, value v and depth 1 give "Name=n;\nValue=v;\nDepth=1". Returns null if reading fails.
	 */
	public static List<Map<String, String>> getContextStack(byte[] contexts) {
		try {
			List<Map<String, String>> rs = new ArrayList<Map<String, String>>();
			@SuppressWarnings("unchecked")
			List<String> stacks = (List<String>) MessageUtil.readObject(contexts);
			for (int i = 0; i < stacks.size(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				IEmbeddedContext current = ContextCoderDecoder.decode(stacks.get(i));
				Map<String, PropertyBean> values = current.getValues();
				StringBuffer sb = null;
				for (String key : values.keySet()) {
					PropertyBean bean = values.get(key);
					sb = new StringBuffer();
					sb.append("Name=").append(bean.getName()).append(";\n");
					sb.append("Value=").append(bean.getValue()).append(";\n");
					sb.append("Depth=").append(bean.getDepth());
					map.put(key, sb.toString());
					sb = null;
				}
				rs.add(map);
			}
			return rs;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the platform default charset, as serializableSDO does, so the two round-trip on one
	 * JVM.
	 */
	public static String getSDO(byte[] sdo) {
		return new String(sdo);
	}

	/**
	 * A non-List argument throws ClassCastException, which the IOException handler does not catch.
	 */
	public static byte[] serializableContextStack(Object stacks) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject((List<String>) stacks);
			oos.flush();
			byte[] rs = baos.toByteArray();
			baos.close();
			oos.close();
			return rs;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] serializableSDO(String sdo) {
		return sdo.getBytes();
	}

	/**
	 * Manual console run. After the initial mode switch and one breakpoint, each input line is
	 * read until "end": "6" and "8" call debugContinue, and "true" or "false" switches the debug
	 * mode.
	 */
	public static void main(String... strings) throws IOException {
		start();// 启动连接池
		notifyContainerDebugModel(false);
		notifyContainerDebugModel(true);
		addBreakPoint("QueryAndFund", "QueryAcctAmt");
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		while (!(line = br.readLine()).equals("end")) {
			if (line.equals("6")) {
				debugContinue("QueryCustomerInfo", IDEDebugManager.F6);
			} else if (line.equals("8")) {
				debugContinue("QueryCustomerInfo", IDEDebugManager.F6);
			} else if (line.equals("true")) {
				notifyContainerDebugModel(true);
			} else if (line.equals("false")) {
				notifyContainerDebugModel(false);
			}
		}

		notifyContainerDebugModel(false);
		stop();// 关闭连接池
	}

}
