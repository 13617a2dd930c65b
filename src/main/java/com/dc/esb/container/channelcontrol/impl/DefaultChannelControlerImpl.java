/*
 * Singleton that controls channels through one shared ChannelConfig. State queries first check
 * that the channel exists. Each start, stop, add or delete changes the in-memory config and then
 * saves it. The config is loaded once, in the private constructor. A load failure is only printed,
 * so the instance still exists with whatever the config holds.
 */
package com.dc.esb.container.channelcontrol.impl;

import com.dc.esb.container.channelcontrol.Channel;
import com.dc.esb.container.channelcontrol.ChannelControler;
import com.dc.esb.container.channelcontrol.config.ChannelConfig;

public class DefaultChannelControlerImpl implements ChannelControler {
	private static DefaultChannelControlerImpl me = new DefaultChannelControlerImpl();
	/**
	 * Field initializers run before the constructor body, so conf is set by the time loadConfig is
	 * called.
	 */
	private ChannelConfig conf = ChannelConfig.getInstance();

	public static ChannelControler getInstance() {
		return me;
	}

	private DefaultChannelControlerImpl() {
		try {
			conf.loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getChannelState(String channelName) {
		// Null means the name is not in the config.
		if (conf.containsChannel(channelName))
			return conf.getChannelState(channelName);
		else
			return null;
	}

	@Override
	public boolean startChannel(String channelName) {
		if (conf.containsChannel(channelName)) {
			// The state changes in memory before the save, so a failed save returns false but
			// leaves the new state in place.
			conf.setChannelState(channelName,"start");
			try {
				conf.saveConfig();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else
			return false;
	}

	@Override
	public boolean stopChannel(String channelName) {
		if (conf.containsChannel(channelName)) {
			conf.setChannelState(channelName,"stop");
			try {
				conf.saveConfig();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else
			return false;
	}
	
	@Override
	public void addChannel(String channelName) {
		// A duplicate name is ignored, and a new channel starts in the "start" state.
		if(!conf.containsChannel(channelName)){
			Channel channel = new Channel();
			channel.setChannelName(channelName);
			channel.setChannelState("start");
			
			conf.getChannels().add(channel);
			try {
				conf.saveConfig();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void deleteChannel(String channelName) {
		// The config is saved even when no channel of that name existed.
		conf.deleteChannel(channelName);
		try {
			conf.saveConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
