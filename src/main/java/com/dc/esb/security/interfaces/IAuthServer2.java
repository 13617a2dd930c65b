package com.dc.esb.security.interfaces;

import com.dc.esb.security.userconfig.UserSecurityBean;

import java.util.Map;

/**
 * Server side of session authentication: keeps authenticated subjects and per-user security beans,
 * keyed by string.
 */
public interface IAuthServer2 {

	//获取客户端已经通过认证的EsbSubjects列表
	public Map<String,EsbSubject> getClientEsbSubjects();
	
	//获取用户级安全Bean列表
	public Map<String,UserSecurityBean> getClientUserSecurityBeans();
	
	//加载客户端安全会话
	public void loadClientSessions();
	
	//验证安全会话
	public String validateSessionId(String clientName,String sessionId);
	
	//更新客户端安全会话
	public void updateClientEsbSubject(String handlerType, EsbSubject esbSubject);
	
	/**
	 * 根据用户id和参数数组加密,主要用在服务端
	 * @param clientName
	 * @param objects
	 * @return
	 */
	public Object[] EncryptClientData(String clientName, Object[] objects)throws Exception;   
	
	/**
	 * 根据用户id获取参数数组,主要用在调用端
	 * 		返回第一个元素为serviceName
	 * 		第二个元素为参数数组(解密后)
	 * @param objects		加密后的服务名和参数数组
	 * @return
	 */
	public Object[] DecryptClientData(String clientName, Object[] objects)throws Exception;   
	
}
