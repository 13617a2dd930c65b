/*
 * Pages the parameter list of one Node, starting on the first.jspx page of the node management
 * folder. Its data service reads and writes the Node's own parameter list, and the table sorts
 * that list when it first loads.
 */
package com.dc.esb.monitor.view.dualAsyn.node.nodeMng;

import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;

import java.util.Collections;
import java.util.List;

public class NodeParams extends Pages{

	private Node node;
	
	public NodeParams(Node node){
		this.node = node;
		pagesPath ="/WEB-INF/includes/esbconsole/configMng/nodeMng";
		firstPage = new Page(pagesPath+"/first.jspx");
		toFirstPage();
	}
	
	@Override
	public DataObject newObject() {
		Param param = new Param();
		param.setNewguy(true);
		return param;
	}

	
	public DataObject getCurObject() {
		if (curObject == null){
			curObject = newObject();
		}
		return curObject;
	}

	@Override
	public Page getAddPage() {
		if (addPage == null){
			addPage = new Page(pagesPath+"/newpara.jspx");
		}
		return addPage;
	}

	@Override
	public DataService getDataService() {
		if (dataService == null){
			dataService = new DataService(){
				
				// Set only by getAll, so addNew expects the table to have loaded first.
				List<Param> params;
				
				// Editing is refused: this always returns false.
				@Override
				public boolean update(DataObject newObject) {
					//不允许编辑
					return false;
				}
				
				@Override
				public boolean addNew(DataObject newObject) {	
					// Puts the new parameter at the head of the node's own list.
					params.add(0, (Param)newObject);
					return true;
				}
				
				@Override
				public void delete(List deleteList) {
					super.delete(deleteList);
				}

				@Override
				public List getAll() {
					params = node.getParams();
					return params;
				}
				
				
				
			};
		}
		return dataService;
	}

	@Override
	public DataTable getDataList() {
		if (dataList == null){
			dataList = new DataTable(){
				protected void init() {
					super.init();
					data = getDataService().getAll();
					// Sorts the node's list in place by the elements' natural order.
					Collections.sort(data);
				}
			};
		}
		return dataList;
	}

}
