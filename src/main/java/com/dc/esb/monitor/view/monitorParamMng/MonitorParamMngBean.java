/*
 * Backs the monitor parameter list and edit pages: it lists, queries, adds, updates and deletes
 * parameters through Util.getCommonDataAdpt(), whose methods return null on success and error text
 * otherwise. dataList is created lazily by getDataList and filled from getAll, while curObject is
 * the bean being edited. toAddPage picks curObject and goes to INFO_PAGE; save checks it, calls
 * addNew or update depending on isNewguy, and on success reloads the list and returns LIST_PAGE.
 */
package com.dc.esb.monitor.view.monitorParamMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class MonitorParamMngBean implements ICommonAction {
	private static final MyLog logger=MyLogHelper.getFactory().getLog(MonitorParamMngBean.class);
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";
	
	protected DataTable dataList;
	protected DataObject curObject;
	private MonitorParamBean queryObj;
	
	/**
	 * Passes the queryObj field as it stands; getDataList makes sure the table exists before the
	 * result is set.
	 */
	public void query(ActionEvent ev) {
		List<MonitorParamBean> temp = Util.getCommonDataAdpt()
				.queryMonitorParamByCondition(queryObj);
		getDataList().setData(temp);
	}

	public DataObject newObject() {
		MonitorParamBean g = new MonitorParamBean();		
		g.setNewguy(true);
		return g;
	}
	
	public DataObject getCurObject() {
		if (curObject == null) {
			curObject = newObject();			
		}
		return curObject;
	}

	@Override
	public void delete(ActionEvent ev) {
		List svcs = dataList.getData();
		try {
			for (int i = 0; i < svcs.size(); i++) {
				MonitorParamBean g = (MonitorParamBean) svcs.get(i);
				if (g.isCheck()) {
					String s = Util.getCommonDataAdpt().deleteMonitorParam(g);
					if (s != null){
						Util.logAndshowUiErrMessage("第" + (i + 1) + "个,删除失败：" + s);
						return;
					}
				}
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("remove Monitor Param:", e);
		}

		dataList.setData(getAll());
	}

	/**
	 * A failed validation or save returns an empty outcome instead of LIST_PAGE, and the list is
	 * reloaded only after a successful save.
	 */
	public String save() {
		boolean success = false;
		try {
			if (validate() != null){
				return "";
			}
			if (curObject.isNewguy()) {
				success = addNew();
			} else {
				success = update();
			}
		} catch (Exception e) {
			Util.logAndshowUiErrMessage(e);
		}
		if (success) {
			dataList.setData(getAll());			
			return LIST_PAGE;
		}
		return "";
	}
	
	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId)) {
			curObject = newObject();
		} else {
			// Can leave curObject null when no loaded row matches.
			curObject = getObjectByCondition(objId);
		}
		return INFO_PAGE;
	}
	
	public DataObject getObjectByCondition(final String condition) {
		// The condition must be "clusterType,locationId,paramName". For example, "A,L1,p" matches
		// the row with those three values; "A,L1," splits into two parts, because split drops
		// trailing empty strings, and reading conds[2] then throws ArrayIndexOutOfBoundsException.
		// Only rows already loaded are searched.
		String[] conds = condition.split(",");
		List dataList_data = dataList.getData();
		for (int i = 0; i < dataList_data.size(); i++) {
			MonitorParamBean s = (MonitorParamBean) dataList_data.get(i);
			if(conds[0].equals(s.getClusterType())
					&&conds[1].equals(s.getLocationId())
					&&conds[2].equals(s.getParamName()))	return s;	
		}
		return null;
	}


	public String back() {
		return LIST_PAGE;
	}
	
	public String validate() {
		String s = curObject.validate();
		if (s != null) {
			Util.showUiMessage(s);
		}
		return s;
	}
	
	 public void confirmDelete(ActionEvent ev){
			if(dataList.getSelectedItem().size()>0){
				// Registers this bean with ConfirmBean only when at least one row is selected;
				// otherwise a message asks the user to select a record.
				ConfirmBean.setExecutor(this);
			}else Util.showMsg("请选中要删除的记录");
	}

	public boolean addNew() {
		try {
			MonitorParamBean g = (MonitorParamBean) curObject;
			// check runs before the adapter, so a missing required field stops the add with its
			// message and the adapter is never called.
			String checkInfo = check(g);
			if(checkInfo != null){
				Util.showUiMessage(checkInfo);	
				return false;
			}
			String s = Util.getCommonDataAdpt().addMonitorParam(g);
			if (s == null) {
				Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
				return true;
			} else {
				Util.showUiMessage(s);
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("Add Monitor Param:", e);
			
		}
		return false;
	}

	public List getAll() {
		List<MonitorParamBean> temp = Util.getCommonDataAdpt()
				.getMonitorParamList();
		return temp;
	}

	public boolean update() {
		try {
			MonitorParamBean g = (MonitorParamBean) curObject;
			// Same flow as addNew; only the adapter call differs.
			String checkInfo = check(g);
			if(checkInfo != null){
				Util.showUiMessage(checkInfo);	
				return false;
			}
			String s = Util.getCommonDataAdpt().updateMonitorParam(g);
			if (s == null) {
				Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
				return true;
			} else {
				Util.showUiMessage(s);
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("Update Monitor Param:", e);
		}
		return false;
	}
	
	public DataTable getDataList() {
		if (dataList == null) {
			// The anonymous subclass loads getAll after the base init. The table is built once and
			// reused until refreshStatus clears the field.
			dataList = new DataTable() {
				@Override
				protected void init() {
					super.init();
					data = MonitorParamMngBean.this.getAll();			
				}
			};
		}
		return dataList;
	}

	public MonitorParamBean getQueryObj() {
		if (queryObj == null) {
			queryObj = new MonitorParamBean();
			// A newly created query bean starts with GlobalParam.getInstance().getCurInLoc() as
			// its location.
			queryObj.setLocationId(GlobalParam.getInstance().getCurInLoc());
		}
		return queryObj;
	}


	public void setQueryObj(MonitorParamBean queryObj) {
		this.queryObj = queryObj;
	}
	
	//检查监控参数信息是否符合规范
	public String check(final MonitorParamBean bean) {
		final String clustertype = bean.getClusterType();
		if(Util.isNull(clustertype)) return "多路标识必须输入";
		final String locationId = bean.getLocationId();
		if(Util.isNull(locationId)) return "节点标识必须输入";
		final String paramName = bean.getParamName();
		if(Util.isNull(paramName)) return "监控参数名称必须输入";
		final String serviceId = bean.getParamValue();
		if(Util.isNull(serviceId)) return "监控参数值必须输入";
		return null;
	}
	
	public void refreshStatus(ActionEvent e){
		// The next getDataList builds and loads a new table. delete, save and getObjectByCondition
		// read the field directly, so they rely on getDataList having run first.
		dataList = null;
	}
}
