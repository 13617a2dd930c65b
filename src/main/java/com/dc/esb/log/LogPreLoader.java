/*
 * Preload hook that loads the interceptor configuration first and then the log configuration.
 */
package com.dc.esb.log;

/**
 * 日志子项目初始化配置。
 * 
 */
public class LogPreLoader  extends AbstractLogPreLoader{

	@Override
	protected void customPreload() throws Exception {
		InterceptorConfigurator.getInstance().init();
		JoranConfigurator.getInstance().init();
	}

}
