/*
 * A JRadioButton with a light grey (244,244,244) background and the shared default font; the
 * constructors take nothing, text, or text plus the initial selection state.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.JRadioButton;

public class WfRadioButton extends JRadioButton{
	public WfRadioButton(){
		this.setBackground(new Color(244, 244, 244));
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfRadioButton(String text){
		super(text);
		this.setBackground(new Color(244, 244, 244));
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfRadioButton(String text,boolean blnSel){
		super(text,blnSel);
		this.setBackground(new Color(244, 244, 244));
		this.setFont(GlobalResource.DEFAULT_FONT);
	}

}
