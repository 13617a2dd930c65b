/*
 * Starts a ServerConnector on the configured local collect port and hands each accepted connection
 * to MonitorConnProcessor; instance() does this only once and pushes nothing outbound.
 */
package com.dc.esb.monitorApp.client;

import com.dc.esb.monitorApp.communication.server.ServerConnector;
import com.renribex.impls.esb.ESBConfig;

public class MonitorServiceOutClient {

	private static MonitorServiceOutClient instance;


	private static MonitorConnProcessor processor;
	
	
	private static boolean isStarted = false;

    private MonitorServiceOutClient(){
    }
	
	private static void init(){
		String localport = ESBConfig.getConfig().getProperty(
				"monitor.data.collect.local.port");

		int lport = Integer.valueOf(localport);

		processor = new MonitorConnProcessor();

		ServerConnector connector = new ServerConnector(lport, processor);

		connector.start();
	}

	public static MonitorServiceOutClient instance(){
		if (instance == null){
			// The lock is MonitorServiceClient.class, so creation here and in
			// MonitorServiceClient.instance() run under the same monitor.
			synchronized(MonitorServiceClient.class){
				if (instance == null){
					instance = new MonitorServiceOutClient();
					isStarted = true;
					init();
				}
			}
			
		}
		return instance;
	}
}
