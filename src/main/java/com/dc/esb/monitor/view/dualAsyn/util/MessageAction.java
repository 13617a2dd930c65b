package com.dc.esb.monitor.view.dualAsyn.util;

public class MessageAction {
	private String command;
	private String location;
	
	private byte[] request;
	
	private byte [] response;
	
	public MessageAction(){}
	
	public MessageAction(byte [] request,String command,String location){
		this.request = request;
		this.command = command;
		this.location = location;
	}
	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}
	/**
	 * @param command the command to set
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @return the request
	 */
	public byte[] getRequest() {
		// Replaces null with an empty array the first time it is read, so getters never return
		// null.
		if(request==null)request = new byte[0];
		return request;
	}
	/**
	 * @param request the request to set
	 */
	public void setRequest(byte[] request) {
		this.request = request;
	}
	/**
	 * @return the response
	 */
	public byte[] getResponse() {
		if(response == null) response = new byte[0];
		return response;
	}
	/**
	 * @param response the response to set
	 */
	public void setResponse(byte[] response) {
		this.response = response;
	}
	
	/**
	 * Always reports success, whatever the response holds.
	 */
	public boolean isSuccess(){
		return true;
	}
}
