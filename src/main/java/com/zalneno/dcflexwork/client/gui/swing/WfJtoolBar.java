/*
 * A toolbar with the given orientation and a light blue background when bColor is true, otherwise
 * a white background.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import java.awt.Color;

import javax.swing.JToolBar;

public class WfJtoolBar extends JToolBar {

	public WfJtoolBar(int orientation,boolean bColor) {
		super(orientation);
		if(bColor)
		this.setBackground(new Color(202, 228, 248));
		else this.setBackground(new Color(255, 255, 255));
	}

}
