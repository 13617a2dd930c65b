/*
 * Declares a generic component that receives items through onMarch and has start and stop calls.
 */
package com.dc.esb.container.util.common;

public interface IMarcher<T> {
	void onMarch(T t);
	
	void start();
	
    void stop(); 
}
