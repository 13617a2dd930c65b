/*
 * Checked exception for launcher setup failures, carrying a message and, optionally, the
 * underlying cause.
 */
package com.dc.esb.container.databinding.channel;

public class ChannelAppLauncherException extends Exception{

	public ChannelAppLauncherException(String error){
		super(error);
	}
	
	public ChannelAppLauncherException(String error,Throwable e){
		super(error,e);
	}
}
