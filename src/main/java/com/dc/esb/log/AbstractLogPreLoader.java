/*
 * Base preloader that keeps a settable priority, starting at 0, and runs the subclass hook
 * customPreload through preload. Any exception from that hook reaches callers as a
 * ConfigException.
 */
package com.dc.esb.log;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.launcher.preload.IPreLoader;

/**
 * 日志预加载器
 */
public abstract class AbstractLogPreLoader implements IPreLoader {
	protected int priority = 0;

	/**
	 * 获取优先级
	 * @return priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 *预加载
	 */
	public void preload() throws ConfigException {
		try {
			customPreload();
		} catch (Exception e) {
			throw new ConfigException(e);
		}
	}

	/**
	 *预加载
	 */
	protected abstract void customPreload() throws Exception;

	/**
	 * 设置优先级
	 * @param priority 优先级
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 不比较优先级，始终返回0
	 * @param preLoader 预加载器
	 */
	public int compareTo(IPreLoader preLoader) {
		return 0;
	}
}
