package com.renribex.interfaces.esb.router;

import com.renribex.interfaces.esb.IAddress;

/**
 * 可以返回多地址的路由服务配置接口
 *
 */
public interface IMaddressServiceConfig extends IServiceConfig{
	/**
	 * 返回含所有的可能地址的数组
	 * @return 地址数组
	 */
	public IAddress[] getLogicalAddress();
	/**
	 * 根据Ip地址返回相应的逻辑地址
	 * 
	 * @param ip 指定的物理地址IP部份。 
	 * @return IAddress 对象， 如果没有找到对应的相匹配的IP。那么返回为null
	 */
	public IAddress getLogicalAddressByIp(String ip);
}
