package com.dc.esb.container.project.interfaces;

import java.util.List;

/**
 *  project 加载器 
 *
 */
public interface IBootStrap {
	/**
	 * 加载已注册的加载器
	 * @return
	 */
	public List<IProjectResourceLoader> get();
	/**
	 * 开始启动加载
	 */
	public void bootStrap();
}
