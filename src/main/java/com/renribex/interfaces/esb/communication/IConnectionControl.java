package com.renribex.interfaces.esb.communication;

/**
 * 功能描述：JMS监听启停接口
 */
public interface IConnectionControl {
	
	/**
	 * 重启监听
	 */
	public void reStartReceiver();
	

	/**
	 * 重启发送
	 */
	public void reStartSender();
}
