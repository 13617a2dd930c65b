/*
 * A menu bar preset to the shared default font and the light blue (202,228,248) background.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.JMenuBar;

public class WfMenuBar extends JMenuBar {
	public WfMenuBar(){
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(202, 228, 248));
	}

}
