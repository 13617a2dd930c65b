/*
 * Opens a server socket on the configured global-resource attachment port and hands it to an
 * AttachListener, which is started and left running.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.IOException;
import java.net.ServerSocket;

public class GlobalResourcePreloader extends AbstractPreLoader {
	private static final MyLog log = MyLogHelper.getFactory().getLog(GlobalResourcePreloader.class);
	@Override
	public void preload() throws ConfigException {
		// The property globalResource.attachment.port defaults to 10201, and a non-numeric value
		// makes parseInt throw NumberFormatException out of preload.
		int port = Integer.parseInt(ESBConfig.getConfig().getProperty("globalResource.attachment.port", "10201"));
		ServerSocket server;
        try {
        	server = new ServerSocket(port);
    		AttachListener globalListener = new AttachListener(server, true);
    		globalListener.start();
    	} catch (IOException e) {
    		// A bind failure, such as the port already being in use, is logged as fatal but not
    		// rethrown, so the rest of startup goes on without this listener.
    		log.fatal("全局资源下发监听器启动失败", e);
    	}
	}
}
