/*
 * A JButton preset to the shared default font; the icon constructor can also set a light blue
 * (202,228,248) background.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class WfButton extends JButton {
	public WfButton(){
		this.setFont(GlobalResource.DEFAULT_FONT);
		
	}
	public WfButton(String text){
		super(text);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	/**如果参数bool为true设置Button的背景色为CAE4F8
	*@param imageIcon图标
	*@param bool boolean
	*/	
	public WfButton(ImageIcon imageIcon,boolean bool){
		super(imageIcon);
		this.setFont(GlobalResource.DEFAULT_FONT);
		// When bool is false, the look-and-feel background is kept.
		if(bool)
		setBackground(new Color(202, 228, 248));//设置背景颜色
	}
}
