/*
 * Reads framed replies from a Client's input stream on its own thread: a parameter count, then
 * that many length-prefixed byte arrays, the first naming a command. A registered command's
 * processor runs synchronously, and its result is put on the client's message queue, where
 * Client.sendMessage waits for it.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.CommandManager;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.util.MessageUtil;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AsynReciver extends Thread{
	
	private Client client;
	/**
	 * The socket captured here identifies which connection this reader belongs to when it reports
	 * a failure.
	 */
	private Socket socket;
	private boolean isStarted = true;
	
	public AsynReciver(Client client) {
		this.client = client;
		this.socket = client.client;
	}
	
	public void close(){
		isStarted = false;
	}
	
	public void run(){
		
		while(isStarted){
			try {
				
			
				int parameterCount = MessageUtil.readParameterCount(client.getIs());
				if ( parameterCount != -1 ){
					List params = new ArrayList();
					for ( int i = 0 ; i < parameterCount  ; i++ ){
						int paramLength = MessageUtil.readParameterLength(client.getIs());
						byte[] param = MessageUtil.readParameter(client.getIs(),paramLength);
						params.add(param);
					}
					if ( params.size() > 0 ){
						byte[] b = (byte[])params.get(0);
						String command = new String(b);
						CommandManager cmm = CommandManager.getInstance();
						if ( cmm.containesCommand(command) ){
							Object obj = cmm.getCommandProcessor(command).executeService(client, command, params);
							client.getMsgQueue().put(obj);
						}
					}
				}
			} catch (Exception e) {
				// Stopping first ends this loop; handleException then ignores this socket if a
				// newer one has already replaced it.
				close();
				client.handleException(socket);
			}
		}
	}
}
