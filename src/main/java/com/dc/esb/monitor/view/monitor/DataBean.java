/*
 * A list-row bean that adds UI state to ListDataObject: two selection flags, an edit mode that is
 * limited to "add", "edit", "show" or empty, and a save flag. The four static operations each pass
 * the input map to the head invoker of the given InvocationChain and cast its result to Map. Which
 * operation runs depends only on the chain that is passed in, not on the method called.
 */
package com.dc.esb.monitor.view.monitor;

import com.dc.esb.monitor.components.ListDataObject;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;

import java.util.Map;

public class DataBean extends ListDataObject{
	private boolean selected=false;
	private boolean rowSelected = false;
	private String editType = "";
	private boolean canSaved = false;
	
	public boolean getIsAdd(){
		return editType.equals("add");
	}
	
	public boolean getIsEdit(){
		return editType.equals("edit");
	}
	
	public boolean getIsShow(){
		return editType.equals("show");
	}
	
	/**
	 * Input is trimmed and matched without regard to case, so " EDIT " is stored as "edit". Any
	 * other text clears the mode to "", and a null argument throws NullPointerException.
	 */
	public void SetEditType(String editType){
		if (editType.trim().equalsIgnoreCase("add") || 
			editType.trim().equalsIgnoreCase("edit") ||  
			editType.trim().equalsIgnoreCase("show")){
			this.editType = editType.trim().toLowerCase();
		}else{
			this.editType = "";
		}
	}
	
	public String getEditType(){
		return this.editType;
	}
	
	public void SetCanSaved(boolean canSaved){
		this.canSaved = canSaved;
	}
	
	/**
	 * In edit mode this reports true whatever the stored flag holds.
	 */
	public boolean getCanSaved(){
		return getIsEdit()?true:canSaved;
	}
	
	public boolean getSelected(){
		return this.selected;
	}
	
	public void setSelected(boolean s){
		this.selected =s;
	}
	
	public boolean getRowSelected() {
		return rowSelected;
	}

	public void setRowSelected(boolean rowSelected) {
		this.rowSelected = rowSelected;
	}
	
	/**
	 * Copies this bean's UI state into the argument, not the other way round. Because getCanSaved
	 * is copied, an edit-mode source always gives the target a stored canSaved of true.
	 */
	public void valueCopy(DataBean dataBean){
		dataBean.setSelected(this.getSelected());
		dataBean.setRowSelected(this.getRowSelected());
		dataBean.SetEditType(this.getEditType());
		dataBean.SetCanSaved(this.getCanSaved());
	}
	
	@SuppressWarnings("unchecked")
	public static Map query(InvocationChain chain, Map in){
		return (Map)chain.getHeadInvoker().invoke(in);
	}
	
	@SuppressWarnings("unchecked")
	public static Map delete(InvocationChain chain,Map in){
		return (Map)chain.getHeadInvoker().invoke(in);
	}
	
	@SuppressWarnings("unchecked")
	public static Map update(InvocationChain chain,Map in){
		return (Map)chain.getHeadInvoker().invoke(in);
	}

	@SuppressWarnings("unchecked")
	public static Map save(InvocationChain chain,Map in){
		return (Map)chain.getHeadInvoker().invoke(in);
	}
}
