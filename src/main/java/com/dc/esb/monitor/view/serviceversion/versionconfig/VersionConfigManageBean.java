/*
 * Backing logic for the service version page: it loads the ServiceVersion rows of the current
 * location, tracks which rows the user has ticked, and saves each ticked version as the default
 * version of its service. Queries and updates are maps of db_* keys sent through a chain from
 * VersionConfigChainProvider into DataBean.query or DataBean.update. dataBeans holds the loaded
 * rows and selectedDataBeans the ticked subset, which CommonUpdate or the row listeners rebuild
 * from each row's selected flag; save depends on that subset being in dataBeans order.
 */
package com.dc.esb.monitor.view.serviceversion.versionconfig;

import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.chain.InvocationChain;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class VersionConfigManageBean extends Pages 
{
	private DataPaginator dataPaginator;
	private int pageSize = 10;
	
	/**
	 * The shared form bean from VersionConfig; init clears it and toEditPage copies a row into it.
	 */
	private VersionConfigDataBean dataBean;
	/**
	 * Holds the search fields read by query; init replaces it with an empty bean.
	 */
	private VersionConfigDataBean queryBean;
	/**
	 * Rows from the last query, ordered by ContributionId, ServiceId, VersionNumber.
	 */
	private List<VersionConfigDataBean> dataBeans;
	/**
	 * Ticked subset of dataBeans; it is rebuilt by scanning dataBeans, so it keeps dataBeans
	 * order.
	 */
	private List<VersionConfigDataBean> selectedDataBeans;
	
	
	public VersionConfigManageBean(DataBean dataBean)
	{
		this.dataBean = (VersionConfigDataBean)dataBean;
		// pagesPath and firstPage are set first so they are in place when toFirstPage() is called.
		pagesPath = "/WEB-INF/includes/esbconsole/serviceversion/versionconfig";
		firstPage = new Page(pagesPath + "/first.jspx");
		
		toFirstPage();
	}
	
	@Override
	protected void init()
	{
		// Resets page state: a fresh query bean, cleared form flags and fields, empty lists, then
		// a reload of all rows.
		queryBean = new VersionConfigDataBean();
		dataBean.SetCanSaved(false);
		dataBean.SetEditType("");
		dataBean.setSelected(false);
		dataBean.SetServiceIdAlert("");		
		dataBean.SetServiceIdisValid(false);
		
		dataBean.setLocationId("");
		dataBean.setContributionId("");
		dataBean.setServiceId("");
		dataBean.setVersionNumber("");
		dataBean.setIsDefault("");
		
		dataBeans = new ArrayList<VersionConfigDataBean>();
		selectedDataBeans = new ArrayList<VersionConfigDataBean>();
		
		// 查询出所有数据
		queryAllData();
	}
	
	public void CommonUpdate()
	{
		// Rebuilds the ticked list from scratch, so rows unticked since the last call drop out and
		// no row is added twice.
		selectedDataBeans.clear();
		for (VersionConfigDataBean item : dataBeans)
		{
			if (item.getSelected()){
				selectedDataBeans.add(item);	
			}
		}
	}
	
	
	private void queryAllData()
	{
		// Context for the DB chain: executestate starts as success, db_mapclassname names the bean
		// class the result rows are read as, and the other keys give the operation, table,
		// columns, conditions and order.
		Map context = new HashMap();
		context.put("executestate", "success");
		context.put("db_mapclassname", "com.dc.esb.monitor.view.serviceversion.versionconfig.VersionConfigDataBean");
		context.put("db_operationtype", "select");
		context.put("db_tablename", "ServiceVersion");
		
		//select specified columns in table
		Map processColumns = new HashMap();	
		processColumns.put("LocationId", null);
		processColumns.put("ContributionId", null);
		processColumns.put("VersionNumber", null);
		processColumns.put("ServiceId", null);
		processColumns.put("IsDefault", null);
		context.put("db_processcolumns", processColumns);
		
		Map conditions = new HashMap();
		// Limited to the location from GlobalParam.getCurOutLoc() and to rows whose ServiceType is
		// normal.
		conditions.put("LocationId", 
				GlobalParam.getInstance().getCurOutLoc());
		conditions.put("ServiceType", "normal");
		context.put("db_sqlconditions", conditions);
		
		// This order keeps all versions of one contribution and service adjacent, which
		// updateDataBeans relies on.
		context.put("db_sqlorderby", "ContributionId, ServiceId, VersionNumber");
		
		InvocationChain chain = VersionConfigChainProvider.createVersionConfigQueryChain();
		context = DataBean.query(chain, context);
		
		// The result list is read from the returned context under the key VersionConfigDataBean.
		dataBeans = (List<VersionConfigDataBean>)context.get(VersionConfigDataBean.class.getSimpleName());
	}
	
	/**
	 * True if any two entries share both a contributionId and a serviceId. s1 under c1 and s1
	 * under c2 are distinct services and do not count as duplicates.
	 */
	private boolean existDuplicateItem(List<VersionConfigDataBean> services)
	{
		// Compares each pair once, because index2 starts after index; an empty or one-entry list
		// yields false. For example, [c1/s1/v1, c1/s1/v2] gives true, and [c1/s1, c2/s1] gives
		// false.
		boolean ret = false;
		for (int index = 0; index<services.size(); index++){
			String name = services.get(index).getServiceId();
			for (int index2 = index+1; index2<services.size(); index2++){
				if (name.equals(services.get(index2).getServiceId()) &&
					services.get(index).getContributionId().equals(services.get(index2).getContributionId())){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	private void updateDataBeans(List<VersionConfigDataBean> services)
	{
		// Sets IsDefault on the rows of each ticked service: the row whose VersionNumber equals
		// the ticked one gets "1", and the other versions of the same contribution and service get
		// "2". Rows of unticked services are left as they are. begin lets the scan resume where
		// the previous service's block ended, so services must be in the same order as dataBeans.
		int index = 0;
		int begin = 0;
		// 待更新的新的实体项
		for (index=0; index < services.size(); index++)
		{
			VersionConfigDataBean item = services.get(index);
			String contributionName = item.getContributionId();
			String serviceName = item.getServiceId();
			String version = item.getVersionNumber();
			// 之前更新的是否已经超过一个
			boolean first = true;
			// 找到第一个源项
			for (int index2 = begin; index2 < dataBeans.size(); index2++)
			{
				// Example from main: ticking c1/s1 version 2 marks row c1/s1/1 as "2" and c1/s1/2
				// as "1"; the next row, c1/s2/1, does not match, so begin becomes its index.
				if ((contributionName.equals(dataBeans.get(index2).getContributionId())) &&
					(serviceName.equals(dataBeans.get(index2).getServiceId())))
				{
					// 还要验证isDefault是否需要变换
					if (version.equals(dataBeans.get(index2).getVersionNumber())){
						// 默认调用
						dataBeans.get(index2).setIsDefault("1");
					}
					else{
						// 非默认调用
						dataBeans.get(index2).setIsDefault("2");
					}
					// Once a match has been seen, the first row that does not match ends this
					// service's block; rows before any match are skipped.
					first = false;
				}
				else{
					if (!first){
						// The next ticked service scans from this row instead of from 0.
						begin = index2;
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * @return 返回 dataPaginator。
	 */
	public DataPaginator getDataPaginator() 
	{
		return dataPaginator;
	}
	/**
	 * @param dataPaginator 要设置的 dataPaginator。
	 */
	public void setDataPaginator(DataPaginator dataPaginator) 
	{
		this.dataPaginator = dataPaginator;
	}

	/**
	 * @return 返回 pageSize。
	 */
	public int getPageSize() 
	{
		return pageSize;
	}
	/**
	 * @param pageSize 要设置的 pageSize。
	 */
	public void setPageSize(int pageSize) 
	{
		this.pageSize = pageSize;
	}
	/**
	 * @return 返回 dataBeans。
	 */
	public List<VersionConfigDataBean> getDataBeans() 
	{
		return dataBeans;
	}
	
	/**
	 * <p>当选择的不是1个时，编辑按钮不可用</p> getEditDisabled() | <p>return: boolean</p>
	 */
	public boolean getEditDisabled()
	{
		// True for zero or for two or more ticked rows, so editing needs exactly one.
		return selectedDataBeans.size() != 1;
	}
	
	/**
	 * @return 返回 queryBean。
	 */
	public VersionConfigDataBean getQueryBean() 
	{
		return queryBean;
	}
	
	/**
	 * Recomputes selectedDataBeans from the selected flag of every row after a row click.
	 */
	public void rowSelectionListener(RowSelectorEvent event)
	{
		event.getRow();
		
		// 增加到selectedDataBeans中
		selectedDataBeans.clear();
		for (VersionConfigDataBean item : dataBeans)
		{
			if (item.getSelected()){
				selectedDataBeans.add(item);	
			}
		}
	}
	
	/**
	 * <code>勾选“全选”时</code> rowSelectionListener(ValueChangeEvent event) | <p>return: void</p>
	 * @param event
	 */
	public void rowSelectionListener(ValueChangeEvent event)
	{
		Object newObject = event.getNewValue();
		newObject.toString();
		
		// 增加到selectedDataBeans中
		selectedDataBeans.clear();
		// Same rebuild as for a row click, done here after the select-all box changes.
		for (VersionConfigDataBean item : dataBeans)
		{
			if (item.getSelected()){
				selectedDataBeans.add(item);	
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.monitor.view.Pages#toAddPage(javax.faces.event.ActionEvent)
	 */
	@Override
	public void toAddPage(ActionEvent e)
	{
		// Add mode starts with the service id alert cleared and the id marked not yet valid.
		dataBean.SetEditType("add");
		
		// Error/Alert
		dataBean.SetServiceIdAlert("");
		dataBean.SetServiceIdisValid(false);
		
		Page secondPage = new Page(this.pagesPath + "/second.jspx");			
		toPage(secondPage);
	}
	
	/* (non-Javadoc)
	 * @see com.dc.esb.monitor.view.Pages#toEditPage(javax.faces.event.ActionEvent)
	 */
	@Override
	public void toEditPage(ActionEvent e)
	{
		// 将当前的dataBean值副本送给editBean
		if (selectedDataBeans.size() == 1)
		{
			// Runs only with exactly one ticked row. valueCopy writes that row's fields into
			// dataBean, so the form edits a copy and not the row held in dataBeans.
			selectedDataBeans.get(0).valueCopy(dataBean);
			dataBean.SetEditType("edit");
			
			// Error/Alert
			dataBean.SetServiceIdAlert("");
			// An existing row's service id counts as valid, unlike in add mode.
			dataBean.SetServiceIdisValid(true);
			
			Page secondPage = new Page(this.pagesPath + "/second.jspx");			
			toPage(secondPage);
		}
		
	}
	
	
	
	/**
	 * 删除操作，此处禁止
	 */
	@Override
	public void delete(ActionEvent event)
	{
	}
	
	/**
	 * Empty, so VersionConfig.reset only returns its fixed outcome string.
	 */
	public void reset()
	{
	}
	
	/**
	 * 按查询条件查询版本配置
	 */
	public void query(ActionEvent event)
	{
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent component = event.getComponent();
		FacesMessage msg;
		
		// 查询条件不能全部为空
		if (queryBean.getContributionId().equals("") && 
			queryBean.getVersionNumber().equals("") &&
			queryBean.getServiceId().equals("")){
			// All three search fields are empty: this message goes to the clicked component, and
			// the method stops before any query.
			msg = new FacesMessage("查询条件不能为空，请给出查询条件！");
			context.addMessage(component.getClientId(context), msg);
			return;
		}
				
		// Same select as queryAllData, plus an equality condition for each non-empty search field;
		// for example, with only ServiceId s1 filled, the conditions are LocationId, ServiceType
		// and ServiceId.
		Map mapContext = new HashMap();
		mapContext.put("executestate", "success");
		mapContext.put("db_mapclassname", "com.dc.esb.monitor.view.serviceversion.versionconfig.VersionConfigDataBean");
		mapContext.put("db_operationtype", "select");
		mapContext.put("db_tablename", "ServiceVersion");
		
		//select specified columns in table
		Map processColumns = new HashMap();
		
		processColumns.put("LocationId", null);
		processColumns.put("ContributionId", null);
		processColumns.put("VersionNumber", null);
		processColumns.put("ServiceId", null);
		processColumns.put("IsDefault", null);
		
		mapContext.put("db_processcolumns", processColumns);
		
		Map conditions = new HashMap();
		conditions.put("LocationId", 
				GlobalParam.getInstance().getCurOutLoc());
		conditions.put("ServiceType", "normal");
		if (!queryBean.getContributionId().equals("")){
			conditions.put("ContributionId", queryBean.getContributionId());
		}
		if (!queryBean.getVersionNumber().equals("")){
			conditions.put("VersionNumber", queryBean.getVersionNumber());
		}
		if (!queryBean.getServiceId().equals("")){			
			conditions.put("ServiceId", queryBean.getServiceId());
		}
		mapContext.put("db_sqlconditions", conditions);
		
		mapContext.put("db_sqlorderby", "ContributionId, ServiceId, VersionNumber");
		
		InvocationChain chain = VersionConfigChainProvider.createVersionConfigQueryChain();
		mapContext = DataBean.query(chain, mapContext);
		
		// The new rows replace the old list, and both the ticked list and every row's selected
		// flag are cleared so no old selection carries over.
		dataBeans = (List<VersionConfigDataBean>)mapContext.get(VersionConfigDataBean.class.getSimpleName());
		selectedDataBeans.clear();
		for (VersionConfigDataBean item : dataBeans)
		{
			item.setSelected(false);
		}
		
		// 显示0条记录
		if (dataBeans.size() == 0)
		{
			msg = new FacesMessage("没有查询到匹配记录！");
			context.addMessage(component.getClientId(context), msg);
		}
		
	}
	
	/**
	 * 保存勾选的版本为其服务的默认版本：同一服务只能勾选一个版本，其余版本改为非默认
	 */
	@Override
	public void save(ActionEvent event)
	{
		FacesContext context = FacesContext.getCurrentInstance();
		String clientId = event.getComponent().getClientId(context);
		// Rebuilds the ticked list from the rows, then refuses to save if one contribution and
		// service is ticked twice, since a service can have only one default.
		CommonUpdate();
		if (existDuplicateItem(selectedDataBeans)){
			context.addMessage(clientId, new FacesMessage("同一服务只能选择一个默认版本！"));
			return;
		}
		updateDataBeans(selectedDataBeans);
		String result = "success";
		// Every loaded row is written, not only changed ones; each update sets only IsDefault and
		// is keyed by LocationId, ContributionId, ServiceId and VersionNumber.
		for (VersionConfigDataBean item : dataBeans)
		{
			Map mapContext = new HashMap();
			mapContext.put("executestate", "success");
			mapContext.put("db_operationtype", "update");
			mapContext.put("db_tablename", "ServiceVersion");
			Map processColumns = new HashMap();
			processColumns.put("IsDefault", item.getIsDefault());
			mapContext.put("db_processcolumns", processColumns);
			Map conditions = new HashMap();
			conditions.put("LocationId", item.getLocationId());
			conditions.put("ContributionId", item.getContributionId());
			conditions.put("ServiceId", item.getServiceId());
			conditions.put("VersionNumber", item.getVersionNumber());
			mapContext.put("db_sqlconditions", conditions);
			mapContext = DataBean.update(VersionConfigChainProvider.createVersionConfigSaveChain(), mapContext);
			// A failed update does not stop the loop; result keeps the error message of the last
			// failure, and any failure turns the final message into a failure.
			if (!"success".equals(mapContext.get("executestate"))){
				result = (String)mapContext.get("errormessage");
			}
		}
		// Reloads from the table so the list shows what was stored.
		queryAllData();
		context.addMessage(clientId, new FacesMessage("success".equals(result) ? "保存成功！" : "保存失败：" + result));
	}
	
	
	
	/**
	 * Hand check of updateDataBeans: it adds eleven rows across c1 and c2, ticks c1/s1 v2, c2/s1
	 * v1 and c2/s4 v3, then runs the update. Expected: c1/s1 v1 "2" and v2 "1"; c2/s1 v1 "1";
	 * c2/s4 v1 and v2 "2" and v3 "1"; s2 and s3 rows keep their values. init first runs
	 * queryAllData against the table.
	 */
	public static void main(String[] args)
	{
		VersionConfigDataBean dataBean = new VersionConfigDataBean();
		VersionConfigManageBean manageBean = new VersionConfigManageBean(dataBean);
		manageBean.init();
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s1");
		dataBean.setVersionNumber("1");
		dataBean.setIsDefault("1");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s1");
		dataBean.setVersionNumber("2");
		dataBean.setIsDefault("2");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s2");
		dataBean.setVersionNumber("1");
		dataBean.setIsDefault("1");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s2");
		dataBean.setVersionNumber("2");
		dataBean.setIsDefault("2");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s2");
		dataBean.setVersionNumber("3");
		dataBean.setIsDefault("2");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s3");
		dataBean.setVersionNumber("1");
		dataBean.setIsDefault("1");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s1");
		dataBean.setVersionNumber("1");
		dataBean.setIsDefault("1");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s3");
		dataBean.setVersionNumber("1");
		dataBean.setIsDefault("1");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s4");
		dataBean.setVersionNumber("1");
		dataBean.setIsDefault("1");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s4");
		dataBean.setVersionNumber("2");
		dataBean.setIsDefault("2");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s4");
		dataBean.setVersionNumber("3");
		dataBean.setIsDefault("2");
		manageBean.dataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c1");
		dataBean.setServiceId("s1");
		dataBean.setVersionNumber("2");
		manageBean.selectedDataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s1");
		dataBean.setVersionNumber("1");
		manageBean.selectedDataBeans.add(dataBean);
		
		dataBean = new VersionConfigDataBean();
		dataBean.setContributionId("c2");
		dataBean.setServiceId("s4");
		dataBean.setVersionNumber("3");
		manageBean.selectedDataBeans.add(dataBean);
		
		manageBean.updateDataBeans(manageBean.selectedDataBeans);
		
	}
	
}
