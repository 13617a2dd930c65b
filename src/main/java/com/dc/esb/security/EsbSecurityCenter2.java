/*
 * Keeps the login sessions of an ESB security center in one lazily created instance. login checks
 * the user's configuration and SSL flag, then runs an authenticator chosen for the subject. On
 * success it gives the subject a random session id, an optional DESede key and a timeout, and
 * stores it in a concurrent map; admin users are also added to a set of registered servers. logout
 * removes the session and any admin entry, then sends a one-way "Logout" notice carrying the
 * subject to each server still registered. The getters hand out the live map and set themselves.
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
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.UnknowServiceException;
import com.renribex.interfaces.esb.client.IllegalAppHeaderException;

import java.security.Key;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 *ESB认证中心，实现登录、注销和认证相关功能
 */
public class EsbSecurityCenter2 {

	static MyLog logger = MyLogHelper.getFactory().getLog(EsbSecurityCenter2.class);


	/**
	 * Cipher transformation given to subjects whose user config asks for encryption;
	 * setSessionData pairs it with a 168-bit key.
	 */
	private final String ENCRYPT_ALGORITHM = "DESede/ECB/PKCS5Padding";
	private static EsbSecurityCenter2 instance = null;
	/**
	 * The constructor is private, so this is the only way to obtain the center; the instance is
	 * built on the first call.
	 */
	public static EsbSecurityCenter2 getInstance(){
		if(instance == null){
			instance = new EsbSecurityCenter2();
		}
		return instance;
	}
	   /**
	    * Keyed by the UUID session id assigned in setSessionData.
	    */
	   private Map<String, EsbSubject> sessions = null;
	    /**
	     * Names of admin-role users currently logged in; logout sends its notifications to these.
	     */
	    private Set<String> regedServers = null;

	private EsbSecurityCenter2(){
        sessions = new ConcurrentHashMap<String, EsbSubject>();
        regedServers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	}

    /**
     *登录接口
     */
    public  byte[] login(EsbSubject subject, boolean ssl){
    	byte[] result = null;
        IAuthenticator authenticator = null;
        JACUtil jac = null;
        if (logger.isDebugEnabled()) {
        	logger.debug("开始登录认证，subject:" + subject.toString()
        		+ "\r\n" + " ssl=" + ssl);
        } 

        // When the security utility can't be created, null is returned and no response object is
        // built for the client.
        jac = JACUtil.getInstance(null);
        if(jac == null) {
            logger.error("创建安全工具失败");
            return result;
        }

		// An unknown user, like an SSL mismatch below, gets code ESB-E-000016 in a serialized
		// subject instead of an authenticator response.
		UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(subject.getPrincipal().getName());
		if(channelbean == null){
			Result response = new Result();
			response.setCode("ESB-E-000016");
			response.setMessage("用户认证不通过:用户不存在");
			subject.setResult(response);
			result = ObjectHelper.objectToByteArray(subject);
			return result;
		}
        if(channelbean.getSSL() != ssl) {
			Result response = new Result();
			response.setCode("ESB-E-000016");
			response.setMessage("用户认证不通过:此用户配置的ssl类型和客户端使用的不同");
			subject.setResult(response);
			result = ObjectHelper.objectToByteArray(subject);
			return result;
		}
        authenticator = AuthenticatorFactory.getAuthenticator(subject);
        if(authenticator == null){
            logger.error("不能获取验证器对象");
            return result;
         }
        subject = authenticator.authenticate(subject);
        subject = subject.clone();
        if(subject.getResult().isSuccessful()){//认证成功
        	// Must run before the put, because the map key is the session id this call assigns.
        	setSessionData(subject);
        	sessions.put(subject.getSessionId(), subject);
        	if(channelbean.getRole() == UserSecurityBean.AuthRole.ADMIN){
        		this.regedServers.add(channelbean.getName());
        	}
		}
        // Built for both successful and failed authentication, so the client always gets the
        // authenticator's response format here.
        result = authenticator.getAuthResponse(subject);
        return result;
    }


	/**
	 * 注销登录用户，并通知已注册的server
	 */
    public void logout(String sessionId, boolean ssl){
        if (logger.isDebugEnabled()) {
        	logger.debug("开始注销，sessionId=" + sessionId +" ssl=" + ssl);
        }
        // An unknown or already removed session id is ignored without logging.
        EsbSubject subject = sessions.get(sessionId);
        if(subject == null){
			return;
		}
		UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(subject.getPrincipal().getName());
		// On an SSL mismatch the session stays in the map.
		if(channelbean.getSSL() != ssl) {
			logger.error("注销登录用户失败：ssl=" + ssl + " channelbean.getSSL()=" + channelbean.getSSL());
			return;
		}
        sessions.remove(sessionId);
        if(channelbean.getRole() == UserSecurityBean.AuthRole.ADMIN) {
			this.regedServers.remove(channelbean.getName());
		}
        // The logged-out admin was removed from regedServers above, so it does not receive its own
        // logout notice.
        DataSerializable ds = new DataSerializable();
		ds.setProperty("NotifyName", "Logout");
		ds.addToList(subject);
        for(String item : this.regedServers){
            this.sendAuthNotify(item, ds);
        }
    }

    /**
     *获取所有注册的EsbSubject对象
     */
    public Map<String, EsbSubject> getAllSessions() {
        return sessions;
    }



    /**
     * 获取EsbSubject对象
     */
    public EsbSubject getSession(String sessionId) {
        return this.sessions.get(sessionId);        
    }

    /**
     * 获取注册的server机器名集合
     */
    public Set<String> getRegedServers() {
        return regedServers;
    }

    private void setSessionData(EsbSubject subject){
		String sessionId = UUID.randomUUID().toString();
		subject.setSessionId(sessionId);
		UserSecurityBean channelbean = UserSecurityConfig.getInstance().getUserSecurityBean(subject.getPrincipal().getName());
		if(channelbean.getEncrypt()){
			// Uses the same utility as login with a 168-bit key size for the DESede
			// transformation.
			Key key = JACUtil.getInstance(null).generateSymmeticKey(ENCRYPT_ALGORITHM,168);
			subject.setAlgorithm(ENCRYPT_ALGORITHM);
			subject.setKey(key);
		}else{
			subject.setAlgorithm("");
			subject.setKey(null);
		}
		subject.setCurrentTime(System.currentTimeMillis());
		// The config value is multiplied by 1000, e.g. 30 becomes 30000, to match the millisecond
		// time stored above.
		subject.setTimeout(channelbean.getTimeout() * 1000);
	}

	private  void sendAuthNotify(String locationId, DataSerializable ds) {
		// The header marks an admin security notice addressed to one location and sent one way, so
		// no reply is awaited.
		Properties header = new Properties();
		header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		header.setProperty("MXSD_ADMIN_SUB_TYPE","SECURITY_NOTIFY_INVOKER");
		header.setProperty("MXSD_DISTINCT_TO", locationId);
		header.setProperty("MXSD_SENDONEWAY", String.valueOf(true));
		ConsumerClient client = ConsumerClient.getInstance();
		byte[] respBytes = DataSerializable.toBytes(ds);
		try {
			client.sendOneWay("SecurityService", respBytes, 0L, header);
		} catch (JMSException e) {
			// Each failure is only logged, so one unreachable server does not stop the loop in
			// logout from notifying the rest.
			logger.error(e);
		} catch (UnknowServiceException e) {
			logger.error(e);
		} catch (NamingException e) {
			logger.error(e);
		} catch (IllegalAppHeaderException e) {
			logger.error(e);
		}
	}
}
