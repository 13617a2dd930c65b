/*
 * A titled border with a bold 12-point font, a title colour of (78,149,185) and a rounded line
 * border in that colour. The width constructor sets the line thickness.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class WfTitledBorder extends TitledBorder {
	public WfTitledBorder(String title){
		super(title);
		this.setTitleFont(new Font("宋体", Font.BOLD, 12));
		this.setBorder(new LineBorder(new Color(78,149,185), 1, true));
		this.setTitleColor(new Color(78,149,185));
	}
	
	public WfTitledBorder(String title,int linewidth){
		super(title);
		this.setTitleFont(new Font("宋体", Font.BOLD, 12));
		this.setBorder(new LineBorder(new Color(78,149,185), linewidth, true));
		this.setTitleColor(new Color(78,149,185));
	}
	
	public WfTitledBorder(Border border, String title){
		super(border,title);
		// The border passed in is replaced by the rounded line border right after the super call.
		this.setBorder(new LineBorder(new Color(78,149,185), 1, true));
		this.setTitleFont(new Font("宋体", Font.BOLD, 12));
		this.setTitleColor(new Color(78,149,185));
	}
	

}
