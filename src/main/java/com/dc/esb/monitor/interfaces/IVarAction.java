/*
 * Contract for an action with a settable type string that can be run with or without a parameter
 * string.
 */
package com.dc.esb.monitor.interfaces;

public interface IVarAction {

	public String getActionType() ;
	public void setActionType(String type) ;
	public void doAction(String params) ;
	public void doAction() ;
}
