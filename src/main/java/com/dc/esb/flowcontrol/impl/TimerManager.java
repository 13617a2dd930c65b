/*
 * Eager singleton holding one Timer, a daemon by default so it does not keep the JVM alive;
 * setTimer swaps it for every caller of getInstance.
 */
package com.dc.esb.flowcontrol.impl;

import java.util.Timer;

/**
 * <li>文件名称: TimerManager.java
 * <li>文件描述: 定时任务执行管理器
 */
public class TimerManager {
	
	private static TimerManager manager = new TimerManager();
	
	// 一个守护线程Timer对象
	private Timer timer = new Timer(true);
	
	public static TimerManager getInstance(){
		return manager;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public Timer getTimer() {
		return timer;
	}
}
