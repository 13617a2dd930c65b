/*
 * Decides whether an incoming message is a backlog from before the local launcher started, so it
 * can be discarded, by comparing its "timestamp" header with the launcher start time minus a wait
 * window taken from configuration or the static default.
 */
package com.dc.esb.container.adaptor;

import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.router.RouterLauncher;
import com.renribex.interfaces.esb.IESBConfig;

import java.util.Properties;

public class CumulateMessageHelper {
	
	public final static int CONTAINER_TYPE = 1;
	public final static int ROUTER_TYPE = 2;
	public final static String CUMULATE_MESSAGE_WAITTIME="cumulate.message.waittime";
	/**
	 * Default wait window, used when config gives no value.
	 */
	public static long waittime = 0;
	
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(CumulateMessageHelper.class);
	
	
	public static boolean isCumulate(Properties appHeaders,int nodeType,IESBConfig config){

		// Node types -1 and 3 are never checked.
		if(nodeType == -1 || nodeType == 3 ) {
			return false;
		}
		
		//配置文件不为空配置的时候取配置文件，否者用默认参数
		long time = waittime;
		if(config != null) {
			String _time=config.getProperty(CUMULATE_MESSAGE_WAITTIME);
			if(_time != null && _time.trim().length() > 0){
				time=Long.parseLong(_time.trim());
			}
		}
		
		boolean isCumulate = false;
	    
	    String msg_timestamp = appHeaders.getProperty("timestamp");
	    
	    long msg_timestamp_l = 0;
	    
	    if(msg_timestamp != null && msg_timestamp.trim().length() > 0){
	    	msg_timestamp_l = Long.parseLong(msg_timestamp);
	    }
	    
	    long launcherTimeStamp = 0;
	    
	    // A missing or blank header leaves 0, so the message is kept.
	    if(msg_timestamp_l != 0){
	    	switch(nodeType){
	    	case 0:
	    	case CONTAINER_TYPE:
	    	case ROUTER_TYPE:
	    		launcherTimeStamp = ContainerLauncher.getStartedTimeStamp();
		    	break;
	    	case 4: 
	    		launcherTimeStamp = RouterLauncher.getStartedTimeStamp();
	    		break;
	    		default: 
	    			break;
	    	}
	    	// E.g. start 10000, window 500: timestamp 9400 is cumulated, 9600 kept. A start time
	    	// of 0, as for unlisted node types, marks any timestamped message cumulated.
	    	if(launcherTimeStamp == 0 || msg_timestamp_l < launcherTimeStamp - time){//入口报文的时间戳早于启动时间减去等待时间就判断为积压消息而丢弃
	    		if(logger.isDebugEnabled()) logger.debug("discard message with headers:" + appHeaders + " which is cumulate!");
    			isCumulate = true;
		    }
	    }
	    return isCumulate; 
	}

}
