/*
 * Holds one client's security settings for the management screens: name, type, authentication
 * mode, SSL flag, session timeout, password and custom implementation class. Setting the client
 * name also sets the inherited ID and name, so the client name acts as the object's identity. The
 * *Str getters turn stored codes into localized labels through MessageBundleLoader.
 * toUserSecurityBean converts the settings into the security module's bean.
 */
package com.dc.esb.monitor.view.clientSecrMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.dc.esb.security.userconfig.UserSecurityBean;

/** 
 * 客户端安全配置管理VO
 */

public class ClientSecrBean extends DataObject {

	private static final MyLog log = MyLogHelper.getFactory().getLog(ClientSecrBean.class);
	
	/** 客户端的名称 */
	public static String CLIENT_NAME = "clientname";
	
	/** 客户端类型 */
	public static String AUTH_TYPE = "authtype";
	
	/** 认证方式 */
	public static String AUTH_MODE = "authmode";
	
	/** 是否启用ssl document，true表示启用ssl认证功能,false表示不启用ssl认证功能 */
	public static String SSL_ENABLE = "sslenable";
	
	/** 连续登录的超时时间(分钟) */
	public static String SESSION_OUT_TIME = "sessionouttime";
	
	/** 认证码 */
	public static String PASSWORD = "password";
	
	/** 自定义认证的实现类的包名 */
	public static String AUTH_IMPL = "authimpl";
	
	/** 客户端的名称 */
	private String clientName;
	
	/** 客户端类型 */
	private String authType;
	
	/** 认证方式 */
	private String authMode;
	
	/** 是否启用ssl document，true表示启用ssl认证功能,false表示不启用ssl认证功能 */
	private boolean sslEnable;
	
	/** 连续登录的超时时间(分钟) */
	private String sessionOutTime;
	
	/** 认证码 */
	private String password; 
	
	/** 自定义认证的实现类的包名 */
	private String authImpl;
//	--------名称
	public String getClientName() {
		return clientName;
	}
	/** 客户端的名称 */
	public void setClientName(String clientName) {
		// Keeps the inherited ID and name equal to the client name.
		ID = clientName;
		name = clientName;
		this.clientName = clientName;
	}
//	---------客户端类型
	public String getAuthType() {
		return authType;
	}
	public String getAuthTypeStr() {
		// "normal" gets the common-client label; any other value, null included, gets the
		// manage-client label.
		return "normal".equals(authType) ? MessageBundleLoader
				.getMessage("clientSecr.common.client") : MessageBundleLoader
				.getMessage("clientSecr.manage.client");
	}
	/** 客户端类型 */
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	//---------- 认证方式 --------------
	public String getAuthMode() {
		return authMode;
	}
	public String getAuthModeStr() {
		// Only "basic" maps to the password label; anything else, null included, shows the default
		// label.
		return "basic".equals(authMode) ? MessageBundleLoader
				.getMessage("clientSecr.authMode.password") : MessageBundleLoader
				.getMessage("clientSecr.authMode.default");
	}
	public boolean isBaseAuthMode(){
		// A null mode counts as basic authentication.
		return authMode == null ? true : "basic".equals(authMode);
	}
	/** 认证方式 */
	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}
	//-------------- 是否启用ssl功能 -----------------
	public boolean isSslEnable() {
		return sslEnable;
	}
	/** 是否启用ssl document，true表示启用ssl认证功能,false表示不启用ssl认证功能 */
	public void setSslEnable(boolean sslEnable) {
		this.sslEnable = sslEnable;
	}
	
	public String getSslEnableStr() {
		return sslEnable ? MessageBundleLoader
				.getMessage("common.y") : MessageBundleLoader
				.getMessage("common.n");
	}
	//--------- 连续登录的超时时间(分钟) ---------------
	public String getSessionOutTime() {
		return sessionOutTime;
	}
	/** 连续登录的超时时间(分钟) */
	public void setSessionOutTime(String sessionOutTime) {
		this.sessionOutTime = sessionOutTime;
	}
	
	/** 认证码 */
	public String getPassword() {
		return password;
	}
	
	/** 认证码 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	//--------- 自定义认证的实现类的包名 ----------
	public String getAuthImpl() {
		return authImpl;
	}
	/** 自定义认证的实现类的包名 */
	public void setAuthImpl(String authImpl) {
		this.authImpl = authImpl;
	}

	/**
	 * Hashes the ID when Util.isNull says it is set, giving 31 + ID.hashCode(). Otherwise it falls
	 * back to hashCode1.
	 */
	public int hashCode() {
		if(Util.isNull(getID()))
			return hashCode1();
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ID == null) ? 0 : ID.hashCode());
		return result;
	}
	
	/**
	 * Folds the client name hash in twice: 31*(31+h)+h, so a null name gives 961.
	 */
	protected int hashCode1() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clientName == null) ? 0 : clientName.hashCode());
		result = prime *result+ ((clientName == null)? 0: clientName.hashCode());
		return result;
	}

	/**
	 * Identity is the client name alone; every other setting is ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if (obj instanceof ClientSecrBean) {
			final ClientSecrBean ref = (ClientSecrBean) obj;
			if (!ref.getClientName().equals(this.getClientName()))
				return false;
			return true;
		}
		return false;
	}
	
	/**
	 * The base clone is given a fresh instance, and then each field of this class is copied
	 * through its setter. setClientName therefore also sets the copy's ID and name.
	 */
	public DataObject clone() {
		ClientSecrBean n = (ClientSecrBean) super.clone(new ClientSecrBean());
		n.setAuthImpl(this.authImpl);
		n.setAuthMode(this.authMode);
		n.setAuthType(this.authType);
		n.setClientName(this.clientName);
		n.setPassword(this.password);
		n.setSessionOutTime(this.sessionOutTime);
		n.setSslEnable(this.sslEnable);
		return n;
	}

	@Override
	public String validate() {
		// Returns an error text, or null when the bean is valid; ClientSecrBeanMng.validate shows
		// a non-null result.
		if(Util.isNull(clientName))
			return "客户端名称必须输入";
		return null;
	}

	public UserSecurityBean toUserSecurityBean(){
		// The role is ADMIN only when authType is "admin", otherwise NORMAL. The timeout is set
		// only for a non-blank value and goes through Integer.parseInt. For example, "30" becomes
		// 30, while non-numeric text throws NumberFormatException.
		UserSecurityBean bean = 
			new UserSecurityBean(clientName, authMode,
					sslEnable, true);
		bean.setClassname(authImpl);
		bean.setPassword(password);
		bean.setRole(authType.equals("admin")?UserSecurityBean.AuthRole.ADMIN:UserSecurityBean.AuthRole.NORMAL);
		if(sessionOutTime != null && !sessionOutTime.trim().equals("")) 
			bean.setTimeout(Integer.parseInt(sessionOutTime));
		return bean;
	}
	
}
