package com.renribex.consumer.detection;

import java.util.HashMap;

public interface IHealthDetect {
	
	/**
	 * the failure number
	 */
	public static final String HEALTH_DETECT_FAULT_TIMES = "health_detect_fault_times";

	/**
	 * success number
	 */
	public static final String HEALTH_DETECT_SUCCESS_TIMES = "health_detect_success_times";
	
	/**
	 * the invalid interval
	 */
	public static final String HEALTH_DETECT_INVALID_INTERVAL = "health_detect_invalid_interval";
	
	/**
	 * the normal interval
	 */
	public static final String HEALTH_DETECT_NORMAL_INTERVAL = "health_detect_normal_interval";
	
	/**
	 * the timeout milliseconds
	 */
	public static final String HEALTH_DETECT_TIMEOUT = "health_detect_timeout";
	
	/**
	 * judge the service's status is or not valid
	 * 
	 * @param fromSvn : the from service
	 * @param toSvn : the to service
	 * @return 
	 */
	public boolean isValid(String fromSvn, String toSvn);
	
	/**
	 * judge the service's status is or not valid
	 * 
	 * @param svn : the service
	 * @return 
	 */
	public boolean isValid(String svn);

	/**
	 * start multiple detection  threads
	 */
	public void start();
	
	/**
	 * stop multiple detection threads
	 */
	public void stop();
	
	/**
	 * get all status information
	 * @return
	 */
	public HashMap<IComposite, Boolean> getAllStatus();
}
