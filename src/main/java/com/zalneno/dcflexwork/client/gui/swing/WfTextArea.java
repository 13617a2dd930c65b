/*
 * A text area, empty or with initial text, preset to the shared default font.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import javax.swing.JTextArea;

public class WfTextArea extends JTextArea {
	public WfTextArea(){
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfTextArea(String _text){
		super(_text);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	

}
