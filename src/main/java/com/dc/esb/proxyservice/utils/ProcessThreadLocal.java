/*
 * ThreadLocal subclass holding a list of Process objects and a cursor over it.
 */
package com.dc.esb.proxyservice.utils;

import java.util.ArrayList;
import java.util.List;

public class ProcessThreadLocal extends ThreadLocal<Process> {

	private List<Process> ps = new ArrayList<Process>();
	
	int current=0;
	
	int size=0;
	
	public ProcessThreadLocal(List<Process> ps){
		this.ps = ps;
		// size is fixed here, so elements added to the list later are not handed out.
		size=ps.size();
	}
	@Override
	public Process get() {
		return null;
	}
	@Override
	protected Process initialValue() {
		
		// Hands out the next list element on each call, and null once all size elements are used.
		if(current<size){
			Process p=ps.get(current);
			current++;
			return p;
		}else{
			
			return null;
		}
		
	}
}
