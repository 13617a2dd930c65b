/*
 * Callback contract that receives a ClientServiceConfig whenever its value changes.
 */
package com.dc.esb.monitor.interfaces;

import com.dc.esb.monitor.impls.beans.ClientServiceConfig;

public interface IConfigChangeListener {
	
	public void valueChange(ClientServiceConfig config);

}
