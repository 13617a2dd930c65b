/*
 * Backs the list-and-edit screens for dual-async nodes, keeping the node list, the node being
 * edited and the checked rows between requests. getDataList loads all nodes once through
 * DualAsynNodeSvc and reloads only after dataList or its data is set to null, as save, delete and
 * getCurTime do. Saving validates, then stores the node, then pushes its config to the dual-async
 * side, in that order. A refresh clock is registered while the list page shows and removed on the
 * edit page. Confirmation dialogs run deletes and relation saves later through ConfirmBean.
 */
package com.dc.esb.monitor.view.dualAsyn.node.nodeMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.dualAsyn.util.CommonHelper;
import com.dc.esb.monitor.view.dualAsyn.util.DualAsynNodePropertiesTemple;
import com.dc.esb.monitor.view.dualAsyn.util.RunState;
import com.dc.esb.monitor.view.dualAsyn.util.beans.NodeInfo;
import com.dc.esb.monitor.view.dualAsyn.util.beans.ParamInfo;
import com.dc.esb.monitor.view.dualAsyn.util.service.DualAsynNodeSvc;
import com.dc.esb.monitor.view.monitor.beans.ClockBean;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

public class NodeMngBean implements com.dc.esb.monitor.interfaces.ICommonAction{
	public static final MyLog logger = MyLogHelper.getFactory().getLog(NodeMngBean.class);
	public static final String CLOCK_BEAN_ID = "ClockBeanNode";
	private static final String SAVE_FAILED = "保存失败：";
	private static final String SAVE_SUCC = "保存成功";
	public static final String BEANID = "nodeMngBean";
	public static final String NODEID = "nodeMngNode";
	private String setdefaultnodetips;
	public final static String LIST_PAGE = "listPage";
	public final static String INFO_PAGE = "infoPage";
	public final static String DEFAULT_NODE_PAGE = "defaultNodePage";
	
	/**
	 * Rows picked for deletion, filled by confirmDelete and read then cleared by delete.
	 */
	private List<DataObject> checkedNode = new ArrayList<DataObject>();
	protected DataTable dataList;
	protected NodeInfo curObject;
	
	private DualAsynNodeSvc dualAsynNodeSvc = new DualAsynNodeSvc();
	
	/**
	 * Registers the list refresh clock as soon as the bean exists, because the list page is shown
	 * first.
	 */
	public NodeMngBean() {		
		addRefreshClock();		
	}
	
	
	
	/**
	 * Creates an empty node flagged as new when none is set, so the page never binds to null.
	 */
	public DataObject getCurObject() {
		if (curObject == null){
			curObject = new NodeInfo();
			curObject.setNewguy(true);
		}
		return curObject;
	}
	
	public void change1(ValueChangeEvent e) {}

	/**
	 * Appends a new optional parameter at the end of the table, with a random ID and the current
	 * node's location.
	 */
	public void addParam(ActionEvent e) {
		ParamInfo param = new ParamInfo();
		param.setID(UUID.randomUUID().toString());
		param.setNewguy(true);
		param.setRequiredParam("false");
		param.setLocation(curObject.getLocation());
		curObject.getDataTableNodeParams().getData().add(curObject.getDataTableNodeParams().getData().size(), param);
	}

	/**
	 * Removes checked optional rows and collects a message for each checked required row, which is
	 * kept.
	 */
	public void deleteParam(ActionEvent e) {
		List<ParamInfo> ps = curObject.getDataTableNodeParams().getData();
		String msg = "";
		for (int i=0; i<ps.size(); i++){
			ParamInfo p = ps.get(i);
			if (p.isCheck()){
				if ("true".equals(p.getRequiredParam())) //必填参数不能删除
					msg += "第"+(i+1)+"个为必填参数<br/>";
				else {
					ps.remove(i);
					// Steps back after removing so the row that shifted into slot i is also
					// checked; for example, removing index 1 makes the old index 2 the next one
					// looked at.
					i--;
				}
			}
		}
		if (msg.length() !=0)
			Util.showUiMsg(msg, e);
	}
	
	/**
	 * Returns null when the node is valid; otherwise shows the message and returns it.
	 */
	public String validate(){
		String s = curObject.validate();
		if (s != null) Util.showUiMessage(s);
		return s;
	}
	
	/**
	 * Returns LIST_PAGE on success; an empty outcome keeps the user on the form so messages can
	 * show.
	 */
	public String save(){
		boolean success = false;
		int index = -1;
		try {
			//验证
			if (validate() != null)
				return "";
			
			// Copies the node's location onto its parameters before storing.
			curObject.setNodeParamLocation();
			if (curObject.isNewguy()) {//保存新
				success = addNew();
				// The old row count becomes the index of the new node, so the lookup after reload
				// expects the new node just past the old rows: with 5 nodes before, it reads index
				// 5.
				index = getDataList().getData().size();
			} else {//编辑保存
				success = update();
				// Position of the edited node in the list as it stood before the reload.
				index = getDataList().getData().indexOf(curObject);
			}
		}catch (Exception e){
			Util.logAndshowUiErrMessage(e);
		}
		if (success){
			//保存成功
			this.dataList = null;
			this.getDataList(); //更新dataList
			// Points curObject at the reloaded copy so later edits use fresh data.
			curObject = (NodeInfo)dataList.getData().get(index);
			Util.showUiMessage("保存成功！", FacesMessage.SEVERITY_INFO, null);
			return LIST_PAGE;
		}
		else
			return "";
	}
	
	/**
	 * Without an objectId request parameter, builds a new node prefilled with the default template
	 * parameters; otherwise edits the listed node with that name. The refresh clock is then
	 * removed so the form is not refreshed.
	 */
	public String toAddPage(){
		String objId = FacesUtils.getRequestParameter("objectId");
		if (Util.isNull(objId)) { //新增
			curObject = new NodeInfo();
			curObject.setID(UUID.randomUUID().toString());
			curObject.setNewguy(true);
			curObject.getDataTableNodeParams().getData().addAll(DualAsynNodePropertiesTemple.getDefaultAyalAsynNodeParams());
		}
		else{
			curObject = (NodeInfo)getDataList().getObjectByName(objId);
		}		
		removeClock();
		return INFO_PAGE;
	}
	
	public String back(){
		addRefreshClock();
		return LIST_PAGE;
	}
	
	/**
	 * Stores the node first and sends its config (with false) only if that returns null. A null or
	 * empty result from the send counts as success.
	 */
	public boolean update(){
		String s = dualAsynNodeSvc.updateNode(curObject);
		if (s == null)
			s = dualAsynNodeSvc.sendConfigToDualAsyn(curObject,false);
		else{
			Util.showUiMessage("保存失败："+s);
			return false;
		}

		if (Util.isNull(s))
			return true;
		else{
			Util.showUiMessage(s);
			return false;
		}
	
	}

	/**
	 * The send-type row is appended only for a node not yet stored, before addNode runs. s is set
	 * only by addNode, so when nodeExists is true s stays null and the config send (with true)
	 * still follows.
	 */
	public boolean addNew()
	{
        String s = null;
        boolean bOK = false;
        if (!dualAsynNodeSvc.nodeExists(curObject))
        {
        	//如果sendtype不为空，将sendtype写入参数表
            if(curObject.getSendType() != null) 
            { 
            	ParamInfo info = new ParamInfo();         	
            	info.setNewguy(true);
            	info.setID(UUID.randomUUID().toString());
            	info.setParamName("node.type");
            	info.setParamValue(curObject.getSendType());
            	info.setParamType("false");
            	info.setDescription("通讯机类型");
            	info.setLocation(curObject.getLocation());
            	curObject.getDataTableNodeParams().getData().add(info);                
            }
            s = dualAsynNodeSvc.addNode(curObject);
            
           
        }
        
        if(s == null) 
        {
            s = dualAsynNodeSvc.sendConfigToDualAsyn(curObject,true);   
            if(Util.isNull(s))
            {
            	bOK = true;
            }
            else 
            {
            	Util.showUiMessage(s);
            }
        }
        else
        {
        	Util.showUiMessage(s);
        }
        
        return bOK;
    }
	
	/**
	 * Deletes the rows gathered by confirmDelete, clears them and reloads the list whether or not
	 * the service reported an error.
	 */
	public void delete(ActionEvent ev){
		String s = dualAsynNodeSvc.deleteNodes(checkedNode);
		checkedNode.clear();
		this.dataList = null;
		this.getDataList(); //更新dataList,以刷新
		if (s != null)
			Util.showMsg(s);
		else 
			Util.showUiMessage("删除成功！", FacesMessage.SEVERITY_INFO, null);
	}
	
	/**
	 * The anonymous table fetches all nodes the first time getData runs while its data is null.
	 */
	public DataTable getDataList(){
		if (dataList == null)
			dataList = new DataTable(){
				@SuppressWarnings("unchecked")
				public List getData(){
					if (data == null)
						data = dualAsynNodeSvc.getAllNodes();
					return data;
				}
			};
		return dataList;
	}
	
	/**
	 * Needs exactly one selected row; that node's location becomes the current dual-async location
	 * used by CommonHelper.
	 */
	public void toSetDefaultNodePage(ActionEvent ev){
		if (dataList.getSelectedItem().size() > 0){
			if (dataList != null) {
				checkedNode = dataList.getSelectedItem();
				if (checkedNode.size() != 1){
					Util.showMsg("请选中设置的记录");
					return;
				}
				NodeInfo node = (NodeInfo)checkedNode.get(0);
				CommonHelper.setCurrentDualAsynLocationName(node.getLocation());
				if (logger.isDebugEnabled()){
					logger.debug("设置默认节点["+CommonHelper.getCurrentDualAsynLocationName()+"]成功");
				}				
				Util.showMsg("设置默认节点成功");
			}
		}
		else
			Util.showMsg("请选中设置的记录");
	}
	
	
	/**
	 * Confirmation callback: when confirmed, its delete saves the node relation held in the
	 * session.
	 */
	private final ICommonAction confirmPage = new ICommonAction() {				
		public void delete(ActionEvent ev) {	
			SessionDataBean s = SessionDataBean.getSessionDataBean();
				s.saveRelation(ev);				
		}};

	public void confirmSaveRelation(ActionEvent ev)
	{
		SessionDataBean s=SessionDataBean.getSessionDataBean();
			ConfirmBean.setExecutor(confirmPage,
					"是否确认三者["+s.getNodeIn()+"  "+s.getNodeKernel()+"  "+s.getNodeOut()+"]属于关联节点"
					);				
	}	
	
	/**
	 * Saves only when the access, exit and core nodes are all set, checked in that order, with the
	 * first one missing reported.
	 */
	public String saveDefaultNode()
	{
		SessionDataBean s = SessionDataBean.getSessionDataBean();
        if(Util.isNull(s.getNodeIn())) 
        {
            Util.showMsg("没有设置默认接入容器");
            return "";
        }
        else
        if(Util.isNull(s.getNodeOut()))
        {
            Util.showMsg("没有设置默认接出容器");
            return "";
        }
        else
        if(Util.isNull(s.getNodeKernel())) 
        {
            Util.showMsg("没有设置默认核心路由");
            return "";
        }
        boolean returnVal = s.saveDefaultNode();
        if (returnVal){        	
        	return LIST_PAGE;	
        }         
        else
        {
        	return "";
        }
    }
	
	/**
	 * Maps the running flag to "Y" or "N" for the page.
	 */
	public String getIgnoreStatus(){
		return RunState.getInstance().isStart()? "Y" : "N";
	}
	
	public void addRefreshClock(){
		ClockBean clock = (ClockBean) FacesUtils.getManagedBean(CLOCK_BEAN_ID);
		clock.addThis();		
	}
	
	public void removeClock(){
		ClockBean clock = (ClockBean) FacesUtils.getManagedBean(CLOCK_BEAN_ID);
		clock.removeThis();		
	}
	
	/**
	 * "Y" starts the run state and the refresh clock; anything else stops both and calls getStatus
	 * on every listed node.
	 */
	public void setIgnoreStatus(String ignoreStatus){
		boolean isIgnoreStatus = "Y".equals(ignoreStatus);
		RunState.getInstance().setStart(isIgnoreStatus);
		if (isIgnoreStatus){
			addRefreshClock();
		}
		else{
			removeClock();
		    for(NodeInfo node : (List<NodeInfo>)this.getDataList().getData()){
    			node.getStatus();
		    }
		}
				
	}
	/**
	 * Clears the table's data on each call, so every time display reloads all nodes on the next
	 * getData.
	 */
	public String getCurTime(){
		this.getDataList().setData(null);
		return new java.util.Date().toLocaleString();
	}
	
	/**
	 * Keeps the selected rows and hands this bean to ConfirmBean; after confirmation its delete
	 * method removes those rows.
	 */
	public void confirmDelete(ActionEvent ev){
		if (dataList.getSelectedItem().size() > 0){
			if (dataList != null) {
				checkedNode = dataList.getSelectedItem();
			}
			ConfirmBean.setExecutor(this);
		}
		else
			Util.showMsg("请选中要删除的记录");
	}

	/**
	 * Loads the tip text from the message bundle once and then keeps it.
	 */
	public String getSetdefaultnodetips() {
		if(setdefaultnodetips == null) {
			setdefaultnodetips = MessageBundleLoader.getMessage("node.selectnode.tip");
		}
		return setdefaultnodetips;
	}
	
	
}
