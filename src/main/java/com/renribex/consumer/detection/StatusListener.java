/*
 * Logs, at debug level, the error count for each channel/service pair in the given map. Keys must
 * be Composite and values Integer, or the casts throw ClassCastException. A null value throws
 * NullPointerException on unboxing.
 */
package com.renribex.consumer.detection;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Iterator;
import java.util.Map;

/**
 * A implement class of IStatusListener
 */
public class StatusListener implements IStatusListener {
	private static MyLog log = MyLogHelper.getFactory().getLog(StatusListener.class);
	
	/**
	 * deal with the error status log information of ESB
	 */
	public void notify(Map errorCounts) {
		Iterator it = errorCounts.keySet().iterator();
		while(it.hasNext()) {
			Composite channel_service = (Composite) it.next();
			int errorCount = (Integer) errorCounts.get(channel_service);
			if(log.isDebugEnabled())
				log.debug("Now," + errorCount + " errors emerging from circuit " + channel_service.toString());
		} 
	}
}
