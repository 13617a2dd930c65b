/*
 * Computes a String from service data and a base context through process.
 */
package com.dc.esb.journallog.interfaces;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

public interface IFlownoProcess {
	
    public String process(IServiceDataObject container,IBaseContext jmsContext);  
}
