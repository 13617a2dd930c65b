/*
 * Backs the list, add and edit pages for configuration records of channel and service systems,
 * reading and writing them all through one TransLogFlownoSvc. After every change, init reloads the
 * list, which also resets the query to type all with no name. Selection flags on the listed
 * FlowModel objects drive editing, deletion and whether those buttons are enabled. The add and
 * edit pages are lazily created inner objects that call the outer service and init.
 */
package com.dc.esb.monitor.view.translogflowno;

import com.dc.esb.monitor.impls.service.TransLogFlownoSvc;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Pages;
import com.dc.esb.monitor.view.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class FlowBean extends Pages {
	
	public final static String BEANID = "flowBean";
	public final static String NODEID = "transFlownoNode";
	
	public final static String LIST_PAGE = "listPage";
	public final static String INFO_PAGE = "infoPage";
	public final static String ADD_PAGE = "addPage";
	
	private TransLogFlownoSvc service = new TransLogFlownoSvc();
	
	private int pageSize = 10;
	
	private AddPage addPage;
	private EditPage editPage;
	
	private String query_name;
	private String query_type;
	private List<FlowModel> listFlowModels = new LinkedList<FlowModel>();
	
	public FlowBean () {
		init();
	}

	@Override
	public void init() {
		
		query_type = "all";
		query_name = null;
		listFlowModels = service.getFlowModels(null, null);
	}
	
	/**
	 * With type all, the name is passed as both arguments of getFlowModels; otherwise the search
	 * is limited to the chosen type. query_type is never null here, because init and setQueryType
	 * always assign a value.
	 */
	public void query(ActionEvent event) {
		if(query_type.equalsIgnoreCase("all")){
			listFlowModels = service.getFlowModels(query_name,query_name);
		}
		else{
			listFlowModels = service.getFlowModelsBaseType(query_type, query_name);
		}
	}
	
	/**
	 * Only clears the criteria; the listed results stay until the next query or reload.
	 */
	public void reset () {
		query_type = "all";
		query_name = null;
		Util.showInfoMsg("重置成功!");
	}
	
	/**
	 * New records start as type 1, which FlowModel labels a channel system; the same AddPage
	 * instance is reused on each visit.
	 */
	public String toAddPage() {
		AddPage page = getAddPage();
		FlowModel newModel = new FlowModel();
		newModel.setType("1");
		page.setFlowModel(newModel);
		return ADD_PAGE;
	}

	/**
	 * Takes the first selected record; with none selected, the edit page keeps its previous model.
	 * The page holds the same object as the list, so edits change the listed record directly.
	 */
	public String toEditPage() {
		FlowModel flowModel = null;
		for (FlowModel each : listFlowModels) {
			if (each.getSelected()) {
				flowModel = each;
				break;
			}
		}
		
		if (flowModel != null) {
			EditPage page = getEditPage();
			page.setFlowModel(flowModel);
		} 
		
		return INFO_PAGE;
	}
	
	public String backPage() {
		init();
		
		return LIST_PAGE;
	}
	
	@Override
	public void confirmDelete(ActionEvent event) {
		// Each name is added with a leading comma, and substring(1) drops the first one; selecting
		// a and b builds ",a,b" and reports "a,b".
		String name = "";
		for(FlowModel each : getListFlowModels()) {
			if (each.getSelected()) {
				name = name + ","+each.getName();
				service.delete(each);
			}
		}
		Util.showOperMessage(name.substring(1), "流水号配置",OperateType.DELETESUCCESS,"");
		init();
	}

	/**
	 * True unless exactly one record is selected: the first selection sets false, and a second
	 * sets true and stops the loop.
	 */
	public boolean isEditDisabled() {
		boolean disabled = true;
		for(FlowModel each : getListFlowModels()) {
			if (!each.getSelected()) {
				continue;
			}
			
			if (!disabled) {
				disabled = true;
				break;
			} else {
				disabled = false;
			}
		}

		return disabled;
	}

	public boolean isDeleteDisabled() {
		for(FlowModel each : getListFlowModels()) {
			if (each.getSelected()) {
				return false;
			}
		}

		return true;
	}
	
	public class AddPage extends Page {
		
		private FlowModel flowModel;
		
		public AddPage(String pagePath,	Page previousPage, Page nextPage) {
			super(pagePath, previousPage, nextPage);
		}

		public FlowModel getFlowModel() {
			return flowModel;
		}

		public void setFlowModel(FlowModel flowModel) {
			this.flowModel = flowModel;
		}
		
		public String save(){
			// Rejects an empty name, or a record the service says already exists, by returning ""
			// instead of LIST_PAGE.
			if(Util.isNull(flowModel.getName())){
				Util.showUiMessage("渠道/服务系统名称不能为空！");
				return "";
			}
			if(service.recordExisted(flowModel)){
				Util.showUiMessage("已存在");
				return "";
			}
			service.insert(flowModel);
			FlowBean.this.init();	//刷新
			Util.showOperMessage(flowModel.getName(), "流水号配置", OperateType.ADDSUCCESS, "");
			return LIST_PAGE;
		}
	}

	public class EditPage extends Page {
		
		private FlowModel flowModel;
		
		public EditPage(String pagePath, Page previousPage, Page nextPage) {
			super(pagePath, previousPage, nextPage);
		}

		public FlowModel getFlowModel() {
			return flowModel;
		}

		public void setFlowModel(FlowModel flowModel) {
			this.flowModel = flowModel;
		}

		/**
		 * Saves without the empty-name or duplicate checks that AddPage.save makes, then reloads
		 * the list.
		 */
		public String update() {
			service.update(flowModel);
			FlowBean.this.init();	//刷新
			Util.showOperMessage(flowModel.getName(), "流水号配置", OperateType.UPDATESUCCESS,"");
			return LIST_PAGE;
		}
	}

	public String getQueryName() {
		return query_name;
	}

	public void setQueryName(String value) {
		if(value == null)
			value = "";
		this.query_name = value;
	}

	public String getQueryType() {
		return query_type;
	}

	/**
	 * Null or empty input becomes all, so query always has a type to compare.
	 */
	public void setQueryType(String value) {
		if(value == null)
			value = "all";
		if("".equals(value))
			value = "all";
		this.query_type = value;
	}

	public List<FlowModel> getListFlowModels() {
		return listFlowModels;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Calls the service on every invocation, so each call fetches the channel names afresh.
	 */
	public List<SelectItem> getChannelNameItems() {
		List<String> list = service.getAllChannelSys();
		List<SelectItem> channelNameItems = new ArrayList<SelectItem>(list.size());
		for (Iterator<String> itr=list.iterator(); itr.hasNext();) {
			channelNameItems.add(new SelectItem(itr.next()));
		}
		
		return channelNameItems;
	}

	public List<SelectItem> getServiceNameItems() {
		List<String> list = service.getAllServiceSys();
		List<SelectItem> serviceNameItems = new ArrayList<SelectItem>(list.size());
		for (Iterator<String> itr=list.iterator(); itr.hasNext();) {
			serviceNameItems.add(new SelectItem(itr.next()));
		}
		
		return serviceNameItems;
	}
	
	@Override
	public AddPage getAddPage() {
		// Created on first use with no page path or neighbouring pages, then reused.
		if (addPage == null) {
			addPage = new AddPage(null, null, null);
		}
		
		return addPage;
	}
	
	public EditPage getEditPage() {
		if (editPage == null) {
			editPage = new EditPage(null, null, null);
		}
		
		return editPage;
	}
	
}
