/*
 * Callback that LauncherGuardian's shutdown hook runs.
 */
package com.dc.esb.startup.standalone.guardian;

public interface HookTask {
	public void run();
}
