/*
 * Pages variant that stores through overridable hooks instead of a DataService. Subclasses return
 * rows from getObjList, save through add and update, and build records in newObject; the base
 * hooks return null or false, so nothing is saved unless they are overridden. curObject, queryObj
 * and the row table are created lazily on first access.
 */
package com.dc.esb.monitor.view;

import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.List;

import javax.faces.event.ActionEvent;

public class Pages1 extends Pages{
	protected DataObject queryObj;
	
	public DataObject getCurObject() {
		if(curObject==null) {
			curObject=newObject();
		}
		return curObject;
	}
	
	public void updateObject() {
		DataObject o = getCurObject();
		if (update(o)) {
			previousPage(null);
		}
	}
	
	protected boolean update(DataObject o) {
		return false;
	}
	
	public void addNew(ActionEvent ev) {
		DataObject o = getCurObject();
		if (add(o)) {
			o.setNewguy(false);
			setCurObject(null);
			previousPage(null);
		}
	}

	protected List getObjList() {
		return null;
	}
	protected boolean add(DataObject o) {
		return false;
	}
	public DataTable getDataList() {
		if(dataList==null){
			// lazily loads its rows from getObjList() on first access
			dataList = new DataTable(){
				public List getData() {
					if(data==null) {
						data = Pages1.this.getObjList();
					}
					return data;
				}
			};
		}
		return dataList;
	}
	
	public void toEditPage(ActionEvent e){
		try{
			curObject = _getObjectById(FacesUtils.getRequestParameter("objectId"));
			toPage(getAddPage());
			// Editing works on a clone, so changes made on the form do not touch the row held in
			// the list.
			curObject = curObject.clone();
		}catch(Exception e1){
			logger.error(e1);
			Util.showMsg(e1.getMessage());
		}
	}
	public DataObject getQueryObj() {
		if(queryObj==null){
			queryObj=newObject();
			queryObj.setNewguy(false);
		}
		return queryObj;
	}
	public void setQueryObj(DataObject queryObj) {
		this.queryObj = queryObj;
	}
	
	public void removeListeners() {
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		removeListeners();
	}
	public DataObject _getObjectById(String id) throws Exception {
		List list = getDataList().getData();
		DataObject d = newObject();
		d.setID(id);
		// indexOf uses equals, so the probe holding only the id finds a row only if DataObject
		// equality compares ids. When there is no match this throws, and toEditPage shows the
		// message.
		int i = list.indexOf(d);
		if(i>=0) {
			return (DataObject)list.get(i);
		}
		throw new Exception("找不到Object[id="+id+"]");
	}	

}
