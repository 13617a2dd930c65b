/*
 * Declares a generic component that handles items through onPatrol, can be started and stopped,
 * and is given an IMarcher.
 */
package com.dc.esb.container.util.common;

public interface IPatrol <T>{
	void onPatrol(T t);

	void start();
	
    void stop();
    
    void setMarcher(IMarcher<T> marcher);
}
