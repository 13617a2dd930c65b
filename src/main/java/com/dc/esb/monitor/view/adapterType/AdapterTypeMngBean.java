/*
 * Backs an editable adapter-type table. getDataList lazily builds a DataTable whose init loads
 * every type through getAll with an empty query. addParam appends blank rows to that table. save
 * runs validate over all rows and, if they pass, addNew hands the whole table to the service and
 * commits the current transaction. delete removes the selected rows in the same way. After either
 * write, the table is reloaded with an empty AdapterType query. query filters with queryObj, which
 * getQueryObj creates lazily.
 */
package com.dc.esb.monitor.view.adapterType;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AdapterType;
import com.dc.esb.monitor.impls.service.AdapterTypeSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class AdapterTypeMngBean implements ICommonAction
{
	
	private static final MyLog logger = MyLogHelper.getFactory().getLog(AdapterTypeMngBean.class);	
	
	protected DataTable dataList;
	private AdapterTypeBean queryObj;
	private AdapterTypeSvc templateService = new AdapterTypeSvc();
	private int page;
	
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	
	public AdapterTypeMngBean()
	{
	}
	
	public void query(ActionEvent ev) 
	{
		// Reads the field directly, so queryObj must already exist, through setQueryObj or an
		// earlier getQueryObj call.
		getDataList().setData(this.getAll(queryObj.toAdapterType()));
	}

	public DataObject newObject()
	{
		AdapterTypeBean g = new AdapterTypeBean();
		// Every row or query object made here carries the newguy flag set to true.
		g.setNewguy(true);
		return g;
	}

	public void delete(ActionEvent ev){
		try{
			List<AdapterType> typeList =new ArrayList<AdapterType>();
			// Uses the field rather than getDataList, so the table must already be built; each
			// selected item must be an AdapterTypeBean or the cast throws.
			List svcs =dataList.getSelectedItem();	
			for(int i=0;i<svcs.size();i++){
				typeList.add(((AdapterTypeBean) svcs.get(i)).toAdapterType());
			}
			
			templateService.delete(typeList);
			// The commit is reached only if delete did not throw; on failure the message is shown
			// and logged instead.
			TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().commit();
			Util.showInfoMsg("删除成功!");
							
		}catch (Exception e){
			Util.showUiMessage(e.getMessage());
			logger.error("删除适配器类型失败:",e);					
		}
		// Runs after both success and failure, so the table always shows the stored state again.
		dataList.setData(this.getAll(new AdapterType()));
	}
	public void save(ActionEvent ev) {		
		try
		{
			// validate returns null when every row passes; otherwise it has already shown the
			// message and nothing is saved.
			String message = validate();
			
			// 校验通过则保存
			if (message == null)
			{
				addNew();
			}
		} 
		catch (Exception e)
		{
			// addNew catches its own exceptions, so this mainly handles failures thrown by
			// validate.
			Util.logAndshowUiErrMessage(e);
		}		
	}
	
	public void confirmDelete(ActionEvent ev)
	{
		// The executor is registered only when at least one row is selected; otherwise the user is
		// asked to select records.
		if(dataList.getSelectedItem().size()>0){
			ConfirmBean.setExecutor(this);
		}else{
			Util.showMsg("请选中要删除的记录");
		}
	}
	
	public boolean addNew(){
		try{
			List<AdapterType> typeList =new ArrayList<AdapterType>();
			// Sends every row in the table, not only the rows added since the last load. Returns
			// true after commit and reload, false on any exception.
			for(Object obj : dataList.getData()){
				AdapterTypeBean bean = (AdapterTypeBean)obj;			
				typeList.add(bean.toAdapterType());
			}
			
			templateService.add(typeList);
			TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().commit();
		
			Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO,null);
			
			dataList.setData(this.getAll(new AdapterType()));
			return true;
		}catch (Exception e){
			Util.showUiMessage(e.getMessage());
			logger.error("新增适配器模板失败:",e);
			return false;
		}	
	}
	
	public List getAll(AdapterType query) {
		// Converts each stored AdapterType into its view bean; the raw list becomes the table's
		// data.
		List<AdapterType> list = templateService.query(query);
		List result = new ArrayList();
		for (AdapterType obj : list) {
			result.add(obj.toAdapterTypeBean());
		}
		return result;
	}

	
	public DataTable getDataList()
	{		
		if (dataList == null)
		{
			// Anonymous subclass overrides init so the first load fills the protected data field
			// with all types.
			dataList = new DataTable()
			{
				protected void init()
				{
					super.init();
					AdapterType type = new AdapterType();
					this.data = AdapterTypeMngBean.this.getAll(type);
				}
			};
		}
	
		return dataList;
	}

	public String validate() {
		String s = null;
		
		// With no table or no data, s stays null and validation counts as passed.
		if (dataList != null && dataList.getData() != null){
			s = validateParamList(dataList.getData());
		}
			
		if (s != null)
		{
			Util.showUiMessage(s);
		}
		
		return s;		
	}
	
	/**
	 * Checks rows in order and returns only the first failure, numbered from 1. A row is a
	 * duplicate when the list already contains an equal bean, as decided by AdapterTypeBean's
	 * equals.
	 */
	public String validateParamList(List params){
		ArrayList<AdapterTypeBean> list=new ArrayList<AdapterTypeBean>(params.size());

		for(int i = 0; i < params.size(); i++){
			AdapterTypeBean p = (AdapterTypeBean)params.get(i);
			if(Util.isNull(p.getTypeName())){			
				return "第" +(i+1) + "行，适配类型必填";						

			}
			if(Util.isNull(p.getTypeDesc())){			
				return "第" +(i+1) + "行，描述必填";						

			}
			if(Util.isNull(p.getSequeue())){			
				return "第" +(i+1) + "行，排序必填";						

			}
			// Accepts integers from 1 to 9999 with no leading zero. For example, "7" and "9999"
			// pass, while "0", "012" and "10000" fail.
			if(!p.getSequeue().matches("[1-9][0-9]{0,3}")){			
				return "第" +(i+1) + "行，排序必须是四位数以内的整型";						

			}
			if(list.contains(p)){
				return "第" +(i+1) + "行，适配类型已存在";						
			}	
			
			list.add(p);

		}

		return null;
	}
	
	public void addParam(ActionEvent e){
		// Goes through getDataList, so the table is loaded first if it was not built yet.
		this.getDataList().getData().add(this.newObject());
	}
	

	
	public AdapterTypeBean getQueryObj() {
		if (queryObj == null)
		{
			queryObj = (AdapterTypeBean)newObject();
		}
		
		return queryObj;
	}
	public void setQueryObj(AdapterTypeBean queryObj) {
		this.queryObj = queryObj;
	}

}
