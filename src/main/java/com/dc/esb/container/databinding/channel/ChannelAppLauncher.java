/*
 * Sets up system properties for a channel application platform and then starts it. getInstance
 * lazily builds one shared launcher, whose constructor sets EAI_HOME under the configured install
 * root and then the expression factory property, so both are in place before run hands control to
 * Bootstrap.main.
 */
package com.dc.esb.container.databinding.channel;

import com.dc.eai.startup.Bootstrap;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.renribex.impls.esb.ESBConfig;

import java.io.File;

public class ChannelAppLauncher implements Runnable{

	
	private static MyLog log = MyLogHelper.getFactory().getLog(ChannelAppLauncher.class);
	
	
	/**
	 * Shared instance, created once under the class lock in getInstance.
	 */
	private static ChannelAppLauncher launcher = null;
	
	/**
	 * 根据容器安装根目录设置 EAI_HOME（安装根目录/frameworkdist），并设置表达式计算工厂类
	 */
	private ChannelAppLauncher() throws ChannelAppLauncherException{
		
		// Any Throwable while reading the install root is wrapped in ChannelAppLauncherException,
		// so getInstance fails and leaves launcher null.
		try{
			
			String EAIHome = ESBConfig.getConfig().getInstallRoot() + File.separator + "frameworkdist";
			
			System.setProperty("EAI_HOME",EAIHome);
			if(log.isInfoEnabled()){
				log.info("EAI_HOME has been set to " + EAIHome);
			}
		}catch(Throwable e){
			throw new ChannelAppLauncherException("find folder named frameworkdist from path ${container_config_root}/frameworkdist failed.",e);
		}
		
		System.setProperty("vexp.factory", "com.dc.expr.CompositeDataVExpFactory"); // 表达式计算工厂类
		
	}
	
	
	public static ChannelAppLauncher getInstance() throws ChannelAppLauncherException{
		if(launcher == null){
			synchronized(ChannelAppLauncher.class){
				// Second check inside the lock stops two threads that both saw null from each
				// building a launcher.
				if(launcher == null){
					launcher = new ChannelAppLauncher();
				}
			}
		}
		return launcher;
	}
	
	
	/**
	 * 启动整个渠道应用平台
	 */
	@Override
	public void run() {
		
		
		System.out.println("开始启动渠道应用平台...");
		// Startup failures are printed here and not rethrown, so the thread running this ends
		// normally.
		try{
			
			// 启动渠道应用平台
			Bootstrap.main(new String[] {"-n"});
			System.out.println("渠道应用平台启动结束...");
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("渠道应用平台启动失败...");
		}
		
	}
	
}
