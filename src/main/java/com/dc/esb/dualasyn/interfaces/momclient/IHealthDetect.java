/*
 * Declares a health checker that reports whether each Address is valid and can be started and
 * stopped. The string constants name keys for a timeout, fault and success counts, and normal and
 * invalid intervals.
 */
package com.dc.esb.dualasyn.interfaces.momclient;

import com.dc.esb.dualasyn.impls.config.Address;

import java.util.HashMap;

/** 
 *  功能说明：健康监测
 */
public interface IHealthDetect {

	public static final String HEALTH_DETECT_TIMEOUT = "health_detect_timeout";
	public static final String HEALTH_DETECT_FAULT_TIMES = "health_detect_fault_times";
	public static final String HEALTH_DETECT_SUCCESS_TIMES = "health_detect_success_times";
	public static final String HEALTH_DETECT_NORMAL_INTERVAL = "health_detect_normal_interval";
	public static final String HEALTH_DETECT_INVALID_INTERVAL = "health_detect_invalid_interval";
	public boolean isValid(Address address);
	/**
	 * Returns each known Address mapped to its validity flag.
	 */
	public HashMap<Address,Boolean> getAllStatus();
	public void start();
	public void stop();
}
