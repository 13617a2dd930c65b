/*
 * Entry point that gets the shared launcher, whose creation sets the system properties, and runs
 * it on a separate named thread.
 */
package com.dc.esb.container.databinding.channel;

public class ChannelAppLauncherMain {
	
	public static void main(String[] args) throws ChannelAppLauncherException{
		
		ChannelAppLauncher launcher = ChannelAppLauncher.getInstance();
		new Thread(launcher,"thread-ChannelAppLauncherMain").start();
	}

}
