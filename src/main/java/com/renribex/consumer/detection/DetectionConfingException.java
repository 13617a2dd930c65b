/*
 * Checked exception for a bad configuration attribute. The constructor builds its message from the
 * attribute name and a fixed properties file name.
 */
package com.renribex.consumer.detection;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class DetectionConfingException extends Exception {
	private static MyLog log = MyLogHelper.getFactory().getLog(DetectionConfingException.class);
	
	public DetectionConfingException(String attribute) {
		super(new StringBuilder().append("Config attribute ")
				.append(attribute).append("error in consumer_monitor.properties").toString());
	}
}
