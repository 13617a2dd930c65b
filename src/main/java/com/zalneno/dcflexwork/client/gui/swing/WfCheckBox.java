/*
 * A JCheckBox, with or without text, preset to the shared default font and a light grey
 * (244,244,244) background.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.JCheckBox;

public class WfCheckBox extends JCheckBox {
	public WfCheckBox(){
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(244, 244, 244));
	}
	public WfCheckBox(String text){
		super(text);
		this.setFont(GlobalResource.DEFAULT_FONT);
		this.setBackground(new Color(244, 244, 244));
	}
}
