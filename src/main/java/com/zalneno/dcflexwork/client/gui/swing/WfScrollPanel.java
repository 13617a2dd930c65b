/*
 * A scroll pane with the shared font.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.JScrollPane;

public class WfScrollPanel extends JScrollPane {
	public WfScrollPanel(){
		this.setFont(GlobalResource.DEFAULT_FONT);
		// The viewport, not the pane itself, gets the light grey background.
		this.getViewport().setBackground(new Color(244, 244, 244));
		
	}

}
