/*
 * A JComboBox whose four constructors pass the model, array or vector on to the standard combo box
 * and then apply the shared default font.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class WfComboBox extends JComboBox {
	public WfComboBox(){
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	
	public WfComboBox(ComboBoxModel model){
		super(model);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	
	public WfComboBox(Object[] objs){
		super(objs);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	
	public WfComboBox(Vector vecs){
		super(vecs);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
}
