/*
 * Lifecycle contract the component registry drives: it sets the element's attributes after
 * construction, then calls start and later stop.
 */
package com.dc.esb.dualasyn.component;

import java.util.Properties;

/***********
 * 是对普通类似Context组件的抽象 提供生命周期的基本定义
 * 
 * 
 * 
 */
public interface IComponent {
	public void start() throws ComponentException;

	public void stop() throws ComponentException;

	public void setAttributes(Properties attributes);

	public Properties getAttributes();
}
