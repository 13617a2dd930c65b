/*
 * Callback for objects that can redraw their view on request.
 */
package com.dc.esb.monitor.view;

public interface Rerender {

	public abstract void render();
}
