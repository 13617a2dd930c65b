/*
 * Declares how to start, stop, query, add and delete named channels, with START and STOP as the
 * state strings and a shared instance from DefaultChannelControlerImpl.
 */
package com.dc.esb.container.channelcontrol;

import com.dc.esb.container.channelcontrol.impl.DefaultChannelControlerImpl;

public interface ChannelControler {

	/**
	 * ChannelConfig.loadFirst gives every channel it discovers this state.
	 */
	public static final String START = "start";
	public static final String STOP = "stop";
	
	/* 
	 * 单例
	 */
	public static ChannelControler instance = DefaultChannelControlerImpl.getInstance(); 
	
	/*
	 * 启动渠道接收数据
	 */
	public boolean startChannel(String channelName);
	
	/*
	 * 停止渠道接收数据
	 */
	public boolean stopChannel(String channelName);
	
	/*
	 * 渠道接收数据的状态
	 */
	public String getChannelState(String channelName);
	
	/*
	 * 添加渠道
	 */
	public void addChannel(String channelName);
	
	/*
	 * 删除渠道
	 */
	public void deleteChannel(String channelName);
	
}
