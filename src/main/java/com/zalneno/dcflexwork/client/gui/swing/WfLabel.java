/*
 * A JLabel whose five constructors mirror the standard text, icon and alignment forms, and each
 * then applies the shared default font.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class WfLabel extends JLabel {
	public WfLabel(){
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfLabel(String strLabel){
		super(strLabel);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfLabel(String strLabel,int nHorizentalAlignment){
		super(strLabel,nHorizentalAlignment);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfLabel(ImageIcon imgIcon){
		super(imgIcon);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfLabel(ImageIcon imgIcon,int nHorizentalAlignment){
		super(imgIcon,nHorizentalAlignment);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
}
