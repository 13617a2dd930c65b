/*
 * Accept loop for a server socket. Each accepted connection goes to a new handler thread:
 * CurrentNodeResourceHandler by default, or GlobalResourceHandler when the listener was built with
 * isGlobalResource set to true. The loop ends on the first accept failure, and closing the socket
 * is one such failure.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.client.CurrentNodeResourceHandler;
import com.dc.esb.monitor.impls.client.GlobalResourceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class AttachListener extends Thread{
	private ServerSocket server;
	private boolean flag = true;
	private boolean isGlobalResource;
	private static final MyLog log=MyLogHelper.getFactory().getLog(AttachListener.class);
	public AttachListener(ServerSocket server){
		this.server = server;
	}
	public AttachListener(ServerSocket server, boolean isGlobalResource){
		this.server = server;
		this.isGlobalResource = isGlobalResource;
	}
	public void run() {
		while(flag){
			Socket socket = null ;
			try{
				socket = server.accept();
			} catch (IOException e) {
				if(log.isDebugEnabled()) log.debug("附件下发监听发生异常");
				// Clearing flag and then continuing ends the loop, so a single IOException stops
				// this listener for good.
				flag = false;
				continue;
			}
			if (!isGlobalResource) {
			    Thread task = new CurrentNodeResourceHandler(socket, true);
			    task.start();
			    continue;
			}
			
			Thread task = new GlobalResourceHandler(socket);
			task.start();
		}
	}

}
