/*
 * Timer task whose run does nothing, so scheduling it has no effect.
 */
package com.dc.esb.logconsole.startup;

import java.util.TimerTask;

/**
 * 
 * 检测License，功能暂不实现
 * 
 */
class CheckLicense extends TimerTask {

	@Override
	public void run() {
	}

}
