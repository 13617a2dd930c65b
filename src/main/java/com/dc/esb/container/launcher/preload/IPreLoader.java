/*
 * One startup step that the preload manager instantiates, orders by priority and runs.
 */
package com.dc.esb.container.launcher.preload;

import com.dc.esb.container.ConfigException;

public interface IPreLoader extends Comparable<IPreLoader> {

	public void preload() throws ConfigException;

	public void setPriority(int priority);

	public int getPriority();
	
}
