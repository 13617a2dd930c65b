/*
 * A tabbed pane preset to the shared font and a light blue background; the int constructor also
 * passes the tab placement on to JTabbedPane.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.JTabbedPane;

public class WfTabPanel extends JTabbedPane {
	public WfTabPanel(){
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(202, 228, 248));
	}
	public WfTabPanel(int tabpalcement){
		super(tabpalcement);
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(202, 228, 248));
	}
}
