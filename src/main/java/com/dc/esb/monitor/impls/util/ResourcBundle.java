/*
 * Declares a class that holds only its own logger.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

public class ResourcBundle {
	private static final MyLog log=MyLogHelper.getFactory().getLog(ResourcBundle.class);

}
