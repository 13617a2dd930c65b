/*
 * A text field preset to the shared default font; the constructors take nothing, initial text, or
 * initial text plus the column count used for its preferred width.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import javax.swing.JTextField;

public class WfTextField extends JTextField {
	public WfTextField(){
		super();
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	public WfTextField(String strName){
		super(strName);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	/**
	 * @期望 创建一个新的文本字段with文本字段,并指定number数字
	 * @返回 无
	 * @参数 String:要填充的数Int:要赋值列
	 * */	
	public WfTextField(String strName,int nColumn){
		super(strName,nColumn);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}

}
