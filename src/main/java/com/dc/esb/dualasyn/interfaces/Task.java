package com.dc.esb.dualasyn.interfaces;

/**
 * on a server, a task is to handle by a thread.
 */
public interface Task extends Runnable{

	@Override
	public void run();
	
	/**
	 * Only meaningful after run has finished; before that an implementation may return null.
	 */
	public Object getResult();
}
