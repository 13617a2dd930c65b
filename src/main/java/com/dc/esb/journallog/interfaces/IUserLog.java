/*
 * Receives log data either as Properties with an object or as a list of MessageUnit.
 */
package com.dc.esb.journallog.interfaces;

import com.dc.esb.journallog.MessageUnit;

import java.util.List;
import java.util.Properties;

public interface IUserLog {
	
	public void invoker(Properties map,Object obj);
	
    public void invoker(List<MessageUnit> messages);
}
