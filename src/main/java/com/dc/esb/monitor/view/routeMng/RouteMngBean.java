/*
 * Backs the JSF pages that list, query, test, add, edit and delete physical addresses, wrapped as
 * MyPAddress. The logic flag comes from the "logic" request parameter when the bean is built. That
 * flag then selects which address list is loaded and is copied into new form and query objects.
 * save validates the current object, then adds or updates it. confirmDelete hands this bean to
 * ConfirmBean when rows are selected, and delete removes the selected rows. testQ checks JMS
 * connectivity for the rows marked as checked.
 */
package com.dc.esb.monitor.view.routeMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.service.PAddressSvc;
import com.dc.esb.monitor.impls.util.DetectorTool;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.WMyPAddress;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.config.beans.PAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class RouteMngBean implements ICommonAction{
	public static final MyLog logger = MyLogHelper.getFactory().getLog(RouteMngBean.class);

	public static final String BEANID = "routeMngBean";

	public static final String NODEID = "routeMngNode";

	public static final String LIST_PAGE = "listPage";

	public static final String INFO_PAGE = "infoPage";

	protected DataTable dataList;

	protected MyPAddress curObject;
	
	private MyPAddress queryObj;
	
	private PAddressSvc pAddressSvc = new PAddressSvc();
	
	private DetectorTool detectorTool =new DetectorTool();
	
	/**
	 * True by default; only the exact request value "false" turns it off.
	 */
	private boolean logic = true;
	
	/**
	 * In logic mode, the current address is editable only while no esb_logic_address_mapping row
	 * has its ID as logic_name; outside logic mode it is always editable. getCurObject does not
	 * create an object, so curObject must already be set.
	 */
	public boolean isEdit(){
		if(logic){
			return !DBProcessHelper.hasExist("logic_name", getCurObject().getID(),"esb_logic_address_mapping");
		}else{
			return true;
		}
	}
	
	
	public RouteMngBean(){
		String logicP = FacesUtils.getRequestParameter("logic");
		if(logicP!=null&&"false".equals(logicP)){
			logic = false;
		}
	}
	
	
    
	/**
	 * Builds a column-to-value filter only from the non-empty fields of queryObj, so an empty
	 * query form sends an empty map. queryObj must already exist, normally through getQueryObj.
	 */
	public void query(ActionEvent ev) {
		Map<String,String> m = new HashMap<String,String>();
		if(!Util.isNull(queryObj.getName())){
			m.put("queuename", queryObj.getName());
		}
		if(!Util.isNull(queryObj.getLocationDepend())){
			m.put("locationdepend",queryObj.getLocationDepend());
		}
		String fc="";
		if(!Util.isNull(queryObj.getJNDIContextFactory())){
			m.put("jndifactory", queryObj.getJNDIContextFactory());
		}
		if(!Util.isNull(queryObj.getProviderURL())){
			m.put("providerurl",queryObj.getProviderURL());
		}
		if(!Util.isNull(queryObj.getQueueConnFactory())){
			m.put("connectionfactory", queryObj.getQueueConnFactory());
		}
		if(!Util.isNull(fc)){
			m.put("url",fc.substring(1));
		}
		getDataList().setData(MyPAddress.importPAddressList(pAddressSvc.query(m)));
		
	}
	/**
	 * Removes the selected rows in order. At the first error it reports the row's 1-based position
	 * and returns without reloading, so rows removed before it stay removed. After an exception
	 * the table is still reloaded.
	 */
	public void delete(ActionEvent arg0) {
		List svcs = (List) dataList.getSelectedItem();
		try {
			for (int i = 0; i < svcs.size(); i++) {
				MyPAddress g = (MyPAddress) svcs.get(i);
				String s = Util.getCommonDataAdpt().removeIPAddress(
						g.getPAddress());
				if (s != null) {
					Util.logAndshowUiErrMessage("第" + (i + 1) + "个,删除失败："
							+ s);
					return;
				}
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("removeIPAddress:", e);
		}
		dataList.setData(Util.getCommonDataAdpt().getPAddressList(logic));
	}

	/**
	 * Walks the whole table and tests only rows whose check flag is set. If every checked queue
	 * connects, a single summary message is shown. If any fails, each row's own message is shown;
	 * for example, three checked rows with one failure give three messages. If no row is checked,
	 * s stays empty and nothing is shown.
	 */
	public void testQ(ActionEvent arg0){
		List svcs = dataList.getData();
		List<FacesMessage> msgs = new ArrayList<FacesMessage>();
		try {
			String s = "";
			boolean ac = true;
			for (int i = 0; i < svcs.size(); i++) {
				MyPAddress g = (MyPAddress) svcs.get(i);
				if(g.isCheck()){
				if(detectorTool.jms(g.getPAddress())){
					s += "队列 "+g.getName()+" 测试成功<br/>";
					msgs.add(new FacesMessage(FacesMessage.SEVERITY_INFO,
							"队列 "+g.getName()+" 测试成功<br/>", "队列 "+g.getName()+" 测试成功<br/>"));
				}else{
					s += "队列 "+g.getName()+" 测试失败<br/>";
					msgs.add(new FacesMessage(FacesMessage.SEVERITY_ERROR,
							"队列 "+g.getName()+" 测试失败<br/>", "队列 "+g.getName()+" 测试失败<br/>"));
					ac = false;
				}
				}
				
			}
			if(s.length()>0){
				if(ac){
					Util.showUiMessage("所选队列全部测试成功",FacesMessage.SEVERITY_INFO,null);
				}else{
					for(FacesMessage facesMessage:msgs){
						Util.showUiMessage(null,facesMessage);
					}
				}
			}
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("removeIPAddress:", e);
		}
	}
	
	/**
	 * Validation runs first and keeps the user on the page if it fails; the newguy flag then
	 * chooses between add and update.
	 */
	public String save() {
		boolean success = false;
		try {
			if(validate()!=null){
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
		if (success)
			return LIST_PAGE;
		else
			return "";
	}

	public String back() {
		return LIST_PAGE;
	}

	public boolean addNew() {
		try {
			MyPAddress g = curObject;
			String s = Util.getCommonDataAdpt().addIPAddress(g.toPAddress());
			if (s == null) {
				Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
				dataList.setData(Util.getCommonDataAdpt().getPAddressList(logic));
				return true;
			} else
				Util.showUiMessage(s);
		} catch (Exception e) {
			Util.showUiMessage(e.getMessage());
			logger.error("removeIPAddress:", e);
		}
		return false;
	}
	/**
	 * The stored address is read before the update so its old locationDepend can be compared with
	 * the edited value; a change tells the user to restart the core route and container.
	 */
	public boolean update(){
		try{
		    MyPAddress g =  curObject;
            PAddress oAddr = DBProcessHelper.getAddrByID(g.getID());
			String s = Util.getCommonDataAdpt().update(g);
			if(s==null){
                if(!g.getLocationDepend().equals(oAddr.getLocationDepend()))
                       Util.showUiMessage("请重启核心路由和对应容器，新配置才能生效", FacesMessage.SEVERITY_INFO, null);
                else
                       Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
				List list = this.getDataList().getData();
				// Puts the edited object back at its own position so the table shows the saved
				// values without a reload.
				list.set(list.indexOf(g), g);
				return true;
			}else
				Util.showUiMessage(s);
		}catch(Exception e){
			Util.showUiMessage(e.getMessage());
			logger.error("removeIPAddress:", e);
		}
		return false;
	}
	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {
				protected void init() {
					super.init();
					data =  Util.getCommonDataAdpt().getPAddressList(logic);
				}
			};
		}
		return dataList;
	}

	/**
	 * Lazily creates a WMyPAddress carrying this bean's logic flag.
	 */
	public MyPAddress getQueryObj() {
		if (queryObj == null) {
			queryObj = new WMyPAddress();
			queryObj.setLogic(logic);
		}
		return queryObj;
	}

	public void setQueryObj(MyPAddress queryObj) {
		this.queryObj = queryObj;
	}

   
	public MyPAddress getCurObject() {
		return curObject;
	}

	public void setCurObject(MyPAddress curObject) {
		this.curObject = curObject;
	}

	public String toAddPage() {
		String objId = FacesUtils.getRequestParameter(
				"objectId");
		if (Util.isNull(objId)) {
			// A new address gets the bean's logic flag and is marked new, so save routes it to
			// addNew.
			curObject = new MyPAddress();
			curObject.setLogic(logic);
			curObject.setNewguy(true);
		} else {
			curObject = (MyPAddress) dataList.getObjectById(objId);
		}
		return INFO_PAGE;
	}




	/**
	 * Shows the object's validation message and returns it; null means the object is valid.
	 */
	public String validate(){
		String s = curObject.validate();
		if(s!=null){
			Util.showUiMessage(s);
		}
		return s;
	}

	/**
	 * With nothing selected, only a prompt is shown and ConfirmBean is not given this bean.
	 */
	public void confirmDelete(ActionEvent arg0) {
		if(dataList.getSelectedItem().size()>0){
		ConfirmBean.setExecutor(this);
		}else{
			Util.showMsg("请选中要删除的记录");
		}
	}
	public boolean isLogic() {
		return logic;
	}


	public void setLogic(boolean logic) {
		this.logic = logic;
	}
	
}
