package com.dc.esb.security.interfaces;

/**
 * 从容器环境得到或生成安全DGH和SessionID,在获取每个key时都指定客户端名称
 *
 */
public interface IAuthClient2
{
	/**
	 * 与认证服务建立连接(创建会话)
	 */
	public boolean connect(EsbSubject subject);
	
	/**
	 * 断开与认证服务的连接(销毁会话)
	 */
	public void disconnect();

	/**
	 * 根据服务名和参数数组加密,主要用在服务调用者端
	 * @param object
	 * @return
	 */
	public Object[] encrypt(Object[] object)throws Exception;
	
	/**
	 * 根据服务名获取参数数组,主要用在调用端
	 * 		返回第一个元素为serviceName
	 * 		第二个元素为参数数组(解密后)
	 * @param object		加密后的服务名和参数数组
	 * @return
	 */
	public Object[] decrypt(Object[] object)throws Exception;

	/**
	 * 获取当前登录的EsbSubject对象
	 * @return
	 */
	public EsbSubject getEsbSubject();
	
}
