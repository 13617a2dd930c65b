/*
 * Abstract action whose subclasses implement run to act on a given Swing component.
 */
package com.dc.esb.monitor.mapping.gui;

import javax.swing.JComponent;

public abstract class DropAction {
	public abstract void run(JComponent c);
}
