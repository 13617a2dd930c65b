/*
 * Builds a TimerBean from the name and properties of the base service bean found for an id, or
 * returns null when none is found.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.monitor.impls.beans.BaseServiceBean;
import com.dc.esb.monitor.impls.beans.TimerBean;

public class TimerBeanUtil {
	
	public TimerBean getBeanByID( String svcID){
		BaseServiceBean bean = new BaseServiceBeanUtil().getBeanByID(svcID);
		if(bean!=null){
			return new TimerBean(bean.getName(),bean.getProps());
		}
		return null;
	}

}
