/*
 * Selects the process-wide IClientDispatch named by the "esb.flowcontrol.impl" setting, defaulting
 * to this class, and rebuilds it when that setting changes. In this class, applying for and
 * returning tokens both go through sends. Tokens tagged "_local" are returned to the local
 * TokenManageDispatchImp, and other requests go to the remote server through Invoker when the
 * license allows. When the remote reports all broken for an application, a local token is issued
 * and tagged "_local" so that its later return is routed locally. Construction starts a one-second
 * timer that, while status is LOCAL, tries to get a socket client and switches status back to
 * SOCKET.
 */
package com.dc.esb.flowcontrol.impl.client;

import com.bis.impls.license.core.LicenseChecker;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.DimensionBean;
import com.dc.esb.flowcontrol.impl.TokenManageDispatchImp;
import com.dc.esb.flowcontrol.impl.util.TokenKeywords;
import com.dc.esb.flowcontrol.interfaces.IClientDispatch;
import com.dc.esb.flowcontrol.interfaces.ITokenSocketClient;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.Invoker;
import com.dc.esb.monitor.view.monitor.beans.flowserver.impl.FlowControlServerManager;
import com.renribex.impls.esb.ESBConfig;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class ClientDispatch implements IClientDispatch {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			ClientDispatch.class);
	/**
	 * Lock guarding dispath and currentClass replacement, also used by the timer when it changes
	 * status.
	 */
	private static Object object = new Object();
	private static IClientDispatch dispath = null;
	private static IClientDispatch defaultDispatch = null;
	/**
	 * The setting value dispath was built from, so getInstance can detect a changed setting.
	 */
	private static String currentClass = "";

	/**
	 * 流控所在集群
	 */
	private String cluster = "";
	/**
	 * The timer acts only while this is LOCAL.
	 */
	private Status status = Status.SOCKET;

	private ClientDispatch() {
		// 初始化Config参数
		TokenClientConfig.getConfig();
		this.cluster = ESBConfig.getConfig().getProperty("cluster.identify");
		// Plain method call, not a thread: it schedules a java.util.Timer whose thread is
		// non-daemon.
		new SocketClientTimer().run();
	}

	public static IClientDispatch getInstance() {
		   String className ="";
		   className = ESBConfig.getConfig().getProperty("esb.flowcontrol.impl");
			if(className == null || "".equals(className)){
				className = "com.dc.esb.flowcontrol.impl.client.ClientDispatch";
			}
         if(dispath == null){
        	synchronized(object){
        		if(dispath == null){
        		   currentClass = className;
        		   dispath = createInstance(className);
        		}
        	}
         } else {
        	 // A changed setting rebuilds under the lock; switching back to the default class
        	 // returns the cached defaultDispatch.
        	 if(!className.equals(currentClass)){
        		synchronized(object){
        		    currentClass = className;
        		    dispath = createInstance(className);
        		}
        	 }
         }
		return dispath;
	}

	private static IClientDispatch createInstance(String className) {
		IClientDispatch client = null;
		Class flowClass = null;
		if (className.equals("com.dc.esb.flowcontrol.impl.client.ClientDispatch")) {
			// Every createInstance call runs under the lock, so the default ClientDispatch is
			// constructed at most once.
			if (defaultDispatch == null) {
				client = new ClientDispatch();
				defaultDispatch = client;
			} else {
				client = defaultDispatch;
			}
		} else {
			try {
				flowClass = Class.forName(className);
				// Needs an accessible no-arg constructor; any failure is logged and null is
				// returned, which getInstance then hands out.
				client = (IClientDispatch) flowClass.newInstance();
			} catch (ClassNotFoundException e) {
				if (log.isDebugEnabled()) {
					log.debug("类：" + flowClass + "不存在");
				}
				log.error(e);
			} catch (InstantiationException e) {
				if (log.isDebugEnabled()) {
					log.debug("类：" + flowClass + "实例化失败");
				}
				log.error(e);
			} catch (IllegalAccessException e) {
				if (log.isDebugEnabled()) {
					log.debug("类：" + flowClass + "实例化失败");
				}
				log.error(e);
			}
		}
		return client;
	}

	/**
	 * 本地令牌直接归还本地流控；其余请求发往远程流控，远程不可用时申请令牌退回本地流控
	 */
	private Properties sends(Properties properties) {
		String local = "_local";
		Properties props = null;
		if(properties.containsKey(TokenKeywords.TOKENID)){
			String tokenid = properties.getProperty(TokenKeywords.TOKENID);
			// Example: tokenid "T1_local" becomes "T1"; "_local" has no regex metacharacters, so
			// replaceAll strips it literally.
			if(tokenid.indexOf(local) > -1){
				if (log.isDebugEnabled()) {
					log.debug("归还本地流控令牌");
				}
				properties.setProperty(TokenKeywords.TOKENID, properties.getProperty(TokenKeywords.TOKENID).replaceAll(local, ""));
				// ISCLIENT set to its own name marks the request as client-originated for the
				// local dispatcher.
				properties.setProperty(TokenKeywords.ISCLIENT, TokenKeywords.ISCLIENT);
				props = TokenManageDispatchImp.getInstance().process(properties);
				if(props == null){
					if (log.isDebugEnabled()) {
						log.error("归还令牌时返回值为NULL");
					}
				}
				return props;
			}
		}
		Object rs;
		// Without the flow licence the remote call is skipped and treated as all broken, so
		// applications fall back to local tokens.
		if(LicenseChecker.getLicenseInfo()!=null&&LicenseChecker.getLicenseInfo().isCanRunWithFlow()){
			rs = Invoker.doInvoke(properties);
		}else{
			System.out.println("您当前license远程流控功能不允许使用");
			rs = Invoker.ALLBROKEN;
		}
		// A null result is only logged; it matches neither branch below, so sends returns null.
		if (rs == null) {
			if (log.isErrorEnabled()) {
				log.error("申请令牌返回空,申请令牌出错！");
			}
		}
		// 远程流控不可用 则使用本地流控申请令牌
		if (Invoker.ALLBROKEN.equals(rs)
				&& TokenKeywords.REQUISITONPRO.equals(properties
						.getProperty(TokenKeywords.PROCESSTYPE))) {
			if (log.isDebugEnabled()) {
				log.debug("使用本地流控申请令牌");
			}
			properties.setProperty(TokenKeywords.ISCLIENT,
					TokenKeywords.ISCLIENT);
			props = TokenManageDispatchImp.getInstance().process(properties);
			if(props == null){
				if (log.isErrorEnabled()) {
					log.error("申请本地令牌结果为null");
				}
				return null;
			}
			if (props.containsKey(TokenKeywords.TOKENID)) {
				// Example: local id "T1" goes back as "T1_local", so its return is routed to the
				// local dispatcher.
				props.setProperty(TokenKeywords.TOKENID,
						props.getProperty(TokenKeywords.TOKENID) + local);
			}
			return props;
		} else if (rs instanceof Properties) {
			return (Properties) rs;
		}
		return props;
	}

	/**
	 * 把不是流控字段的数据去除
	 */
	@SuppressWarnings("unused")
	private Properties warpLocalProperties(Properties properties) {
		FlowControlServerManager manager = FlowControlServerManager
				.getInstance();
		Properties reqProp = new Properties();
		String value = null;
		DimensionBean[] priority = manager.getLocalPriority();
		for (DimensionBean bean : priority) {
			String key = bean.getName();
			// Composite dimension names join the present values with commas, e.g. key "a,b" with
			// a=1, b=2 gives "1,2".
			if (key.indexOf(",") != -1) {
				StringBuilder builder = new StringBuilder();
				String[] complexDimension = key.split(",");
				for (String dimension : complexDimension) {
					String dimensionValue = properties.getProperty(dimension);
					if (dimensionValue != null) {
						builder.append(dimensionValue).append(",");
					}
				}
				value = builder.deleteCharAt(builder.length() - 1).toString();
			} else {
				value = properties.getProperty(key);
			}
			// A missing value for an available dimension rejects the whole request with null;
			// unavailable ones are skipped.
			if (value == null && bean.isAvailable()) {
				String messsage = "维度" + key + "对应的关键字为：" + value;
				if (log.isErrorEnabled()) {
					log.error(messsage);
				}
				return null;
			}
			if (value != null) {
				reqProp.setProperty(key, value);
			}
		}
		String processtype = properties.getProperty(TokenKeywords.PROCESSTYPE);
		reqProp.setProperty(TokenKeywords.PROCESSTYPE, processtype);
		String clusterlocal = properties.getProperty("Cluster");
		reqProp.setProperty("Cluster", clusterlocal);
		reqProp.setProperty(TokenKeywords.ISCLIENT, TokenKeywords.ISCLIENT);
		return reqProp;
	}

	@Override
	public String getTokenID(Properties properties) {
		// Mutates the caller's Properties and, unlike getTokenProps, leaves "Cluster" untouched.
		properties.setProperty(TokenKeywords.PROCESSTYPE,
				TokenKeywords.REQUISITONPRO);
		Properties response = null;
		response = sends(properties);
		if (response == null) {
			return null;
		}
		return response.getProperty(TokenKeywords.TOKENID);
	}

	@Override
	public Properties getTokenProps(Properties reqProp) {
		reqProp.setProperty(TokenKeywords.PROCESSTYPE,
				TokenKeywords.REQUISITONPRO);
		// The cluster id comes from the "cluster.identify" setting.
		reqProp.setProperty("Cluster", cluster);
		return sends(reqProp);
	}

	@Override
	public boolean restoreTokenID(Properties reqProp) {
		if (log.isDebugEnabled()) {
			log.debug(" 回收令牌:" + reqProp.getProperty(TokenKeywords.TOKENID));
		}
		reqProp.setProperty(TokenKeywords.PROCESSTYPE,
				TokenKeywords.RESTOREPRO);
		Properties response = sends(reqProp);
		if (response == null) {
			return false;
		}
		String msg = response.getProperty(TokenKeywords.MESSAGE);
		// Any reply whose message is not "success", compared ignoring case, counts as failure.
		return "success".equalsIgnoreCase(msg);
	}

	/**
	 * Fixed set of named instances; equals compares names ignoring case.
	 */
	static class Status {
		public static final Status MAIN = new Status("MAIN");
		public static final Status BACK = new Status("BACK");
		public static final Status LOCAL = new Status("LOCAL");
		public static final Status SOCKET = new Status("socket");
		private String status;

		private Status(String status) {
			this.status = status;
		}

		public String value() {
			return this.status;
		}

		public boolean equals(Object object) {
			if (object instanceof Status) {
				String value = ((Status) object).value();
				return this.status.equalsIgnoreCase(value);
			}
			return false;
		}
	}

	/**
	 * 定时获取流控Socket连接
	 */
	class SocketClientTimer {

		/**
		 * 开启定时获取流控服务器Socket连接，每秒检查1次
		 */
		public void run() {
			if (log.isDebugEnabled()) {
				log.debug("客户端定时获取流控服务器Socket连接");
			}
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (Status.LOCAL.equals(ClientDispatch.this.status)) {
						if (log.isDebugEnabled()) {
							log.debug("客户端定时获取流控服务器Socket连接开始");
						}
						ITokenSocketClient client = SocketConnection.getInstatnce().getSocketClient();
						if(client!=null){
							synchronized (object) {
								// Switched back under the shared static lock.
								ClientDispatch.this.status = Status.SOCKET;
							}
							if (log.isDebugEnabled()) {
								log.debug("客户端定时器获取流控服务器Socket连接成功");
							}
							return;
						}
						if (log.isDebugEnabled()) {
							log.debug("客户端定时器获取流控服务器Socket连接失败");
						}
						if (log.isDebugEnabled()) {
							log.debug("客户端定时获取流控服务器Socket连接结束");
						}
					}
				}
			}, 1000, 1000);
		}
	}

}
