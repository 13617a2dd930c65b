/*
 * Hooks collector setup into the shared preload step by initialising the CollectorFactory
 * singleton.
 */
package com.dc.esb.log;

import com.dc.esb.log.collector.CollectorFactory;

/**
 * 日志子项目初始化配置。
 * 
 */
public class LogAppPreLoader  extends AbstractLogPreLoader{

	@Override
	protected void customPreload() throws Exception {
		CollectorFactory.getInstance().init();
	}
}
