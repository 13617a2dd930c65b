/*
 * Builds JSF select options from every adapter type that AdapterTypeSvc.queryAll returns, using
 * the type name as the value and the description as the label.
 */
package com.dc.esb.monitor.view.adapterType;

import com.dc.esb.monitor.impls.beans.AdapterType;
import com.dc.esb.monitor.impls.service.AdapterTypeSvc;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class AdapterTypeManager {
	public List<SelectItem> getAdapterTypeOptions(boolean blank)
	{
		AdapterTypeSvc templateService = new AdapterTypeSvc();
		List<AdapterType> typeList = templateService.queryAll();
		List<SelectItem> selectItems = new ArrayList<SelectItem>(5);
		
				
		// An empty value and label pair goes first, so the list can start with no choice made.
		if(blank){
			selectItems.add(new SelectItem("",""));
		}
		
		for(AdapterType temp:typeList){
			selectItems.add(new SelectItem(temp.getTypeName(),temp.getTypeDesc()));
		}
		
		return selectItems;
	}
	

}
