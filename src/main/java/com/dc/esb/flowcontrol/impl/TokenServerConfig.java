/*
 * Holds the token server's configuration as a single shared instance obtained through getConfig.
 * getProperty looks up a key in the ESB config first and falls back to a local Properties object.
 * The constructor seeds that object with isAdminServer and StartupTime, and reload adds the values
 * from flowcontrol_server_config.properties. The typed getters parse named keys: several return a
 * fixed default when the value is blank, while others throw NullPointerException when it is
 * absent.
 */
package com.dc.esb.flowcontrol.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.interfaces.ITokenServerConfig;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.interfaces.esb.IESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class TokenServerConfig  implements ITokenServerConfig {
	private static MyLog log = MyLogHelper.getFactory().getLog(TokenServerConfig.class);
	/**
	 * Static and shared across instances; setRoot, the constructor and reload each overwrite it.
	 */
	public static String appRoot =null;
	public IESBConfig esbconfig;
	public Properties props = new Properties();
	/**
	 * Lock object guarding the lazy creation of config in getConfig.
	 */
	private static final Object object = new Object();
	private static ITokenServerConfig config = null;

	public static void setRoot(String path) {
		appRoot = path;
	}

	public String getInstallRoot() {
		return appRoot;
	}

	/**
	 * The ESB config wins: props is consulted only when the ESB config returns null for the key.
	 */
	public String getProperty(String name) {
		String result = null;
		result = esbconfig.getProperty(name);
		if(result==null) {
			result = props.getProperty(name);
		}
		return result;
	}

	/**
	 * A blank value gives 100, and "20" gives 20. The trim applies only to the check, so " 20"
	 * reaches parseInt with its space and throws NumberFormatException.
	 */
	public int getSocketNum() {
		String socketNumStr = getProperty("socketNum");
		if (socketNumStr != null && !"".equals(socketNumStr.trim()))
			return Integer.parseInt(socketNumStr);
		else
			return 100;
	}

	/**
	 * 获得本地token管理服务的端口
	 * @return 本地token管理服务的端口
	 */
	public int getLocalPort() {
		String localPort = getProperty("localPort");
		if (localPort != null && !"".equals(localPort.trim()))
			return Integer.parseInt(localPort);
		// There is no default here; a missing port is reported as a NullPointerException carrying
		// a message.
		throw new NullPointerException("LOCALPORT is null");
	}

	/**
	 * token回收的时间间隔
	 * @return 默认10秒
	 */
	public long getTokenCallbackTime() {
		// The value is read as milliseconds, so the default of 10000 equals the 10 seconds stated
		// in the Javadoc.
		String tokenCallbackTime = getProperty("tokenCallbackTime");
		if (tokenCallbackTime != null && !"".equals(tokenCallbackTime.trim()))
			return Long.parseLong(tokenCallbackTime);
		else
			return 10000;
	}


	/**
	 * The null check is repeated inside the lock, so two threads that both saw null on their first
	 * call do not each build an instance.
	 */
	public static ITokenServerConfig getConfig(){
		if(config==null){
			synchronized(object){
				if(config==null){
					config = new TokenServerConfig();
				}
			}
		}
		return config;
	}

	private TokenServerConfig() {
		// Overwrites the static appRoot with the ESB install root, replacing any value set earlier
		// through setRoot.
		esbconfig = ESBConfig.getConfig();
		appRoot = esbconfig.getInstallRoot();
		// Defaults to "false" when the ESB config has no isAdminServer value, so isAdminServer
		// finds a value unless setIsAdminServer changes it.
		props.setProperty("isAdminServer", esbconfig.getProperty("isAdminServer","false"));
		props.put("StartupTime", String.valueOf(System.currentTimeMillis()));
	}

	private void reload() {
		log.debug("load flowcontrol_config.properties");
		// The install root is taken from the com.dc.install_path system property first, then from
		// appRoot, then from the ESB config.
		String instroot=System.getProperty("com.dc.install_path");
		FileInputStream fin=null;
		if(instroot==null){
			instroot=this.appRoot;
			if(log.isDebugEnabled())log.debug("Undefine  the parameter [-Dcom.dc.install_path],using specifid:"+this.appRoot);
		}
		if(instroot==null) instroot=ESBConfig.getConfig().getInstallRoot();
		try {
			// Reads <root>/conf/flowcontrol/flowcontrol_server_config.properties into props. Any
			// failure is logged and swallowed, so props keeps its earlier entries.
			fin = new FileInputStream(new File(instroot+File.separator + "conf"+File.separator+"flowcontrol","flowcontrol_server_config.properties"));
			this.props.load(fin);
		}catch(Exception ex){
			if (log.isErrorEnabled())log.error("Load system config error.",ex);
		} finally {
			// fin is still null if opening the file failed, and the catch-all absorbs the
			// resulting exception from close.
			try{fin.close();}catch(Exception ex){}
		}
		// appRoot is updated even when loading failed, and StartupTime is then reset to the
		// current time.
		appRoot = instroot;
		log.debug("the root path is: "+appRoot);
		props.put("StartupTime", String.valueOf(System.currentTimeMillis()));
	}
	/***
	 * 获得本地服务的名字
	 * @return
	 */
	public String getLocalName(){
		String localName = getProperty("localName");
		if (localName != null && !"".equals(localName.trim())) {
			return localName;
		}
		throw new NullPointerException("localName is null");
	}
	/**
	 * 判断是否为管理服务器
	 * @return
	 */
	public boolean isAdminServer(){
		// Reads props directly, bypassing the ESB config. Boolean parsing makes "TRUE" or "true"
		// true and any other non-blank text false.
		String isAdminserver = props.getProperty("isAdminServer");
		if (isAdminserver != null && !"".equals(isAdminserver.trim())) {
			return new Boolean(isAdminserver).booleanValue();
		}
		throw new NullPointerException("isAdminServer is null");
	}

	public void setIsAdminServer(boolean b){
		props.put("isAdminServer", String.valueOf(b));
	}
	
	/**
	 * 判断是否使用远程管理服务器
	 * @return
	 */
	public boolean useRemoteHost(){
		// Returns false when the value is absent or blank. Otherwise the same case-insensitive
		// "true" test as isAdminServer applies.
		String useRemote = getProperty("useRemoteHost");
		if (useRemote != null && !"".equals(useRemote.trim())) {
			return new Boolean(useRemote).booleanValue();
		}
		return false;
	}

	/**
	 * 获得远程服务的端口号
	 * @return
	 */
	public int getRemotePort(){
		String remotePort = getProperty("remotePort");
		if (remotePort != null && !"".equals(remotePort.trim())) {
			return Integer.parseInt(remotePort);
		}
		throw new NullPointerException("remotePort is null");
	}
	/***
	 * 获得远程服务的IP地址
	 * @return
	 */
	public String getremoteIP(){
		String remoteIP = getProperty("remoteIP");
		if (remoteIP != null && !"".equals(remoteIP.trim())) {
			return remoteIP;
		}
		throw new NullPointerException("remoteIP is null");
	}

	/**
	 * 查找服务启动的时间
	 * @return
	 */
	public String getStartupTime(){
		// The constructor always puts StartupTime into props, so this throws only if the ESB
		// config holds a blank StartupTime of its own.
		String startupTime = getProperty("StartupTime");
		if (startupTime != null && !"".equals(startupTime.trim())) {
			return startupTime;
		}
		throw new NullPointerException("startupTime is null");
	}

	public String getRemoteServiceName(){
		// The value is returned as is and may be null; the two getters below behave the same way.
		return getProperty("remoteServiceName");
	}

	public String getSleepTime(){
		return getProperty("sleepTime");
	}

	public String getSecuritySwitch(){
		return getProperty("securitySwitch");
	}

	public long getTokenCallbackPeriod() {
		String tokenCallbackPeriod = getProperty("tokenCallbackPeriod");
		if (tokenCallbackPeriod != null && !"".equals(tokenCallbackPeriod.trim()))
			return Long.parseLong(tokenCallbackPeriod);
		else
			return 1000;

	}
	
	/* 远程token管理服务器有效性验证周期  */
	public long getMainServerValiPeriod() {
		// Defaults to 10 when the value is blank; the unit is decided by the caller.
		String mainServerValiPeriod=getProperty("mainServerValiPeriod");
		if(mainServerValiPeriod!=null && !"".equals(mainServerValiPeriod.trim())){
			return Long.parseLong(mainServerValiPeriod);
		}else{
			return 10;
		}
	}

	/**
	 * socket读取超时
	 * @return
	 */
	public int getSocketReadTimeout() {
		// Stays 0 when the property is absent or blank.
		int result = 0;
		String timeout = getProperty("socket_read_timeout");
		if(timeout!=null && !"".equals(timeout.trim()))
			result=Integer.parseInt(timeout);
		return result;
	}

	/**
	 * 获得侦听其他ESB节点的端口
	 * @return 获得侦听其他ESB节点的端口 
	 */
	public int getDataPort() {
		String localPort = getProperty("dataPort");
		if (localPort != null && !"".equals(localPort.trim()))
			return Integer.parseInt(localPort);
		else
			throw new NullPointerException("DATAPORT is null");
	}
	
	/**
	 * 获得脉冲检测的间隔时间
	 * @return
	 */
	public long getPulseIntervalTime(){
		long time = 0l;
		String interval = getProperty("PulseIntervalTime");
		// A blank value is replaced by "1000" before parsing, so the result is 1000 unless the
		// property is set.
		if(null == interval || "".equals(interval.trim()))
			interval = "1000";
		time = Long.parseLong(interval);
		return time;
	}
}
