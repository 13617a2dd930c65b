/*
 * Keeps logged-in subjects in an in-memory session map and uses them to authenticate clients,
 * decrypt incoming message arrays and re-encrypt data for an admin user. login checks the user's
 * configuration, authenticates through an IAuthenticator, and on success gives the subject a
 * random session id, an optional triple-DES key and an expiry before storing it under that id.
 * validateDecrypt and processCipherDatas read the session id from the first array element, look up
 * the session, check and extend its expiry, then decrypt the remaining elements with the session
 * key. logout drops a session when the SSL flag matches the user's configuration.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.journallog.impls.DataSerializable;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthenticator;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.dc.esb.security.userconfig.UserSecurityConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EsbSecurityCenter{
	static MyLog logger = MyLogHelper.getFactory().getLog(EsbSecurityCenter.class);
	
	/**
	 * Shared generator used only to draw session ids in setSessionData.
	 */
	private static final SecureRandom SESSION_RANDOM = new SecureRandom();
	
	/**
	 * Transformation handed to JACUtil when generating a session key and stored on the subject as
	 * its algorithm; DESede in ECB mode with PKCS5 padding.
	 */
	private final String ENCRYPT_ALGORITHM = "DESede/ECB/PKCS5Padding";
	private static EsbSecurityCenter instance = null;
	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static EsbSecurityCenter getManager(){
		if (instance == null)
			instance  = new EsbSecurityCenter();
		return instance;
	}
	
	/**
	 * Keyed by session id; values are the cloned subjects stored by login, removed by logout or
	 * when a decrypt call finds them expired.
	 */
	private Map<String, EsbSubject> sessions = null;
	
	private EsbSecurityCenter(){
		this.sessions = new ConcurrentHashMap<String, EsbSubject>();
	}
	
	/**
	 * Returns the serialized subject with a failure Result when the user is unknown or the SSL
	 * flag differs, null when JACUtil or an authenticator cannot be obtained, and otherwise the
	 * authenticator's response bytes.
	 */
	public byte[] login(EsbSubject subject, boolean ssl){
		byte[] result = null;
		IAuthenticator authenticator = null;
		JACUtil jac = null;
		
		if (logger.isDebugEnabled()){
			logger.debug("开始登录认证，subject:" + subject.toString() + "\r\n ssl=" + ssl);
		}
		
		jac = JACUtil.getInstance(null);
		if (jac == null){
			logger.error("创建安全工具失败");
			return result;
		}
		
		//判断是否配置了客户端
		UserSecurityBean channelbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(subject.getPrincipal().getName());
		
		// The failure reason travels back inside the serialized subject, so the client receives
		// ESB-E-000016 rather than a null reply.
		if (channelbean == null){
			Result response = new Result();
			response.setCode("ESB-E-000016");
			response.setMessage("用户认证不通过:用户不存在");
			subject.setResult(response);
			
			result = ObjectHelper.objectToByteArray(subject);

			return result;
		}
		
		// The transport the client used must equal the SSL setting configured for this user.
		if (channelbean.getSSL() != ssl) {
			Result response = new Result();
			response.setCode("ESB-E-000016");
			response.setMessage("用户认证不通过:此用户配置的ssl类型和客户端使用的不同");
			subject.setResult(response);
			
			result = ObjectHelper.objectToByteArray(subject);

			return result;
		}
		
		//get authenticator instance for the subject
		authenticator = AuthenticatorFactory.getAuthenticator(subject);
		if (authenticator == null){
			logger.error("不能获取验证器对象");
			return result;
		}
		
		subject = authenticator.authenticate(subject);
		
		// Session data is written onto the clone, and that clone is the object kept in the session
		// map.
		subject = subject.clone();
		//认证通过后设置其相关信息，sessionId\密钥等
		if (subject.getResult().isSuccessful()) {
			// Must run before the put, because it generates the session id used as the map key.
			setSessionData(subject);
			sessions.put(subject.getSessionId(), subject);
		}
		
		// Built from the stored subject, so the response carries its session id, algorithm and
		// key.
		result = authenticator.getAuthResponse(subject);
		
		return result;
	}
	
	public void logout(String sessionId, boolean ssl){
		if (logger.isDebugEnabled()){
			logger.debug("开始注销，sessionId=" + sessionId+ " ssl=" + ssl);
		}
		
		// An unknown session id is ignored without logging.
		EsbSubject subject = sessions.get(sessionId);
		if (subject == null){
			return;
		}
		
		//判断是否配置了客户端
		UserSecurityBean channelbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(subject.getPrincipal().getName());
		
		// On an SSL mismatch the session is logged and kept, not removed.
		if (channelbean.getSSL() != ssl) {
			logger.error("注销登录用户失败：ssl=" + ssl + " channelbean.getSSL()=" + channelbean.getSSL());
			return;
		}
		
		sessions.remove(sessionId);
	}
	
	/**
	 * Element 0 of cipherDatas holds the session id and each later element i is written to
	 * plainDatas[i - 1], e.g. {sid, c1, c2} gives plainDatas {p1, p2}. An empty code in the
	 * returned Result means success.
	 */
	public Result validateDecrypt(String name, Object[] cipherDatas, Object[] plainDatas) {
		Result result = new Result();
		result.setCode("");

		EsbSubject subject = null;
		String sessionId = "";
		String algorithm = "";
		Key key = null;
		JACUtil jac = null;
		// A missing name falls back to the "everyone" user configuration.
		if (name == null || "".equals(name)){
			name = "everyone";
		}

		if (cipherDatas == null 
				|| cipherDatas.length == 0){
			logger.error("报文解密验证：传入加密报文为null");
			result.setCode("ESB-E-000021");
			result.setMessage("报文解密验证：传入加密报文为null");
			return result;
		}
		if (plainDatas == null 
				|| plainDatas.length == 0){
			logger.error("报文解密验证：传入存储解密报文的数组为null");
			result.setCode("ESB-E-000021");
			result.setMessage("报文解密验证：传入存储解密报文的数组为null");
			return result;
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("报文验证：name=" + name + " cipherDates=[" + cipherDatas + "]");
			logger.debug("报文验证: cipherDatas.length=" + cipherDatas.length 
					+ " plainDatas.length="	+ plainDatas.length );
		}
		
		UserSecurityBean channelbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(name);

		// Unencrypted anonymous users skip every session check, and all elements, including
		// element 0, are copied to the same index, so plainDatas needs cipherDatas.length slots
		// here.
		if (!channelbean.getEncrypt() 
				&& channelbean.getAuthType().equals("anonymous")){
			for (int i = 0; i < cipherDatas.length; i++){
				plainDatas[i] = cipherDatas[i];
			}
		}
		else {
			// The session id arrives either as serialized String bytes or as a plain String.
			if (cipherDatas[0] instanceof byte[]) {
				sessionId = readSessionId((byte[])cipherDatas[0]);
			} else if (cipherDatas[0] instanceof String) {
				sessionId = (String)cipherDatas[0];
			} else {
				logger.info("不能解析session id，此调用无效");
				result.setCode("ESB-E-000018");
				result.setMessage("用户未登录");
				return result;
			}
			subject = sessions.get(sessionId);
			if (subject == null){
				result.setCode("ESB-E-000018");
				result.setMessage("用户未登录");
				return result; 
			}
			
			subject.setCurrentTime(System.currentTimeMillis());
			// A configured timeout of 0 disables expiry; an expired session is removed and
			// reported as not logged in.
			if (channelbean.getTimeout() != 0 && subject.getCurrentTime() > subject.getTimeout()) {
				result.setCode("ESB-E-000018");
				result.setMessage("用户未登录");
				sessions.remove(sessionId);
				return result;
			}

			// Each accepted call moves the expiry to now plus the configured timeout, so active
			// sessions stay alive.
			setTimeoutData(subject);
			algorithm = subject.getAlgorithm();
			key = subject.getKey();
			// An empty algorithm is what setSessionData stores when encryption is off, so the
			// payload is passed through unchanged, shifted down by one.
			if (algorithm == null || "".equals(algorithm)){
				for (int i = 1; i < cipherDatas.length; i++){
					plainDatas[i - 1] = cipherDatas[i];
				}
			}
			else {
				jac = JACUtil.getInstance(null);
				if (jac == null){
					logger.error("创建安全工具失败");
					result.setCode("ESB-E-000020");
					result.setMessage("服务端不能创建安全管理器");
					return result;
				}
				byte[] plain = null;
				for (int i = 1; i < cipherDatas.length; i++){
					// Each element after the session id must be a byte[] encrypted with this
					// session's key.
					plain = jac.decrypt((byte[])cipherDatas[i], algorithm, key);
					if (plain == null){
						result.setCode("ESB-E-000021");
						result.setMessage("数据加解密失败");
						return result;
					}
					// Decrypted bytes that ObjectHelper recognises as serialized data are turned
					// back into objects; others stay as raw bytes.
					if (ObjectHelper.isSerializableByte(plain)){
						plainDatas[i - 1] = ObjectHelper.byteArrayToObject(plain); 
					}
					else {
						plainDatas[i - 1] = plain;
					}
					plain = null;
				}
			}
		}

		return result;
	}

	/**
	 * Decrypts with the session found in cipherDatas under decryptName's settings, then
	 * re-encrypts under the session encryptSessionId, which must belong to encryptName, an admin.
	 * The returned list holds resp first and, only on success, the re-encrypted array second.
	 */
	public DataSerializable processCipherDatas(String encryptSessionId, String encryptName, String decryptName, Object[] cipherDatas){
		DataSerializable result = new DataSerializable();
		result.setProperty("MESSAGE", "success");
		Result resp = new Result();
		resp.setCode("");
		result.addToList(resp);
		
		Object[] plainDatas = null;
		Object[] encryptDatas = null;
		
		EsbSubject subject = null;
		String sessionId = "";
		String algorithm = "";
		Key key = null;
		JACUtil jac = null;
		
		if (decryptName == null || "".equals(decryptName)){
			decryptName = "everyone";
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("报文解密，decryptName=" + decryptName + " encryptName=" + encryptName 
					+ " encryptSessionId=" + encryptSessionId
					+ " cipherDates=[" + cipherDatas + "]");
		}
		
		if (cipherDatas == null 
				|| cipherDatas.length == 0){
			logger.error("报文解密验证：传入加密报文为null");
			result.setProperty("MESSAGE", 
					"报文解密验证：传入加密报文为null");			
			resp.setCode("ESB-E-000033");
			resp.setMessage("报文解密验证：传入加密报文为null");
			return result;
		}
		
		UserSecurityBean userbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(decryptName);

		if (!userbean.getEncrypt() 
				&& userbean.getAuthType().equals("anonymous")){
			// As in validateDecrypt, anonymous data keeps element 0, so the output is as long as
			// the input.
			plainDatas = new Object[cipherDatas.length];
			for (int i = 0; i < cipherDatas.length; i++){
				plainDatas[i] = cipherDatas[i];
			}
		}
		else {
			if (cipherDatas[0] instanceof byte[]) {
				sessionId = readSessionId((byte[])cipherDatas[0]);
			} else if (cipherDatas[0] instanceof String) {
				sessionId = (String)cipherDatas[0];
			} else {
				logger.info("不能解析session id，此调用无效");
				result.setProperty("MESSAGE", "用户未登录");
				resp.setCode("ESB-E-000018");
				resp.setMessage("用户未登录");
				return result;
			}
			subject = sessions.get(sessionId);
			if (subject == null){
				result.setProperty("MESSAGE", "用户未登录");
				resp.setCode("ESB-E-000018");
				resp.setMessage("用户未登录");
				return result; 
			}
			
			// Unlike validateDecrypt, the current time is only refreshed when a timeout is
			// configured.
			if (userbean.getTimeout() != 0){
				subject.setCurrentTime(System.currentTimeMillis());
				if (subject.getCurrentTime() > subject.getTimeout()) {
					result.setProperty("MESSAGE", "用户未登录");
					resp.setCode("ESB-E-000018");
					resp.setMessage("用户未登录");
					sessions.remove(sessionId);
					return result;
				}
				setTimeoutData(subject);
			}

			algorithm = subject.getAlgorithm();
			key = subject.getKey();
			// One slot fewer, because element 0 (the session id) is not carried over.
			plainDatas = new Object[cipherDatas.length -1];
			if (algorithm == null || "".equals(algorithm)){
				for (int i = 1; i < cipherDatas.length; i++){
					plainDatas[i - 1] = cipherDatas[i];
				}
			}
			else {
				jac = JACUtil.getInstance(null);
				if (jac == null){
					logger.error("创建安全工具失败");
					result.setProperty("MESSAGE", 
							"服务端不能创建安全管理器");
					resp.setCode("ESB-E-000020");
					resp.setMessage("服务端不能创建安全管理器");
					return result;
				}
				byte[] plain = null;
				for (int i = 1; i < cipherDatas.length; i++){
					plain = jac.decrypt((byte[])cipherDatas[i], algorithm, key);
					if (plain == null){
						result.setProperty("MESSAGE", 
								"服务端不能创建安全管理器");
						resp.setCode("ESB-E-000033");
						resp.setMessage("数据解密失败");
						return result;
					}
					// Kept as raw bytes without deserializing, because each element is later
					// passed to encrypt as a byte[].
					plainDatas[i - 1] = plain;
					plain = null;
				}
			}
		}

		userbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(encryptName);
		// The target user must be configured with the ADMIN role.
		if (!hasRight(userbean)){
			result.setProperty("MESSAGE", "用户不是管理权限");
			resp.setCode("ESB-E-000016");
			resp.setMessage("用户不是管理权限");
			return result;
		}
		
		if (!userbean.getEncrypt()){
			encryptDatas = new Object[plainDatas.length];
			for (int i = 0; i < plainDatas.length; i++){
				encryptDatas[i] = plainDatas[i];
			}
		}else {
			subject = sessions.get(encryptSessionId);
			// The session must exist and belong to encryptName, so another user's session id is
			// refused.
			if (subject == null || !subject.getPrincipal().getName().equals(encryptName)){
				result.setProperty("MESSAGE", "管理用户未登录");
				resp.setCode("ESB-E-000018");
				resp.setMessage("管理用户未登录");
				return result; 
			}
			
			if (userbean.getTimeout() != 0){
				subject.setCurrentTime(System.currentTimeMillis());
				if (subject.getCurrentTime() > subject.getTimeout()) {
					result.setProperty("MESSAGE", "用户未登录");
					resp.setCode("ESB-E-000018");
					resp.setMessage("用户未登录");
					sessions.remove(encryptSessionId);
					return result;
				}
				setTimeoutData(subject);
			}

			algorithm = subject.getAlgorithm();
			key = subject.getKey();
			encryptDatas = new Object[plainDatas.length];
			if (algorithm == null || "".equals(algorithm)){
				for (int i = 0; i < plainDatas.length; i++){
					encryptDatas[i] = plainDatas[i];
				}
			}
			else {
				jac = JACUtil.getInstance(null);			
				byte[] cipher = null;
				for (int i = 0; i < plainDatas.length; i++){
					// Each plain element must be a byte[]; elements passed through unchanged
					// earlier must already be byte arrays.
					cipher = jac.encrypt((byte[])plainDatas[i], algorithm, key);
					if (cipher == null){
						result.setProperty("MESSAGE", "数据加解密失败");
						resp.setCode("ESB-E-000021");
						resp.setMessage("数据加密失败");
						return result;
					}
					encryptDatas[i] = cipher;
					cipher = null;
				}
			}
		}

		result.addToList(encryptDatas);
		return result;
	}
	
	/**
	 * resolveClass throws for every class descriptor, so only values that need no class lookup,
	 * such as a String, can be read. Any failure or non-String value yields "", which matches no
	 * stored session, because generated ids are never empty.
	 */
	private static String readSessionId(byte[] data){
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException(desc.getName(), "session id must be a string");
				}
			};
			try {
				Object obj = in.readObject();
				return (obj instanceof String) ? (String)obj : "";
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * A null bean or any role other than ADMIN gives false.
	 */
	private boolean hasRight(UserSecurityBean userbean){
		boolean result = false;
	 
		//校验管理权限：用户须配置为admin角色
		result = userbean != null && userbean.getRole() == UserSecurityBean.AuthRole.ADMIN;
		
		return result;
	}
	
	private void setSessionData(EsbSubject subject){
		//设置session id，使用安全随机数生成
		String sessionId = new BigInteger(130, SESSION_RANDOM).toString(32);
		subject.setSessionId(sessionId);
		
		//设置加密密钥，如果客户端定义的数据加密为true，则生成密钥
		UserSecurityBean channelbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(subject.getPrincipal().getName());
		// When encryption is off, an empty algorithm and a null key tell the decrypt paths to pass
		// data through unchanged.
		if (channelbean.getEncrypt()){
			Key key = JACUtil.getInstance(null)
			.generateSymmeticKey(ENCRYPT_ALGORITHM, 168);
			subject.setAlgorithm(ENCRYPT_ALGORITHM);
			subject.setKey(key);
		}
		else {
			subject.setAlgorithm("");
			subject.setKey(null);
		}
		
		subject.setCurrentTime(System.currentTimeMillis());
		
		setTimeoutData(subject);
	}

	/**
	 * Expiry is the subject's current time plus the configured timeout in seconds, e.g. 1,000,000
	 * ms plus 300 s gives 1,300,000 ms. With a timeout of 0 the expiry equals the current time,
	 * but callers skip the check in that case.
	 */
	private void setTimeoutData(EsbSubject subject){
		String name = subject.getPrincipal().getName();
		UserSecurityBean channelbean = UserSecurityConfig.getInstance()
		.getUserSecurityBean(name);
		
		//设置过期时间
		int timeout = channelbean.getTimeout();
		Calendar calendar = GregorianCalendar.getInstance();
		// Callers must set the current time first, because the expiry is counted from it.
		calendar.setTimeInMillis(subject.getCurrentTime());
		calendar.add(Calendar.SECOND, timeout);
		subject.setTimeout(calendar.getTimeInMillis());
	}
}
