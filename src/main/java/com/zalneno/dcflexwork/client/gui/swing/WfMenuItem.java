/*
 * A menu item with the given name, shown in the shared default font.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import javax.swing.JMenuItem;

public class WfMenuItem extends JMenuItem {
	public WfMenuItem(String strName){
		super(strName);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
}
