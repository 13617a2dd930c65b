/*
 * Probe contract that reports whether a logical mailbox can be reached. The two constants are
 * configuration keys for the probe interval and the implementation class.
 */
package com.renribex.interfaces.esb.scout;

import com.renribex.interfaces.esb.IAddress;

/**
 * 邮箱侦测接口
 * 
 * 功能描述：用户判断邮箱是否可用。
 *
 */

public interface IMailboxScout {

	public final static String CONF_DESC_INTERVAL = "scout.interval";
	public final static String CONF_DESC_IMPL = "mailbox.scout.class.impl";
	
	/**
	 * 侦测相应的后箱是否可访问
	 * @param mailbox  待检查的逻辑邮箱地址
	 * @return 如果邮箱可访问，在限定的时间内完成检测，则返回true，否则返回false
	 */
	public boolean scout(IAddress mailbox);
}
