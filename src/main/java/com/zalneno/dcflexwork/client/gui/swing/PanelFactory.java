/*
 * Holds one eagerly created shared factory; each getPanel call builds a new WfPanel of the given
 * type.
 */
package com.zalneno.dcflexwork.client.gui.swing;

public class PanelFactory {
	private final static PanelFactory pf=new PanelFactory();
	private PanelFactory(){
	};
	
	public static PanelFactory getSingelFactory(){
		return pf;
	}
	public WfPanel getPanel(int type){
		return new WfPanel(type);
	}

}
