/*
 * Handles login sessions and message decryption for named channels. The constructor loads a JKS
 * keystore once and reads a root key pair and a communication key pair by alias. login decrypts a
 * serialized EsbSubject with the communication private key and checks the channel configuration.
 * It then runs the channel's authenticator, stamps the subject with a session id and timeout, and
 * caches it in a concurrent map. validateDecrypt uses the first request element as that session id
 * and turns the remaining elements into plain values, and logout removes the session, so login
 * must precede both for non-anonymous channels.
 */
package com.dc.esb.security;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.util.common.ObjectHelper;
import com.dc.esb.security.interfaces.EsbSubject;
import com.dc.esb.security.interfaces.IAuthenticator;
import com.dc.esb.security.userconfig.UserSecurityBean;
import com.dc.esb.security.userconfig.UserSecurityConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EsbSecurityManager {
	static MyLog logger = MyLogHelper.getFactory().getLog(EsbSecurityManager.class);
	
	private final String ROOTCERTALIAS = "DCESB";
	private final String COMMCERTALIAS = "DCESBCOMM";
	
	private static EsbSecurityManager instance = null;
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static EsbSecurityManager getManager() {
		if(instance == null) {
			instance = new EsbSecurityManager() ;
		}
		return instance ;
	}
	
	/**缓存当前会话
	 * key:sessionId
	 * value:认证主体
	 * */
	private Map<String, EsbSubject> sessions =null;
	
	/**
	 * These key fields are set only in the constructor and stay null if keystore loading fails
	 * before reaching them.
	 */
	private KeyStore keyStore = null ;
	
	private Certificate rootCert = null;
	private PrivateKey rootPrivateKey = null;
	
	private Certificate commCert = null;
	private PrivateKey commPrivateKey = null;
	
	private EsbSecurityManager() {
		sessions = new ConcurrentHashMap<String, EsbSubject>() ;
		
		String keystoreFilename = "D:/temp/.keystore" ;
		String password = "password" ;
		
		FileInputStream in;
		try {
			in = new FileInputStream(keystoreFilename);
	
            // Both private keys are recovered with the same password used to open the store.
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, password.toCharArray());
	
            // 获取顶级证书
            rootPrivateKey = (PrivateKey)keyStore.getKey(ROOTCERTALIAS, password.toCharArray());
            rootCert = keyStore.getCertificate(ROOTCERTALIAS);
	
            //获取通讯数据证书
            commPrivateKey = (PrivateKey)keyStore.getKey(COMMCERTALIAS, password.toCharArray());
            commCert = keyStore.getCertificate(COMMCERTALIAS);
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (KeyStoreException e) {
			logger.error(e);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
		} catch (CertificateException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} catch (UnrecoverableKeyException e) {
			logger.error(e);
		}
	}
	
	/**
	 * Returns null when the communication certificate could not be read from the keystore.
	 */
	public Certificate getCommCertificate(){
		return commCert ;
	}
	
	public Certificate getRootCertificate(){
		return rootCert ;
	}
	
	/**
	 * 账号登录认证
	 * 
	 * @param authData  使用通讯私钥解密的认证数据，原始格式为序列化的EsbSubject
	 * @return  认证响应数据，出错时返回null
	 * */
	public byte[] login(byte[] authData){
		// A null return means a technical failure, while business rejections return a serialized
		// subject carrying a Result.
		byte[] result = null ;
		EsbSubject subject = null ;
		
		IAuthenticator authenticator=null ;
		
		JACUtil jac = null ;
		
		if(logger.isDebugEnabled()){
			logger.debug("开始登录认证，authData:[" + authData + "]") ;
		}
		
		// 创建加密工具
		jac = JACUtil.getInstance(null) ;
		if(jac == null){
			logger.error("创建安全工具失败") ;
			return result ;
		}
		
		/**使用服务器通讯私钥对传入的认证数据进行解密，原始格式为EsbSubject*/
		byte[] plain = jac.decrypt(authData, commPrivateKey.getAlgorithm(), commPrivateKey) ;
		if( plain == null) {
			logger.error("使用通讯私钥解密认证信息失败！") ;
			return result ;
		}
		subject = (EsbSubject) ObjectHelper.byteArrayToObject(plain) ;
		if( subject == null) {
			logger.error("转换认证数据字节数组到对象失败！") ;
			return result ;
		}
		if(logger.isDebugEnabled()){
			logger.debug("登录认证对象，EsbSubject=" + subject.toString()) ;
		}
		
	    /*检查请求渠道是否存在，如果渠道不存在。则返回*/
		UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(subject.getPrincipal().getName());
		if(channelbean == null) {
			Result response = new Result();
			response.setCode("ESB-E-000016");
			response.setMessage("渠道不存在");
			subject.setResult(response);
			// Rejections before an authenticator exists are serialized directly with ObjectHelper
			// rather than through getAuthResponse.
			result = ObjectHelper.objectToByte(subject);
			return result ;
		}
		/*如果是匿名渠道，则不需登录，直接返回*/
		if(isAnonymous(subject.getPrincipal().getName())){
			Result response = new Result();
			response.setCode("ESB-E-000015");
			response.setMessage("匿名用户不需登录");
			subject.setResult(response);
			result = ObjectHelper.objectToByte(subject);
			return result ;
		}
			
		// 获取认证器
		authenticator = AuthenticatorFactory.getAuthenticator(subject) ;
		if(authenticator == null) {
			logger.error("不能获取验证器对象") ;
			return result ;
		}
		// 检查客户端传入的对称加密算法是否被服务端支持
		String algorithm = subject.getAlgorithm() ; 
		Key key = subject.getKey() ;
		// The check runs only when the client named an algorithm, and it tests the key's own
		// algorithm name for Cipher support.
		if(algorithm != null && !"".equals(algorithm)) {
			if(jac.isSupportedAlgorithm(key.getAlgorithm(), "Cipher")==false) {
				Result response = new Result();
				response.setCode("ESB-E-000019");
				response.setMessage("服务器不支持的通道对称加密算法:" + key.getAlgorithm()) ;
				subject.setResult(response);
				// From here on, responses are formatted by the channel's authenticator.
				result = authenticator.getAuthResponse(subject) ;
				return result ;
			}
		}
		// 认证
		subject = authenticator.authenticate(subject) ;
		
		// The clone is what receives the new session id and times, is cached under that id and is
		// used to build the response, so all three refer to the same object.
		subject = subject.clone() ;
		
		// 生成会话数据
		setSessionData(subject) ;
				
		// 保存会话到缓冲区
		sessions.put(subject.getSessionId(), subject) ;
			
		// 返回认证响应
		result = authenticator.getAuthResponse(subject) ;
			
		return result ;
	}
	
	/**
	 * 注销登录信息
	 * 
	 * @param authData
	 * */
	public void logout(byte[] authData) {
		// Logout needs only the session id inside the decrypted subject, and removing an id that
		// is not cached leaves the map unchanged.
		EsbSubject subject = null ;

		if(logger.isDebugEnabled()){
			logger.debug("开始注销，authData:[" + authData + "]") ;
		}
		byte[] plain = JACUtil.getInstance(null).decrypt(authData, commPrivateKey.getAlgorithm(), commPrivateKey) ;
		if( plain == null) {
			logger.error("使用通讯私钥解密认证信息失败！") ;
			return ;
		}
		subject = (EsbSubject) ObjectHelper.byteArrayToObject(plain) ;
		if( subject == null) {
			logger.error("转换认证数据字节数组到对象失败！") ;
			return ;
		}
		if(logger.isDebugEnabled()){
			logger.debug("注销对象，EsbSubject=" + subject.toString()) ;
		}
		
		sessions.remove(subject.getSessionId()) ;
	}
	
	/**
	 * 安全验证和解密处理，具体如下：
	 * 1、根据会话id获取会话信息
	 * 2、检查是否超时
	 * 3、使用会话的对称密钥对cipherDatas中除会话id外的数据进行解密
	 * 
	 * @param name
	 * @param cipherDatas 加密数据
	 * @param plainDatas 解密后的数据，对应cipherDatas前一个值
	 * @return 如果没有任何错误，Result的错误码为空字符串，否则包含错误码和错误说明信息
	 * */
	public Result validateDecrypt(String name, Object[] cipherDatas, Object[] plainDatas) {
		// An empty code means success, and callers must test the code because plainDatas is filled
		// only on success.
		Result result = new Result();
		result.setCode(""); 
		
		EsbSubject subject = null ;
		String sessionId = "" ;
		String algorithm = "" ;
		Key key = null ;
		JACUtil jac = null ;

		// Both arrays are required, and an empty one is rejected the same way as null.
		if(cipherDatas== null || cipherDatas.length == 0){
			logger.error("报文解密验证：传入加密报文为null");
			result.setCode("ESB-E-000021"); ;
			result.setMessage("报文解密验证：传入加密报文为null");;
			return result ;
		}
		if(plainDatas==null || plainDatas.length == 0){
			logger.error("报文解密验证：传入存储解密报文的数组为null");
			result.setCode("ESB-E-000021"); ;
			result.setMessage("报文解密验证：传入存储解密报文的数组为null");;
			return result ;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("报文验证：name=" + name + " cipherDates=[" + cipherDatas + "]") ;
			logger.debug("报文验证: cipherDatas.length=" + cipherDatas.length + " plainDatas.length=" + plainDatas.length) ;
		}
		
		if(isAnonymous(name)){
	    	// Anonymous channels send no session id, so elements are copied one to one and
	    	// plainDatas must be at least as long as cipherDatas.
	    	for(int i = 0 ; i < cipherDatas.length ; i++) {
	    		plainDatas[i] = cipherDatas[i] ;
	    	}
		}else{
			// 从缓冲中获取sessionId
			sessionId = (String)cipherDatas[0] ;
			subject = sessions.get(sessionId) ;
			// An unknown session returns this error with plainDatas left untouched.
			if(subject == null) {
				result.setCode("ESB-E-000018"); 
				result.setMessage("用户未登录");
			}else{
				// The session id is not copied, so plainDatas needs one slot less: three cipher
				// elements (id plus two payloads) require a plain array of length two.
				if(cipherDatas.length != plainDatas.length + 1){
					result.setCode("ESB-E-000000"); 
					result.setMessage("调用业务服务参数个数不匹");
					return result ;
				}
				// 更新会话超时时间
				setTimeoutData(subject) ;
				algorithm = subject.getAlgorithm() ;
				key = subject.getKey() ;
				if(algorithm != null && !"".equals("")) {
					subject.setCurrentTime(System.currentTimeMillis());
					// 检查session的超时时间
					if(subject.getCurrentTime() > subject.getTimeout()) {
						result.setCode("ESB-E-000017"); 
						result.setMessage("session超时，需重新连接");
					}else{
						jac = JACUtil.getInstance(null) ;
						if(jac == null){
							logger.error("创建安全工具失败") ;
							result.setCode("ESB-E-000020"); 
							result.setMessage("服务端不能创建安全管理器");
							return result ;
						}
						// Element i of the cipher array lands at i-1 of the plain array, and the
						// first failed decryption stops the loop, leaving later slots as they
						// were.
						for(int i = 1 ; i < cipherDatas.length ; i++) {
							plainDatas[i-1] = jac.decrypt((byte[])cipherDatas[i], algorithm, key) ;
							if(plainDatas[i-1] == null){
								result.setCode("ESB-E-000021"); 
								result.setMessage("数据加解密失败");
								return result ;
							}
						}
					}
				}else{
					// Payloads after the session id are passed through without decryption.
					for(int i = 1 ; i < cipherDatas.length ; i++) {
						plainDatas[i-1] = cipherDatas[i] ;
					}
				}
			}
		}
		
		return result ;
	}
	
	/**
	 * 设置会话数据（会话ID、当前时间、超时时间）
	 * 
	 * @param subject
	 * */
	private void setSessionData(EsbSubject subject) {
		// A random UUID string serves as the session id and the map key.
		String sessionId = UUID.randomUUID().toString() ;
		subject.setSessionId(sessionId);
		subject.setCurrentTime(System.currentTimeMillis());
		setTimeoutData(subject) ;
	}
	
	/**
	 * 设置超时时间，为会话当前时间之后5分钟
	 * 
	 * @param subject
	 * */
	private void setTimeoutData(EsbSubject subject) {
		// The timeout is fixed at 300 seconds whatever the channel: a stored current time of T ms
		// gives a timeout of T + 300000 ms.
		int timeout = 0 ;
		String name = subject.getPrincipal().getName() ;
		timeout = 5 * 60 ;
		
		// The calendar starts at the subject's stored current time, not at the clock, so the
		// result depends on setCurrentTime having been called first.
		Calendar calendar = GregorianCalendar.getInstance() ;
		calendar.setTimeInMillis(subject.getCurrentTime()) ;
		calendar.add(Calendar.SECOND, timeout) ;
		
		subject.setTimeout(calendar.getTimeInMillis()) ;
	}
	
	private boolean isAnonymous(String name) {
		/**获取通道认证类型
		 * 匿名渠道不需要认证*/
		boolean result = false ;
		String channelType = "";
		UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(name);
		if(channelbean != null) {
			channelType = channelbean.getAuthType();
		}
		if(channelType != null &&("".equals(channelType))&&(!(channelType.equals("anonymous")))) {
			result = true ;
		}
		
		return result; 
	}
}
