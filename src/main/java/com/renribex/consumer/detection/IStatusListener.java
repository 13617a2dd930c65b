package com.renribex.consumer.detection;

import java.util.Map;

/**
 * An interface for listener
 * add a inheriting class and implement method notify, register the multiprocess to listen the status
 */
public interface IStatusListener {
	/**
	 * when detecting thread finds the exception, call this interface method
	 * @param status
	 */
	public void notify(Map status);
}
