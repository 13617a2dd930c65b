package com.renribex.consumer.detection;

/**
 * Composite implements this, carrying a channel and a service.
 */
public interface IComposite {
	/**
	 * get the channel
	 * @return
	 */
	public String getChannel();
	
	/**
	 * get the service name
	 * @return
	 */
	public String getService();
}
