/*
 * Acts as the server side of secure communication. construct builds one instance, and getInstance
 * returns null until it has run. Per-session subjects and per-user security beans sit in
 * synchronized maps. These maps are replaced in bulk by loadClientSessions, changed one entry at a
 * time by the update methods, and filled on a session cache miss by asking the security center.
 * validateSessionId, EncryptClientData and DecryptClientData each look up a session, check its
 * timeout and then check the user or run JACUtil. Every call to the security center goes through
 * sendAuthRequest, which sends a serialized DataSerializable through ConsumerClient.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthServer2;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * 加密服务器必须构造后才能使用
 */
public class EsbAuthServer2 extends EsbAuthClient2 implements IAuthServer2 		 {

	static MyLog log = MyLogHelper.getFactory().getLog(EsbAuthServer2.class);
	
	private static EsbAuthServer2 instance = null;
	
	public static void construct(String address, int port, int sslport,
			String clientfilename,String clientpassword,
			String trustfilename, String trustpassword,
			boolean useSsl, String securityCenterLocationId){
		// Only the first call builds the instance; later calls and their arguments are ignored.
		// securityCenterLocationId becomes the routing target that sendAuthRequest uses.
		if(instance==null){
			instance = new EsbAuthServer2(address, port, sslport,
					clientfilename, clientpassword, trustfilename, trustpassword, useSsl);
			instance.securityCenterLocationId = securityCenterLocationId;
		}
	}
	
	public static EsbAuthServer2 getInstance(){
		if(instance==null){
			logger.info("安全通讯服务端未构造");
		}
		return instance;
	}
	
	
	private String securityCenterLocationId = null;
	//加密客户端信息清单
	private Map<String, EsbSubject> clientSubjects = null;
	//加密客户端配置信息
	private Map<String, UserSecurityBean> clientSecurityBeans = null;

	private EsbAuthServer2(String address, int port, int sslport,
			String clientfilename,
			String clientpassword,
			String trustfilename, 
			String trustpassword,
			boolean useSsl) {		 
		super(address, port, sslport, clientfilename, clientpassword,
				trustfilename, trustpassword, useSsl);
		this.clientSubjects = Collections.synchronizedMap(new HashMap<String, EsbSubject>());
		this.clientSecurityBeans = Collections.synchronizedMap(new HashMap<String, UserSecurityBean>());
	}

	@Override
	public Map<String, EsbSubject> getClientEsbSubjects() {
		return this.clientSubjects;
	}

	@Override
	public Map<String, UserSecurityBean> getClientUserSecurityBeans() {
		return this.clientSecurityBeans;
	}

	/**
	 * Returns "" when the session is valid and otherwise an error code. Checks run in order: the
	 * user has a security bean, the session is found in the cache or the center, the session has
	 * not expired, and its principal name matches userId ignoring case. An exception from the
	 * center is returned as its message.
	 */
	@Override
	public String validateSessionId(String sessionId, String userId) {
		String result = "";
		EsbSubject subject = null;
		if (!this.clientSecurityBeans.containsKey(userId)) {
			result = "ESB-E-000037";
			return result;
		}
		subject = this.clientSubjects.get(sessionId);
		if (subject == null) {
			try {
				subject = this
						.receiveEsbSubjectFromSecurityCenter(sessionId);
				if (subject == null) {
					result = "ESB-E-000038";
					return result;
				}
				this.clientSubjects.put(subject.getSessionId(), subject);
			} catch (Exception e) {
				result = e.getMessage();
				return result;
			}
		}
		long currentTime = System.currentTimeMillis();
		if (subject.getTimeout() == 0) {
			// do nothing,session一直有效
		} else {
			// Timeout is in seconds and stored time in milliseconds. For example, a stored time of
			// 1,000,000 with timeout 30 expires once currentTime passes 1,030,000. Unlike encrypt
			// and decrypt, this check does not refresh the stored time.
			if (currentTime > subject.getCurrentTime()
					+ subject.getTimeout() * 1000L) {
				result = "ESB-E-000017";
				return result;
			}
		}
		if (!subject.getPrincipal().getName().equalsIgnoreCase(userId)) {
			result = "ESB-E-000039";
			return result;
		}
		return result;
	}

	@Override
	public void loadClientSessions() {
		// Requires the inherited esbSubject to have authenticated successfully, since the requests
		// below go to the security center.
		if(this.esbSubject == null||esbSubject.getResult().isSuccessful() ==false){
			logger.error("安全通讯客户端未通过认证，不能和认证中心通讯");
			return;
		}
		// 获取认证中心的所有用户的session
		DataSerializable ds = new DataSerializable();
		ds.setProperty("RequestName", "GetAllSessions");
		ds = this.sendAuthRequest(ds);
		if(ds == null){
			logger.error("获取认证中心sessions失败");
			return;
		}
		if("success".equalsIgnoreCase(ds.getProperty("MESSAGE"))) {
			// Replaces the whole session map with the center's map wrapped as synchronized. If the
			// bean request below then fails, the new sessions stay but the old beans are kept.
			this.clientSubjects = Collections.synchronizedMap((Map<String, EsbSubject>) ds.getFromList(0));
		}else{
			logger.error("获取认证中心sessions失败");
			return;
		}
		ds = new DataSerializable();
		ds.setProperty("RequestName", "getAllUserSecurityBeans");
		ds = this.sendAuthRequest(ds);
		if(ds == null){
			logger.error("获取认证中心UserSecurityBean失败");
			return;
		}
		if("success".equalsIgnoreCase(ds.getProperty("MESSAGE"))) {
			// Beans are keyed by name, the same key validateSessionId checks against userId.
			this.clientSecurityBeans = Collections.synchronizedMap((Map<String, UserSecurityBean>) ds.getFromList(0));
		}else{
			logger.error("获取认证中心UserSecurityBean失败");
			return;
		}
	}

	@Override
	public synchronized void updateClientEsbSubject(String guidType,EsbSubject subject) {
		if (logger.isDebugEnabled()) {
			logger.debug("更新客户端subject，guidType=" + guidType + " subject="
					+ subject.toString());
		}
		// Only "insert", "update" and "delete" change the map; any other guidType does nothing. An
		// existing entry with the same session id is overwritten.
		if (guidType.equals("insert") || guidType.equals("update")) {
			this.clientSubjects.put(subject.getSessionId(), subject);
		}
		if (guidType.equals("delete")) {
			this.clientSubjects.remove(subject.getSessionId());
		}
	}

	public synchronized void updateClientSecurityBean(String guidType,
			UserSecurityBean userSecurityBean) {
		if (logger.isDebugEnabled()) {
			logger.debug("userSecurityBean，guidType=" + guidType
					+ " userSecurityBean=" + userSecurityBean.toString());
		}

		// Keyed by bean name; "delete" removes the entry with that name, whatever the rest of the
		// bean holds.
		if (guidType.equals("insert") || guidType.equals("update")) {
			this.clientSecurityBeans.put(userSecurityBean
					.getName(), userSecurityBean);
		}
		if (guidType.equals("delete")) {
			this.clientSecurityBeans
					.remove(userSecurityBean.getName());
		}
	}

	@Override
	public Object[] EncryptClientData(String sessionId,
			Object[] plainDatas) throws Exception {
		Object[] result = null;
		Object[] cipherDatas = null;
		EsbSubject subject = null;
		if (logger.isDebugEnabled()) {
			logger.debug("使用客户端subject加密操作开始，sessionId=" + sessionId);
			for (Object item : plainDatas) {
				logger.debug("明文数据：" + item.toString());
			}
		}
		// An empty or null input fails with ESB-E-000021 before any session lookup.
		if (plainDatas == null || plainDatas.length == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("加密的明文数组为null");
			}
			throw new Exception("ESB-E-000021");
		}
		subject = this.clientSubjects.get(sessionId);

		if (subject == null) {
			subject = this.receiveEsbSubjectFromSecurityCenter(sessionId);
			if (subject == null) {
				return null;
			}
			this.clientSubjects.put(subject.getSessionId(), subject);
		}
		// 更新session当前时间
		long currentTime = System.currentTimeMillis();
		if (subject.getTimeout() == 0) {
			// do nothing,session一直有效
		} else {
			if (currentTime > subject.getCurrentTime()
					+ subject.getTimeout() * 1000L) {
				if (logger.isDebugEnabled()) {
					logger.debug("session超时，sessionId=" + sessionId);
				}
				// An expired session raises ESB-E-000018 and is left in the cache.
				throw new Exception("ESB-E-000018");
			}
		}
		// Refreshing the last-activity time here means each successful encryption extends the
		// session by another full timeout.
		subject.setCurrentTime(currentTime);
		cipherDatas = JACUtil.getInstance(null).createEncryptArray(
				subject, plainDatas);
		// A null result from JACUtil is turned into ESB-E-000021.
		if (cipherDatas == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("加密明文失败！");
			}
			throw new Exception("ESB-E-000021");
		}
		result = cipherDatas;
		return result;
	}

	@Override
	public Object[] DecryptClientData(String sessionId,
			Object[] cipherDatas) throws Exception {
		Object[] result = null;
		Object[] plainDatas = null;
		EsbSubject subject = null;
		if (logger.isDebugEnabled()) {
			logger.debug("使用客户端subject解密操作开始，sessionId=" + sessionId);
			for (Object item : cipherDatas) {
				logger.debug("密文数据：" + item.toString());
			}
		}
		if (cipherDatas == null || cipherDatas.length == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("解密的密文数组为null");
			}
			throw new Exception("ESB-E-000021");
		}
		subject = this.clientSubjects.get(sessionId);

		if (subject == null) {
			subject = this.receiveEsbSubjectFromSecurityCenter(sessionId);
			if (subject == null) {
				return null;
			}
			this.clientSubjects.put(subject.getSessionId(), subject);
		}
		// 更新session当前时间
		long currentTime = System.currentTimeMillis();
		if (subject.getTimeout() == 0) {
			// do nothing,session一直有效
		} else {
			if (currentTime > subject.getCurrentTime()
					+ subject.getTimeout() * 1000L) {
				if (logger.isDebugEnabled()) {
					logger.debug("session超时，sessionId=" + sessionId);
				}
				throw new Exception( "ESB-E-000018");
			}
		}
		// As in encryption, a successful lookup slides the session's expiry forward.
		subject.setCurrentTime(currentTime);

		// Each element is decrypted separately, so the output has the same length and order as the
		// input.
		plainDatas = new Object[cipherDatas.length];
		for (int i = 0; i < plainDatas.length; i++) {
			plainDatas[i] = JACUtil.getInstance(null).createDecryptObject(
					subject, cipherDatas[i]);
		}
		result = plainDatas;
		return result;
	}

	/**
	 * Fetches one session subject from the security center. It throws ESB-E-000001 when no reply
	 * arrives or the reply's MESSAGE is not "success". It throws ESB-E-000018 when the reply
	 * succeeds but holds no subject.
	 */
	private EsbSubject receiveEsbSubjectFromSecurityCenter(String sessionId)
			throws Exception {
		EsbSubject result = null;
		DataSerializable ds = new DataSerializable();
		ds.setProperty("RequestName", "GetSession");
		ds.setProperty("RequestParameter", sessionId);
		ds = this.sendAuthRequest(ds);
		if(ds == null){
			if (logger.isDebugEnabled()) {
				logger.debug("不能连接认证中心，获取数据失败");
			}
			//不能连接认证中心
			throw new Exception("ESB-E-000001");
		}
		if("success".equalsIgnoreCase(ds.getProperty("MESSAGE"))) {
			result = (EsbSubject) ds.getFromList(0);
		}else{
			if (logger.isDebugEnabled()) {
				logger.debug("获取认证中心数据失败");
			}
			throw new Exception("ESB-E-000001");
		}
		if (result == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("sessionId" + sessionId
						+ "对应的安全通讯客户端未通过认证，不能进行加密操作！");
			}
			throw new Exception("ESB-E-000018");
		}
		return result;
	}
	
	/**
	 * 将dataSerializable作为通讯的内容和认证中心通讯
	 */
	private DataSerializable sendAuthRequest(DataSerializable ds){
		DataSerializable result = null;
		byte[] bytes = null;
		long time;
		// The wait for a reply comes from the configured sleep time when it is positive; otherwise
		// it defaults to 20000 ms.
		if(ESBConfig.getConfig().getSleepTime()>0){
			time = ESBConfig.getConfig().getSleepTime();
		}else{
			time = 20000L;
		}
		// These header values mark the message as an admin security request and route it to the
		// security center's location.
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE", "SECURITY_REQUEST_INVOKER");
		header.setProperty("MXSD_DISTINCT_TO", this.securityCenterLocationId);
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			// JMS, naming, unknown-service and header errors are only logged, so the method
			// returns null. Callers treat null as the center being unreachable.
			bytes = client.send("SecurityService", respBytes, time, header);
			if(bytes!=null){
				DataSerializable ret = DataSerializable.toObject(bytes); 
				result = ret;
			}
		} catch (JMSException e) {
			logger.error(e);
		} catch (UnknowServiceException e) {
			logger.error(e);
		} catch (NamingException e) {
			logger.error(e);
		} catch (IllegalAppHeaderException e) {
			logger.error(e);
		} 
		return result;
	}
}
