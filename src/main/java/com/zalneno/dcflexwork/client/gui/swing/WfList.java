/*
 * A JList whose constructors take nothing, a model, an array or a vector, pass it on unchanged and
 * then set the shared default font.
 */
package com.zalneno.dcflexwork.client.gui.swing;

import com.zalneno.dcflexwork.common.GlobalResource;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

public class WfList extends JList {
	public WfList(){
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	
	public WfList(ListModel model){
		super(model);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}

	public WfList(Object[] objs){
		super(objs);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}
	
	public WfList(Vector vecs){
		super(vecs);
		this.setFont(GlobalResource.DEFAULT_FONT);
	}

}
