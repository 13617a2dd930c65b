/*
 * Contract for views that reset to a starting page for a node.
 */
package com.dc.esb.monitor.view;

public interface MPage {
	
	public abstract void toFirstPage(String nodeid);
}
