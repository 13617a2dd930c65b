/*
 * Contract for a health detector that is launched by start.
 */
package com.dc.esb.dualasyn.health.interfaces;

public interface HealthDetect {
	
	public void start();

}
