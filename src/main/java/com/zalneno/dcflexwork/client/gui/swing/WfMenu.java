/*
 * A menu with the given name, the shared default font and a light blue (202,228,248) background.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.JMenu;

public class WfMenu extends JMenu {
	public WfMenu(String strName){
		super(strName);
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(202, 228, 248));
	}
}
