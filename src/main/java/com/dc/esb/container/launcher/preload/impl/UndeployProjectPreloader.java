/*
 * Runs UndeployProject during preload. Its boolean result is discarded, and preload does not throw
 * here.
 */
package com.dc.esb.container.launcher.preload.impl;

import com.dc.esb.container.ConfigException;
import com.dc.esb.container.project.UndeployProject;

public class UndeployProjectPreloader  extends AbstractPreLoader {
	public void preload() throws ConfigException{
		UndeployProject u=new UndeployProject();
		u.undeploy();
	}
}
