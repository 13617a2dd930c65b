package com.dc.esb.container.project.interfaces;

/**
 * IProjectResourceLoader 是 BootStrap 加载资源项的动作 
 *
 */
public interface IProjectResourceLoader {
	/**
	 * 加载器加载时的动作
	 */
	public void load();
	/**
	 * 加载器卸载时的动作
	 */
	public void unload();
}
