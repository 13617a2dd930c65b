/*
 * Contract for a view action that handles a JSF delete event.
 */
package com.dc.esb.monitor.interfaces;

import javax.faces.event.ActionEvent;

public interface ICommonAction {

	/**
	 * 删除
	 * @param event
	 */
	public void delete(ActionEvent event);
	
	
}
