package com.dc.esb.security.interfaces;

/**
 * 
 * 认证服务接口
 *
 */
public interface IAuthenticator
{
	/**
	 * 从认证客户端传输上来的认证信息对象中认证此客户端
	 * @param authMsg	接收到的客户端认证信息对象
	 * @return	客户端认证主体
	 */
	EsbSubject authenticate(EsbSubject authMsg);
	
	
	/**
	 * 返回服务端生成的认证响应
	 * @param resp	服务端生成的认证响应主体
	 * @return
	 */
	byte[] getAuthResponse(EsbSubject resp);
	
}
