/*
 * A JSF backing bean for listing, adding, editing and deleting flow-control dimensions, each a
 * record with a dimension name, priority, type and used flag, for the current node. Every load and
 * write first looks up the current node's GlobalNodeModel. A center node reads and writes through
 * MyBatis SqlSession statements and commits only after ClusterNotifyClient reports that the
 * containers accepted the new full dimension list. A flow-control node instead calls REST
 * endpoints on each flow loop. After every write, init() reloads dataBeans and rebuilds
 * resultedDataBeans, the default/custom view that getTokens() exposes to the page.
 */
package com.dc.esb.monitor.view.monitor.flowControl.multiflowctrl;

import com.dc.esb.ESBNotifyHelper;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.flowcontrol.impl.TokenManageDispatchImp;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.flowcontrol.interfaces.ITokenManageDispatch;
import com.dc.esb.flowcontrol.rest.resource.FlowUtil;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.globalnodeMng.GlobalNodeSvc;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.flowControl.multiLocalFlowCtrl.MultiLocalFlowCtrlBean;
import com.dc.esb.monitor.view.monitor.util.TokenKeywords;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.rest.model.GlobalNodeModel;
import com.dc.esb.rest.model.LoopModel;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.admin.cluster.ClusterNotifyClient;
import com.renribex.impls.esb.admin.cluster.RunTask;
import com.renribex.impls.esb.admin.cluster.interfaces.IIsSuccess;
import com.google.gson.Gson;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * 令牌管理
 *
 */

public class MultiFlowCtrlMngBean implements ICommonAction {

	private static final MyLog logger = MyLogHelper.getFactory().getLog(MultiFlowCtrlMngBean.class);

	/**
	 * Navigation outcomes: back() and save() return LIST_PAGE, while toAddPage() and toEditPage()
	 * return INFO_PAGE.
	 */
	public static final String LIST_PAGE = "listPage";
	public static final String INFO_PAGE = "infoPage";

	// notify操作类型
	public static String METHOD_ADD = "add";
	public static String METHOD_UPDATE = "update";
	public static String METHOD_DELETE = "delete";
	// notify操作类型
	public static String NOTIFY_UPDATE_DIMENSION = "UPDATE_LOCAL_FLOWCTRL_DIMENSION";

	//rest调用路径
	public static String REST_DIMDELURL = "flowdim/delDim";
	public static String REST_DIMADDURL = "flowdim/addDim";
	public static String REST_DIMUPDATEMEMURL = "flowdim/updateDimMem";
	public static String REST_DIMUPDATEURL = "flowdim/updateDim";

	/**
	 * 分页时每页显示记录条数
	 */
	private int pageSize = 10;

	/**
	 * 系统默认维度
	 */
	private List defaultDimList = new ArrayList();

	/**
	 * Holds which kinds of dimension are shown: "0" means default dimensions and "1" means custom
	 * ones. With both entries, as the DataBean constructor sets them, getDataBeansTokens() shows
	 * every record. reset() sets this field to null.
	 */
	private String[] test = new String[2];
	/**
	 * These three flags are set only by getTypeSelected() and reset(), and are read by the page
	 * through their getters.
	 */
	private boolean tempTest = false;
	private boolean selfTest = false;
	private boolean allSelectedTest = false;

	/**
	 * Created lazily by getDataList().
	 */
	protected DataTable dataList;

	/**
	 * Candidate members for a combination dimension, each a DimensionBean built from the display
	 * name of a record whose type is not "1". addDimension() moves checked candidates into
	 * dataBean's disDimensionList, and removeDimension() moves them back.
	 */
	protected List<DimensionBean> srcDimensionList;

	/**
	 * defaultFlag is "1" only after toEditPage() opens a default dimension, and "0" otherwise.
	 * multiFlag becomes "1" when typeSelected() receives type "1".
	 */
	private String defaultFlag;
	private String multiFlag;

	/**
	 * 待保存的维度
	 */
	private MultiFlowCtrlDataBean dbBean;
	/**
	 * 令牌的查询条件
	 */
	private MultiFlowCtrlDataBean queryBean;

	/**
	 * 令牌管理信息
	 */
	private MultiFlowCtrlDataBean dataBean;
	/**
	 * 令牌管理列表信息
	 */
	private List<MultiFlowCtrlDataBean> dataBeans;
	/**
	 * 选中的令牌管理Bean
	 */
	private List<MultiFlowCtrlDataBean> selectedDataBeans;
	/**
	 * 默认和自定义查询结果
	 */
	private List<MultiFlowCtrlDataBean> resultedDataBeans;

	/**
	 * Leaves dataBean, queryBean and the record lists null and does not run init(), so the bean
	 * holds no data until its setters are called.
	 */
	public MultiFlowCtrlMngBean() {

	}

	/**
	 * defaultDimList must be filled before init(), because init() ends in getDataBeansTokens(),
	 * which splits records by membership in that list. The argument must be a
	 * MultiFlowCtrlDataBean, or the cast throws ClassCastException.
	 */
	public MultiFlowCtrlMngBean(DataBean dataBean) {
		test[0] = "0";
		test[1] = "1";
		// 默认维度
		defaultDimList.add("realChannel");
		defaultDimList.add("immuneChannelid");
		defaultDimList.add("immuneServiceid");
		this.dataBean = (MultiFlowCtrlDataBean) dataBean;
		init();
	}
/**
 * 初始化
 */
	protected void init() {
		// Resets flags and edit state, replaces queryBean, and starts dataBeans and
		// selectedDataBeans as empty lists before reloading. If the node is null or of neither
		// known type, dataBeans therefore stays empty.
		defaultFlag = "0";
		multiFlag = "0";
		queryBean = new MultiFlowCtrlDataBean();
		dataBean.SetCanSaved(false);
		dataBean.SetEditType("");
		dataBean.setSelected(false);
		dataBean.setDimension("");
		dataBean.setPriority("");
		dataBean.setType("");
		dataBeans = new ArrayList<MultiFlowCtrlDataBean>();
		selectedDataBeans = new ArrayList<MultiFlowCtrlDataBean>();
		this.queryAllData();
	}
/**
 * 查询
 * @param event
 */
	public void query(ActionEvent event) {
		// An empty query dimension reloads everything. Otherwise only dataBeans is replaced, and
		// resultedDataBeans and srcDimensionList keep their earlier contents.
		if (queryBean.getDimension().equals("")) {
			queryAllData();
		} else {
			// Selections are dropped because the records they pointed to are about to be replaced.
			this.selectedDataBeans.clear();
			SqlSession session = null;
			try {
				String nodeId = FacesUtils.getCurrentNode();
				if (nodeId != null) {
					GlobalNodeSvc globalNodeSvc = new GlobalNodeSvc();
					// The type of the first model returned for the node decides between the SQL
					// path and the REST path. An empty result leaves dataBeans unchanged.
					List<GlobalNodeModel> gloNode = globalNodeSvc
							.getGlobalNodeModelByNodeId(nodeId);
					// 如果是集中sercurity 节点使用sql进行操作
					if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_CENTER.equals(gloNode.get(0).getType())) {
						Map<String, String> map = new HashMap<String, String>();
						// The filter uses the CN form of the entered dimension, and the query is
						// scoped to the current node id, with an empty string standing in when
						// that id is null.
						map.put("dimension", queryBean.getDimensionForCN());
						map.put("nodeid", FacesUtils.getCurrentNode()==null?"":FacesUtils.getCurrentNode());
						session = DAOFactory.getInstance().getSqlSession();
						dataBeans = session.<MultiFlowCtrlDataBean>selectList(
								"getAllMultiFlowCtrl", map);
					}else if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_FLOWCTR.equals(gloNode.get(0).getType())) {
						// On a flow-control node the same filter is sent through
						// RestFlowUtil.query with the CN dimension and 0.
						dataBeans=(List<MultiFlowCtrlDataBean>) RestFlowUtil.query(queryBean.getDimensionForCN(),0);
					}
				}
				// Fresh results start unselected, so stale checkbox state cannot carry over into
				// edit or delete.
				for(MultiFlowCtrlDataBean item:dataBeans){
					item.setSelected(false);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				// The failure message is shown to the user, while the session, if one was opened,
				// is still closed in the finally block.
				Util.showMsg("初始化 查询失败!");
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	/**
	 * Intentionally empty; deletion goes through confirmDelete().
	 */
	@Override
	public void delete(ActionEvent event) {
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List getSrcDimensionList() {
		return srcDimensionList;
	}

	public void setSrcDimensionList(List srcDimensionList) {
		this.srcDimensionList = srcDimensionList;
	}

	public MultiFlowCtrlDataBean getQueryBean() {
		return queryBean;
	}

	public List getDefaultDimList() {
		return defaultDimList;
	}

	public void setDefaultDimList(List defaultDimList) {
		this.defaultDimList = defaultDimList;
	}

	public String getDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(String defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	/**
	 * Created on first access as an anonymous DataTable whose init() only delegates to super.
	 */
	public DataTable getDataList() {
		if (dataList == null) {
			dataList = new DataTable() {

				@Override
				protected void init() {
					super.init();
				}
			};
		}
		return dataList;
	}

	/**
	 * 令牌信息数据加载方法
	 */
	private void queryAllData() {
		// A session is opened only on the center-node path, so the finally block closes it only in
		// that case.
		SqlSession session = null;
		try {
			String nodeId = FacesUtils.getCurrentNode();
			if (nodeId != null) {
				GlobalNodeSvc globalNodeSvc = new GlobalNodeSvc();
				List<GlobalNodeModel> gloNode = globalNodeSvc
						.getGlobalNodeModelByNodeId(nodeId);
				// 如果是集中sercurity 节点使用sql进行操作
				if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_CENTER.equals(gloNode.get(0).getType())) {
					Map<String, String> map = new HashMap<String, String>();
					// Passes a null dimension, where query() passes the entered one.
					map.put("dimension", null);
					map.put("nodeid", FacesUtils.getCurrentNode()==null?"":FacesUtils.getCurrentNode());
					session = DAOFactory.getInstance().getSqlSession();
					dataBeans = session.<MultiFlowCtrlDataBean> selectList(
							"getAllMultiFlowCtrl", map);
				}else if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_FLOWCTR.equals(gloNode.get(0).getType())) {
					// Sends an empty dimension to RestFlowUtil.query.
					dataBeans=(List<MultiFlowCtrlDataBean>) RestFlowUtil.query("", 0);
				}
				// Rebuilt on every load from records whose type is not "1". Combination records
				// therefore never appear as candidate members of another combination.
				this.srcDimensionList = new ArrayList<DimensionBean>();
				if (null != dataBeans) {
					for (MultiFlowCtrlDataBean mt : dataBeans) {
						if (!"1".equals(mt.getType())) {
							DimensionBean db = new DimensionBean();
							db.setName(mt.getDimension_display());
							this.srcDimensionList.add(db);
						}
					}
				}
				// Called for its side effect of rebuilding resultedDataBeans; the returned list is
				// ignored.
				this.getDataBeansTokens();
			}

		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			// Errors are only logged here, with no user message, unlike query().
			return;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
/**
 * 返回添加页面
 * @return
 */
	public String toAddPage() {

		// dataBean can be null after toEditPage() failed to find exactly one selected row, so it
		// is recreated here.
		if (null == dataBean) {
			dataBean = new MultiFlowCtrlDataBean();
		}
		dataBean.SetEditType("add");
		dataBean.setDimension("");
		dataBean.setPriority("");
		dataBean.setType("");
		dataBean.setIsdimensionEdit(false);
		dataBean.setTypeEdit(false);

		return INFO_PAGE;
	}
/**
 * 返回编辑页面
 * @return
 */
	public String toEditPage() {
		// getSelectedBean() returns null unless exactly one row is checked. In that case dataBean
		// becomes null and "" keeps the user on the list.
		dataBean = this.getSelectedBean();
		if (dataBean != null) {
			dataBean.SetEditType("edit");
			dataBean.setNewguy(false);
			dataBean.setIsdimensionEdit(true);

			// Both branches make the type editable, and only defaultFlag differs. For example,
			// editing realChannel sets defaultFlag to "1", and editing a custom dimension sets it
			// to "0".
			if (defaultDimList.contains(dataBean.getDimensionForCN())) {
				dataBean.setTypeEdit(true);
				defaultFlag = "1";
			} else {
				dataBean.setTypeEdit(true);
				defaultFlag = "0";
			}
			return INFO_PAGE;
		}

		return "";
	}
/**
 * 获取选中记录
 * @return
 */
	private MultiFlowCtrlDataBean getSelectedBean() {
		// Scans getTokens(), the filtered view, rather than dataBeans, and marks every selected
		// row with setCheck(true). For example, two checked rows give i == 2, which shows the "one
		// at a time" message and returns null.
		int i = 0;
		MultiFlowCtrlDataBean selectbean = null;
		for (MultiFlowCtrlDataBean bean : this.getTokens()) {
			if (bean.getSelected()) {
				bean.setCheck(true);
				i++;
				selectbean = bean;
			}
		}
		if (i == 1) {
			return selectbean;
		}
		else if (i > 1) {
			 Util.showMsg("一次只能编辑一条记录！");
		}
		else {
			Util.showMsg("请选择编辑的记录！");
		}
		return null;
	}

	public MultiFlowCtrlDataBean getDbBean() {
		return dbBean;
	}

	public void setDbBean(MultiFlowCtrlDataBean dbBean) {
		this.dbBean = dbBean;
	}

	public MultiFlowCtrlDataBean getDataBean() {
		return dataBean;
	}

	public void setDataBean(MultiFlowCtrlDataBean dataBean) {
		this.dataBean = dataBean;
	}

	public List<MultiFlowCtrlDataBean> getDataBeans() {
		return dataBeans;
	}

	public void setDataBeans(List<MultiFlowCtrlDataBean> dataBeans) {
		this.dataBeans = dataBeans;
	}

	public List<MultiFlowCtrlDataBean> getSelectedDataBeans() {
		return selectedDataBeans;
	}

	public void setSelectedDataBeans(
			List<MultiFlowCtrlDataBean> selectedDataBeans) {
		this.selectedDataBeans = selectedDataBeans;
	}

	public void setDataList(DataTable dataList) {
		this.dataList = dataList;
	}

	public void setQueryBean(MultiFlowCtrlDataBean queryBean) {
		this.queryBean = queryBean;
	}

	/**
	 * Editing is enabled only when the row listeners have collected exactly one selected record.
	 */
	public boolean getEditDisabled() {
		if (selectedDataBeans.size() != 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deleting is enabled as soon as at least one record is selected.
	 */
	public boolean getDeleteDisabled() {
		if (selectedDataBeans.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public String[] getTest() {
		return test;
	}

	public void setTest(String[] test) {
		this.test = test;
	}

	public boolean isTempTest() {
		return tempTest;
	}

	public void setTempTest(boolean tempTest) {
		this.tempTest = tempTest;
	}

	public boolean isSelfTest() {
		return selfTest;
	}

	public void setSelfTest(boolean selfTest) {
		this.selfTest = selfTest;
	}

	public boolean isAllSelectedTest() {
		return allSelectedTest;
	}

	public void setAllSelectedTest(boolean allSelectedTest) {
		this.allSelectedTest = allSelectedTest;
	}

	public List<MultiFlowCtrlDataBean> getResultedDataBeans() {
		return resultedDataBeans;
	}

	public void setResultedDataBeans(
			List<MultiFlowCtrlDataBean> resultedDataBeans) {
		this.resultedDataBeans = resultedDataBeans;
	}

	public String getMultiFlag() {
		return multiFlag;
	}

	public void setMultiFlag(String multiFlag) {
		this.multiFlag = multiFlag;
	}
/**
 * 确认删除
 * @param ev
 */
	public void confirmDelete(ActionEvent ev) {
		// With no current node nothing happens and no message is shown.
		String nodeId = FacesUtils.getCurrentNode();
		if(nodeId!=null){
			GlobalNodeSvc globalNodeSvc = new GlobalNodeSvc();
			List<GlobalNodeModel> gloNode = globalNodeSvc.getGlobalNodeModelByNodeId(nodeId);
			//如果是集中sercurity 节点通过集中通知节点
			if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_CENTER.equals(gloNode.get(0).getType())) {
				String name = "";
				int i=0;
			    boolean isFlag = false;
			    
			    SqlSession session = DAOFactory.getInstance().getSqlSession();
				try {
					// The selection list is cleared up front, but the rows to delete are still
					// found through each record's own selected flag.
					selectedDataBeans.clear();
						//模拟出临时对象将要删除的数据，也就是它自己。
						List<MultiFlowCtrlDataBean> tempDeleteBeans = new ArrayList<MultiFlowCtrlDataBean>();
						// tempDeleteBeans tracks the records still present. Each committed delete
						// removes its item, so the next notification carries the list without
						// every record already deleted.
						tempDeleteBeans.addAll(dataBeans);		
						for (MultiFlowCtrlDataBean item : dataBeans) {  //遍历出要删除的数据
							
							if (item.getSelected()) {
						         // Builds ",A,B" for rows A and B; the leading comma is stripped
						         // when the message is shown.
						         name += "," + item.getDimension();
				                // Returning here ends the loop at once. Records deleted earlier in
				                // this loop stay committed, and the init() reload and summary
				                // message are skipped; the session is still closed in finally.
				                if (defaultDimList.contains(item.getDimensionForCN())) {
	                                  Util.showMsg("默认维度不能删除");
	                                    return;
				                 }
				                // A plain dimension (type "0") cannot be deleted while any type
				                // "1" record lists it among its comma-separated members. For
				                // example, combination "A,B" blocks deleting A.
				                if(item.getType().equals("0")){		                		
	                                for(MultiFlowCtrlDataBean item1:dataBeans){
		                                 if(item1.getType().equals("1")){
			                                   String[] arry = item1.getDimension().split(",");
			                                    for(String old:arry){
			                                      if(old.equals(item.getDimension())){
			                                       	Util.showMsg("名称为["+item1.getDimension()+"]的组合维度正在使用该维度，请先删除组合维度");
			                                    		    return;
				                                    }
				                                }
		                                 }
	                                }
				                 }
				                // The same map of dimension and node id serves both the local
				                // flow-control lookup and the delete statement.
				                Map<String, String> map = new HashMap<String, String>();
		                          map.put("dimension", item.getDimension());
							      map.put("nodeid", FacesUtils.getCurrentNode());
							      // Any local flow-control configuration that references this
							      // exact dimension blocks its deletion.
							      List<MultiLocalFlowCtrlBean> multiLocal = session.<MultiLocalFlowCtrlBean>selectList("getFlowCtrlByDimensionExact", map);
							      if(null!=multiLocal && 0!=multiLocal.size()){
							    	   Util.showMsg("维度"+item.getDimension()+"有配置本地流控信息,请先删除对应的本地流控！");
							    	 return;
							      }
							      
							       i++;							   
							    
	                                // The delete stays uncommitted until the container
	                                // notification below has returned.
	                                session.delete("deleteMultiFlowCtrl", map);
							     
							     // The notification body is the full remaining list minus this
							     // item, not just the deleted record.
							     List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
							    arrFlowCtrl.addAll(tempDeleteBeans); //所有的- 当前的
							   arrFlowCtrl.remove(item);
							   boolean isLocal = true;
			                   // Goes only to the current node's loops with the local flag. Only a
			                   // null reply counts as failure here, whereas save() checks the
			                   // reply with ESBNotifyHelper.isSuccess.
			                   byte[] rest_local = notifyLocation_in_local(arrFlowCtrl, item, "delete",isLocal);
						       if(rest_local == null)
                                 {
                                   session.rollback();                                       
	                                 String errmsg = "通知容器["+GlobalParam.getInstance().getCurInLoc()+"]失败!";
	                                 Util.showMsg(errmsg);                                
	                                 return;
	                                }else{
	                                 session.commit();    //一次性提交当前session对象同步脏数据
	                                 isFlag = true;
	                               tempDeleteBeans.remove(item);
	                                 }
							  }
						}
						// isFlag is set once at least one record has been committed. In that case
						// the list is reloaded and success is reported for all accumulated names.
						if(isFlag){
		                     this.init(); 
		                 // name starts with a leading comma, such as ",A,B", so substring(1) gives
		                 // "A,B". It is empty only if nothing was selected, and then the failure
		                 // message below shows the empty name as it is.
		                 Util.showOperMessage(name.substring(1), "流控维度", OperateType.DELETESUCCESS,"");						
						}else{
						 Util.showOperMessage(name.substring(name.length() > 0 ? 1 : 0), "流控维度", OperateType.DELETEFAIL,"");
						   return;
						}
				} catch (Exception e) {
					// The failure message sits inside this check, so it is shown only when error
					// logging is enabled.
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(),e);
				      Util.showOperMessage(name.substring(name.length() > 0 ? 1 : 0), "流控维度", OperateType.DELETEFAIL,e.getMessage());
					}
				}finally{
					if (session != null) {
						session.close();
					}
				}
			}else if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_FLOWCTR.equals(gloNode.get(0).getType())) {
				// Flow-control path. name collects each attempted dimension once and error
				// collects each distinct failure text once. Both are HashMaps, so the joined
				// message order is not fixed.
				Map<String,String> name = new HashMap<String,String>();
					    boolean isFlag = false;
					    
					    try {
							selectedDataBeans.clear();
							List<MultiFlowCtrlDataBean> tempDeleteBeans = new ArrayList<MultiFlowCtrlDataBean>();
							tempDeleteBeans.addAll(dataBeans);
							GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
							// Without any flow loops nothing is deleted, and only the "flow node
							// empty" failure is reported.
							List<LoopModel> allFlow = nodeSvc.getFlowsName();
							if(allFlow!=null&&allFlow.size()>0){								
								Map<String,String> error = new HashMap<String,String>();								
								// For each selected record every loop is visited. Loops before the
								// first successful delete each receive a delete attempt, and every
								// loop after it receives an updateDimMem refresh instead.
								for (MultiFlowCtrlDataBean item : dataBeans) {
									if (item.getSelected()) {

						                Client client = null;
						                WebTarget target = null;
					                    boolean isDbOperateFlag = false;
						                for(LoopModel flow:allFlow){

						                	String result = null;
						                	
											String loopIp = flow.getLoopIp();
											// Sub loops ("suber") are reached on
											// flow.rest.port.sub, and every other loop on
											// flow.rest.port.
											String port = ESBConfig.getConfig().getProperty("flow.rest.port");
											if("suber".equals(flow.getType())){
												port = ESBConfig.getConfig().getProperty("flow.rest.port.sub");
											}
											String prefixUrl = "http://" + loopIp + ":" + port
													+ "/";
											// A new client is built for every loop and record.
											client = ClientBuilder.newClient()
													.register(MultiPartFeature.class);
							                target = client.target(prefixUrl);
						                	if(!isDbOperateFlag){
						                	
						                		if(!name.containsKey(item.getDimension())){
						                		name.put(item.getDimension(), item.getDimension());
						                		}
						                		
												try{
							                		// The DELETE carries the CN form of the dimension
							                		// and the loop's node id in a header. A thrown error
							                		// records a per-loop failure and leaves result null,
							                		// so the next loop tries the delete again.
							                		result = target.path(REST_DIMDELURL).queryParam("dimension", item.getDimensionForCN()).request(MediaType.TEXT_PLAIN_TYPE)
							                			 	.header("nodeId", flow.getNodeId())
							                				.delete(String.class);
												}catch(Exception e){
													e.printStackTrace();
													if(!error.containsKey("通知流控服务器["+flow.getLoopName()+"]保存失败！")){
												    error.put("通知流控服务器["+flow.getLoopName()+"]保存失败！","通知流控服务器["+flow.getLoopName()+"]保存失败！");
													}
												}
												if(result!=null){
													// After the first accepted delete, all center loops
													// are notified with the remaining records. A null
													// reply only adds an error and does not undo the
													// delete.
													if(FlowUtil.isSuccess(result)){
														isDbOperateFlag = true;
														
														List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
														arrFlowCtrl.addAll(tempDeleteBeans); 
														arrFlowCtrl.remove(item);
										                byte[] rest_local = notifyLocation_in(arrFlowCtrl, item, "delete");
													 	if(rest_local == null)
													     {
														 String errmsg = "通知容器["+GlobalParam.getInstance().getCurInLoc()+"]失败!";
														 if(!error.containsKey(errmsg)){
														    error.put(errmsg, errmsg);
														    }
														 
														}						                			
									                	
													}else{
														// A rejected delete stores the server's own message,
														// and the next loop is tried.
														String msg = FlowUtil.getMsg(result);
														if(!error.containsKey(msg)){
														error.put(msg, msg);
														}
													}
								                }
						                	}else{
												try{
													// 由于集群其他流控节点没有删除记录，所以使用该接口强制刷新集群数据一致性
												  Form forms2 = new Form();
												   // The refresh is posted with an empty form and no
												   // node id header.
												   result = target.path(REST_DIMUPDATEMEMURL).request("text/plain").post(Entity.entity(forms2, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
												}catch(Exception e){
													e.printStackTrace();
													if(!error.containsKey("通知流控服务器["+flow.getLoopName()+"]保存失败！")){
												    error.put("通知流控服务器["+flow.getLoopName()+"]保存失败！","通知流控服务器["+flow.getLoopName()+"]保存失败！");
													}
												}
						                	}
										
						                }

									}
								}
								// Reloaded unconditionally before the summary, even when every
								// loop failed.
								this.init(); 
								// Errors and names are joined with a full-width comma. For
								// example, errors X and Y give "X，Y", and any error at all makes
								// the whole operation report failure.
								if(error.size()>0){
									StringBuffer sb = new StringBuffer();
									int index=0;
									for(String err:error.keySet()){
									 if(index==0){
								sb.append(err);
								index++;
									}else{
								sb.append("，"+err);
									}
									}
									StringBuffer sbname = new StringBuffer("");
									if(name.size()>0){
										int i=0;
									for(String key:name.keySet()){
									 if(i==0){
								sbname.append(key);
								i++;
									}else{
								sbname.append("，"+key);
									}
								}
									}
								 Util.showOperMessage(sbname.toString(), "流控维度", OperateType.DELETEFAIL, sb.toString());
								}else{
									StringBuffer sbname = new StringBuffer("");
									if(name.size()>0){
										int i=0;
									for(String key:name.keySet()){
									 if(i==0){
								sbname.append(key);
								i++;
									}else{
								sbname.append("，"+key);
									}
									}
									}
								 Util.showOperMessage(sbname.toString(), "流控维度", OperateType.DELETESUCCESS,"");						
								}

							}else{
								 // Shown when GlobalNodeSvc returns no flow loops.
								 Util.showOperMessage("", "流控维度", OperateType.DELETEFAIL,"流控节点为空");
							}
						} catch (Exception e) {
							// As on the center path, the failure message appears only when error
							// logging is enabled.
							if (logger.isErrorEnabled()) {
								logger.error(e.getMessage(),e);
						      Util.showOperMessage("", "流控维度", OperateType.DELETEFAIL,e.getMessage());
							}
						}
			}
					
			
		}
		
	}

	/**
	 * Splits dataBeans by whether their CN dimension is in defaultDimList. With test {"1"} and
	 * records realChannel and X, the result is [X]. With two entries, the result is dataBeans
	 * itself, not a copy. A single entry other than "0" or "1" leaves resultedDataBeans unchanged,
	 * and any other length sets it to null.
	 */
	public List<MultiFlowCtrlDataBean> getDataBeansTokens() {
		List<MultiFlowCtrlDataBean> dataDefaultBeans = new ArrayList<MultiFlowCtrlDataBean>();
		List<MultiFlowCtrlDataBean> oneselfBeans = new ArrayList<MultiFlowCtrlDataBean>();
		for (MultiFlowCtrlDataBean item : dataBeans) {
			if (defaultDimList.contains(item.getDimensionForCN())) {
				dataDefaultBeans.add(item);
			} else {
				oneselfBeans.add(item);
			}
		}
		if (test.length == 1) {
			if ("0".equals(test[0])) {
				resultedDataBeans = dataDefaultBeans;
			} else if ("1".equals(test[0])) {
				resultedDataBeans = oneselfBeans;
			}
		} else if (test.length == 2) {
			resultedDataBeans = dataBeans;
		} else {
			resultedDataBeans = null;
		}

		return resultedDataBeans;
	}

	/**
	 * Returns the view computed by the last getDataBeansTokens() call without recomputing it.
	 */
	public List<MultiFlowCtrlDataBean> getTokens() {
		return resultedDataBeans;
	}

	/**
	 * Discards edit state and reloads before returning to the list.
	 */
	public String back() {
		this.init();
		return LIST_PAGE;
	}
/**
 * 保存方法
 * @return
 */
	public String save() {
		// The node type is read through SqlSession here, unlike query(), which uses GlobalNodeSvc.
		// This session is closed in the center-node branch's finally block, and otherwise as soon
		// as the node type is known.
		String nodeId = FacesUtils.getCurrentNode();
		if(nodeId!=null){
			// The node type is read with the getNodeByNodeId statement.
			SqlSession session = DAOFactory.getInstance().getSqlSession();
			/**
			 * 获取节点信息 用于判断是集中sercurity节点还是流控节点
			 */
			String sql = "getNodeByNodeId";

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("nodeid", nodeId);
			List<GlobalNodeModel> gloNode = session.<GlobalNodeModel> selectList(
					sql, param);
			if (gloNode.isEmpty() || !GlobalNodeModel.NODE_CENTER.equals(gloNode.get(0).getType())) {
				session.close();
			}
			// 如果是集中sercurity 节点使用sql进行操作
			if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_CENTER.equals(gloNode.get(0).getType())) {
				
			try {
				
				// A non-null message from validate() stops the save, and "" keeps the user on the
				// form.
				String warnMsg = validate();
				if (null != warnMsg) {
					Util.showMsg(warnMsg);
					return "";
				}
				if (dataBean.getIsAdd()) {
					String tempStringDim = "";
					// Type "1" is a combination dimension whose name is built from the chosen
					// members' CN names. For example, members A and B give "A,B," and then "A,B".
					// A single member gives "A", which has no comma and is rejected.
					if("1".equals(dataBean.getType())){
					if(null == dataBean.getDisDimensionList()){
						Util.showMsg("维度名称列表不能为空！");
						return null;
					}
					StringBuffer tempDim = new StringBuffer();
					 
					for(DimensionBean db:dataBean.getDisDimensionList()){
						tempDim.append(db.getNameForCN()+",");
					}
					
					tempStringDim = tempDim.toString();
					
					// The trailing comma is stripped only when a comma exists, so an empty member
					// list stays "" and fails the two-member check.
					if(null!=tempDim && -1!=tempStringDim.indexOf(",")){
						tempStringDim = tempStringDim.substring(0, tempStringDim.length()-1);
					}
					if(tempStringDim.indexOf(",")==-1){
						Util.showMsg("组合维度至少包括两个维度！");
						return null;
					}
					
					 // Matching is exact string equality, so "B,A" does not count as a duplicate
					 // of "A,B".
					 for(MultiFlowCtrlDataBean bean:this.dataBeans){
							if (bean.getDimension().equals(tempStringDim)) {
								Util.showMsg("组合维度已存在！");
								return null;
							} 
						} 
					 this.dbBean = new MultiFlowCtrlDataBean(
								dataBean.getDimensionid(), tempStringDim,
								dataBean.getPriority(), dataBean.getType(),
								dataBean.getUsed());
					}else{
					this.dbBean = new MultiFlowCtrlDataBean(
							dataBean.getDimensionid(), dataBean.getDimension(),
							dataBean.getPriority(), dataBean.getType(),
							dataBean.getUsed());
					}
					// The node id travels with the record into the SQL insert and into the NODEID
					// field of the notification body.
					dbBean.setNodeid(FacesUtils.getCurrentNode());
					// The insert remains uncommitted until the containers have accepted the new
					// list.
					session.insert("addMultiFlowCtrl", dbBean);
				 
					// The notification carries every current record plus the new one, because
					// containers receive the whole dimension set each time.
					List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
					arrFlowCtrl.addAll(dataBeans); 
					arrFlowCtrl.add(dbBean);
					
					boolean isLocal = true;
				 	byte[] rest_local = notifyLocation_in_local(arrFlowCtrl, null, "insert",isLocal);
					String errmsg = null;
					// An unsuccessful reply rolls back the insert, and in both outcomes the list
					// is reloaded and LIST_PAGE returned.
					if (!ESBNotifyHelper.isSuccess(rest_local)) {
						session.rollback();
						errmsg = "通知容器[" + GlobalParam.getInstance().getCurInLoc() + "]失败!";
				
						 Util.showOperMessage(dbBean.getDimension(), "流控维度", OperateType.ADDFAIL,errmsg);
						} else {
						session.commit(); // 一次性提交当前session对象同步脏数据
						
						 Util.showOperMessage(dbBean.getDimension(), "流控维度", OperateType.ADDSUCCESS,"");
					} 
					
					this.init();
					return LIST_PAGE;
				}
				
				else if (dataBean.getIsEdit()) {
					// The edit is applied by dimension name, so the name itself acts as the key
					// and is not changed by an edit.
					dbBean = new MultiFlowCtrlDataBean(dataBean.getDimensionid(),
							dataBean.getDimension(), dataBean.getPriority(),
							dataBean.getType(), dataBean.getUsed());
					dbBean.setNodeid(FacesUtils.getCurrentNode());
					session.update("updateMultiFlowCtrlByDimension", dbBean);
					 					
					List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
					arrFlowCtrl.addAll(dataBeans);
					
					// 去掉要修改的记录
					for (MultiFlowCtrlDataBean b : arrFlowCtrl) {
						if (b.getDimension().equals(dataBean.getDimension())) {
							arrFlowCtrl.remove(b);
							break;
						}
					}
					arrFlowCtrl.add(dbBean);
					
					boolean isLocal = true;
					byte[] rest_local = notifyLocation_in_local(arrFlowCtrl, null, "update",isLocal);
					String errormsg = null;
					// Only a null reply is treated as a failed notification on the edit path.
					if(rest_local == null)
                    {
                          session.rollback();
                          errormsg = "通知容器["+GlobalParam.getInstance().getCurInLoc()+"]失败!";
                          Util.showOperMessage(dbBean.getDimension(), "流控维度", OperateType.UPDATEFAIL,errormsg);
                     }else{ session.commit();    //一次性提交当前session对象同步脏数据
                     Util.showOperMessage(dataBean.getDimension(), "流控维度", OperateType.UPDATESUCCESS,"");
                     }
					this.init(); 
					return LIST_PAGE;
				}
				
				// Reached when dataBean is marked as neither add nor edit.
				return "";
			} catch (Exception e) {
				// dbBean is read to name the record in the message, and that message is shown only
				// when error logging is enabled.
				if (logger.isErrorEnabled()) {
					logger.error(e.getMessage(),e);
				if (dataBean.getIsAdd()) {
				Util.showOperMessage(dbBean.getDimension(), "流控维度", OperateType.ADDFAIL,e.getMessage());
				}else{
				 Util.showOperMessage(dbBean.getDimension(), "流控维度", OperateType.UPDATEFAIL,e.getMessage());
				}
				}
			}finally{
				if (session != null) {
					session.close();
				}
			}
			}else if (!gloNode.isEmpty()&&GlobalNodeModel.NODE_FLOWCTR.equals(gloNode.get(0).getType())) {
				// Flow-control path: the record is sent to flow loops over REST, and no SQL
				// session is used.
				try {
					GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
					List<LoopModel> allFlow = nodeSvc.getFlowsName();
					
					// One form is built and reused. It carries the record as JSON under "data"
					// both to addDim or updateDim and to the following updateDimMem posts.
					Form forms = new Form();
				

					if (dataBean.getIsAdd()) {
						String tempStringDim = "";
						if("1".equals(dataBean.getType())){
							if(null == dataBean.getDisDimensionList()){
							 Util.showMsg("维度名称列表不能为空！");
								return null;
							}
							StringBuffer tempDim = new StringBuffer();
						 for(DimensionBean db:dataBean.getDisDimensionList()){
								tempDim.append(db.getNameForCN()+",");
							}
						tempStringDim = tempDim.toString();
						if(null!=tempDim && -1!=tempStringDim.indexOf(",")){
								tempStringDim = tempStringDim.substring(0, tempStringDim.length()-1);
							}
							if(tempStringDim.indexOf(",")==-1){
								Util.showMsg("组合维度至少包括两个维度！");
								return null;
							}
							
							 for(MultiFlowCtrlDataBean bean:this.dataBeans){
									if (bean.getDimension().equals(tempStringDim)) {
										Util.showMsg("组合维度已存在！");
										return null;
									} 
								} 
							 this.dbBean = new MultiFlowCtrlDataBean(
										dataBean.getDimensionid(), tempStringDim,
										dataBean.getPriority(), dataBean.getType(),
										dataBean.getUsed());
							}
						else{
						
						this.dbBean = new MultiFlowCtrlDataBean(
								dataBean.getDimensionid(), dataBean.getDimension(),
								dataBean.getPriority(), dataBean.getType(),
								dataBean.getUsed());
						}				
						dbBean.setNodeid(FacesUtils.getCurrentNode());
						// Serialized with Gson only after the dimension name and node id are
						// final.
						forms.param("data", new Gson().toJson(dbBean));
						if(allFlow!=null&&!allFlow.isEmpty()){
							boolean isDbOperateFlag = false;
							List<String> error = new ArrayList<String>();
							// The first loop that accepts the add performs it and triggers the
							// container notification. Every later loop receives updateDimMem. A
							// loop that throws or rejects the add leaves isDbOperateFlag false, so
							// the next loop tries the add again.
							for(LoopModel flow:allFlow){
								String result = null;
								
								String loopIp = flow.getLoopIp();
								String type = flow.getType();
								
								String port = ESBConfig.getConfig().getProperty("flow.rest.port");
								if("suber".equals(type)){
									port = ESBConfig.getConfig().getProperty("flow.rest.port.sub");
								}
								String prefixUrl = "http://" + loopIp + ":" + port
										+ "/";
								Client client = ClientBuilder.newClient()
										.register(MultiPartFeature.class);
				                WebTarget target = client.target(prefixUrl);
				                if(!isDbOperateFlag){
				                	
									try{
					                	result = target.path(REST_DIMADDURL).request("text/plain")
					                	 	.header("nodeId", flow.getNodeId())
					                	 	.post(Entity.entity(forms, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
										// A null result without an exception adds no error, and
										// the next loop tries the add again.
										if(result!=null){
											if(FlowUtil.isSuccess(result)){
												isDbOperateFlag = true;
												
												List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
												arrFlowCtrl.addAll(dataBeans); 
												arrFlowCtrl.add(dbBean);
										        // All center loops are notified with the current
										        // records plus the new one, and a failure only adds
										        // an error message.
										        byte[] rest_local = notifyLocation_in(arrFlowCtrl, null, "insert");
												if (!ESBNotifyHelper.isSuccess(rest_local)) {
													String errmsg = "通知容器[" + GlobalParam.getInstance().getCurInLoc() + "]失败!";
													
							                		error.add(errmsg);
												} 
											}else{
												error.add(FlowUtil.getMsg(result));
											}
						                }
									}catch(Exception e){
										e.printStackTrace();
										error.add("流控服务器["+flow.getLoopName()+"]保存失败！");
				                		continue;
									}
				                }else{
									try{
										// 由于集群其他流控节点没有新增记录，所以使用该接口强制刷新集群数据一致性
									   result = target.path(REST_DIMUPDATEMEMURL).request("text/plain").post(Entity.entity(forms, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
									}catch(Exception e){
										e.printStackTrace();
				                		error.add("流控服务器["+flow.getLoopName()+"]保存失败！");
									}
				                }
							           					
							}
							if(error.size()>0){
								StringBuffer sb = new StringBuffer();
								int index=0;
								for(String err:error){
									 if(index==0){
								sb.append(err);
								index++;
									}else{
								sb.append("，"+err);
									}
									}
							// The message names the record by its display name, and any collected
							// error reports the whole add as failed.
							Util.showOperMessage(dbBean.getDimension_display(), "流控维度", OperateType.ADDFAIL, sb.toString());
							}else{
							Util.showOperMessage(dbBean.getDimension_display(), "流控维度", OperateType.ADDSUCCESS,"");
							}
							this.init();
							return LIST_PAGE;
						}else{
							// Without loops nothing is saved or reloaded, but the list page is
							// still returned.
							Util.showMsg("流控节点为空");
							return LIST_PAGE;
						}

					}else if (dataBean.getIsEdit()) {
						// Same loop scheme as the add path, using updateDim for the first
						// accepting loop.
						dbBean = new MultiFlowCtrlDataBean(dataBean.getDimensionid(),
								dataBean.getDimension(), dataBean.getPriority(),
								dataBean.getType(), dataBean.getUsed());
						dbBean.setNodeid(FacesUtils.getCurrentNode());
						
						forms.param("data", new Gson().toJson(dbBean));
						if(allFlow!=null&&allFlow.size()>0){
							boolean isDbOperateFlag = false;
							List<String> error = new ArrayList<String>();
							for(LoopModel flow:allFlow){
								
								String result = null;
								String loopIp = flow.getLoopIp();
								String type = flow.getType();
								
								String port = ESBConfig.getConfig().getProperty("flow.rest.port");
								if("suber".equals(type)){
									port = ESBConfig.getConfig().getProperty("flow.rest.port.sub");
								}
								String prefixUrl = "http://" + loopIp + ":" + port
										+ "/";
				                Client client = ClientBuilder.newClient()
										.register(MultiPartFeature.class);
				                WebTarget target = client.target(prefixUrl);
				                if(!isDbOperateFlag){
				                	
									try{
					                	result = target.path(REST_DIMUPDATEURL).request("text/plain")
					                			 	.header("nodeId", flow.getNodeId())
					                				.post(Entity.entity(forms, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
										if(result!=null){
											if(FlowUtil.isSuccess(result)){
												isDbOperateFlag = true;
												
												List<MultiFlowCtrlDataBean> arrFlowCtrl = new ArrayList<MultiFlowCtrlDataBean>();
												arrFlowCtrl.addAll(dataBeans); 
												
												// 去掉要修改的记录
												for (MultiFlowCtrlDataBean b : arrFlowCtrl) {
													if (b.getDimension().equals(dataBean.getDimension())) {
														arrFlowCtrl.remove(b);
														break;
													}
												}
												arrFlowCtrl.add(dbBean);
												
										        // The updated full list is announced to all center
										        // loops.
										        byte[] rest_local = notifyLocation_in(arrFlowCtrl, null, "update");
												if (!ESBNotifyHelper.isSuccess(rest_local)) {
													String errmsg = "通知容器[" + GlobalParam.getInstance().getCurInLoc() + "]失败!";
													error.add(errmsg);
												} 
											}else{
												error.add(FlowUtil.getMsg(result));
											}
						                }
									}catch(Exception e){
										e.printStackTrace();
										error.add("流控服务器["+flow.getLoopName()+"]保存失败！");
				                		continue;
									}
				                }else{
									try{
										// 由于集群其他流控节点没有新增记录，所以使用该接口强制刷新集群数据一致性
									   result = target.path(REST_DIMUPDATEMEMURL).request("text/plain").post(Entity.entity(forms, MediaType.APPLICATION_FORM_URLENCODED_TYPE),String.class);
									}catch(Exception e){
										e.printStackTrace();
				                		error.add("流控服务器["+flow.getLoopName()+"]保存失败！");
									}
				                }
							
						                
							}
							if(error.size()>0){
								StringBuffer sb = new StringBuffer();
								int index=0;
								for(String err:error){
									 if(index==0){
								sb.append(err);
								index++;
									}else{
								sb.append("，"+err);
									}
									}
							// Joined errors mark the whole update as failed, even if one loop
							// applied it.
							Util.showOperMessage(dbBean.getDimension_display(), "流控维度", OperateType.UPDATEFAIL, sb.toString());
							}else{
							Util.showOperMessage(dbBean.getDimension_display(), "流控维度", OperateType.UPDATESUCCESS,"");
							}
							this.init(); 
						}else{
							Util.showMsg("流控节点为空");
						}
						// LIST_PAGE is returned even when no flow loop exists.
						return LIST_PAGE;
					}
				} catch (Exception e) {
					// The ADDFAIL or UPDATEFAIL choice follows dataBean's edit type, and the
					// message appears only when error logging is enabled.
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(),e);
					if (dataBean.getIsAdd()) {
					Util.showOperMessage(dbBean.getDimension_display(), "流控维度", OperateType.ADDFAIL,e.getMessage());
					}else{
					 Util.showOperMessage(dbBean.getDimension_display(), "流控维度", OperateType.UPDATEFAIL,e.getMessage());
					}
					}
				}
				
			}
		}
		// Reached for a null node, an unknown node type, an exception on the flow-control path, or
		// a record that is neither add nor edit.
		return "";

	}

	
	
	/**
	 * Serializes the list with node ids and sends it to every center loop, addressed to the
	 * current in-location from GlobalParam.
	 */
	public byte[] notifyLocation_in(List<MultiFlowCtrlDataBean> arrFlowCtrl,
			MultiFlowCtrlDataBean item, String method) {
		byte[] body = this.getContainerRequest_console(arrFlowCtrl, item, method);

        String inContainer = GlobalParam.getInstance().getCurInLoc(); //本地通知节点
        
        return this.doNotifyLocation_in(inContainer, body, method);
		
	}


	/**
	 * Same body as notifyLocation_in, but sent only to the current node's loops, with the local
	 * flag set when isLocal is true.
	 */
	public byte[] notifyLocation_in_local(List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item,String method, boolean isLocal) {
		byte[] body = this.getContainerRequest_console(arrFlowCtrl, item, method);
		
		String inContainer = GlobalParam.getInstance().getCurInLoc();
		
		return this.doNotifyLocation_in_local(inContainer, body, method,isLocal);

	}

	/**
	 * The properties route the body as an admin dimension update to the given location with the
	 * operation name. The reply check parses each reply into Properties and accepts only a MESSAGE
	 * value of "success"; a parse error counts as failure.
	 */
	public byte[] doNotifyLocation_in(String location, byte[] body, String method) {

		 Properties prop = new Properties();    		
			prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE",NOTIFY_UPDATE_DIMENSION);
		    prop.setProperty("MXSD_DISTINCT_TO",location);
	        prop.setProperty("MXSD_OPERATOR_TYPE",method);	        
	        GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
	    	ClusterNotifyClient client = ClusterNotifyClient.instance();
	    	List<String> allloops = nodeSvc.getAllCenterLoopId();
	    	
			// Callers interpret the returned bytes: null, or a reply ESBNotifyHelper rejects, is
			// treated as failure.
			return client.send(allloops,body, prop,ESBConfig.getConfig().getSleepTime(), new IIsSuccess() {
					
				@Override
				public boolean isSuccess(byte[] result) {
		            try{
		            Properties prop = TokenTools.packProps(result);
		            
		            if(!"success".equals(prop.getProperty(TokenKeywords.MESSAGE))){
		            	return false;
		            }
					return true;
					}catch(Exception e){
						e.printStackTrace();
						return false;
					}
				}
			});
	
	}
	
	public byte[] doNotifyLocation_in_local(String location, byte[] body, String method, boolean isLocal) {

		 Properties prop = new Properties();    		
			prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
			prop.setProperty("MXSD_ADMIN_SUB_TYPE",NOTIFY_UPDATE_DIMENSION);
		    prop.setProperty("MXSD_DISTINCT_TO",location);
	        prop.setProperty("MXSD_OPERATOR_TYPE",method);
	        // MXSD_FLOW_IS_LOCAL is added only when isLocal is true; otherwise the key is absent
	        // rather than "false".
	        if(isLocal)
	        prop.setProperty("MXSD_FLOW_IS_LOCAL",Boolean.toString(isLocal));
	        
	        GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
	    	ClusterNotifyClient client = ClusterNotifyClient.instance();
			String nodeId= FacesUtils.getCurrentNode();
	    	// Collects the loop ids of the current node. With no loops the list is empty and is
	    	// passed to send as it is.
	    	List<LoopModel> loopModels = nodeSvc.getCurrentLoopsInfo(nodeId);
	    	List<String> allloops = new ArrayList<String>();
	    	if(loopModels!= null && loopModels.size()>0) {
	    		for(LoopModel lm : loopModels){
	    			allloops.add(lm.getLoopId());
	    		}
	    	}
	    	
			return client.send(allloops,body, prop,ESBConfig.getConfig().getSleepTime(), new IIsSuccess() {
					
				@Override
				public boolean isSuccess(byte[] result) {
		            try{
		            Properties prop = TokenTools.packProps(result);
		            
		            if(!"success".equals(prop.getProperty(TokenKeywords.MESSAGE))){
		            	return false;
		            }
					return true;
					}catch(Exception e){
						e.printStackTrace();
						return false;
					}
				}
			});
	
	}

	/**
	 * In-process variant: the request Properties, which carry no NODEID, go straight to the
	 * TokenManageDispatchImp singleton. The reply is serialized as UTF-8, and an IOException
	 * returns null.
	 */
	public byte[] notifyLocation(List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item, String method) {

		Properties prop = this.getContainerRequest(arrFlowCtrl, item, method);
		ITokenManageDispatch dispatch = TokenManageDispatchImp.getInstance();
		Properties replyProps = dispatch.process(prop);
		byte[] bytes = null;
		try {
			bytes = TokenTools.unpackProps(replyProps, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bytes;
	}


    /**
     * Serializes the list and sends it to every flow loop through doNotifyLocation().
     */
    public byte[] notifyLocation_console(List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item, String method) {

    	byte[] body = this.getContainerRequest_console(arrFlowCtrl, item, method);
    	
    	return this.doNotifyLocation(body, method);
    	

    }

    /**
     * Builds one RunTask per flow loop and runs them all through executeTask with isSuccessImpl.
     * Master loops are addressed to "local_flowc" and all others to "local_flowc1".
     */
    public byte[] doNotifyLocation(byte[] body, String method) {

           
        GlobalNodeSvc nodeSvc = new GlobalNodeSvc();
        ClusterNotifyClient client = ClusterNotifyClient.instance(); //cluster Instance
        List<LoopModel> allFlow = nodeSvc.getFlowsName();
        List<RunTask> taskList = new ArrayList<RunTask>();

        for(LoopModel loop:allFlow){
        	Properties prop = new Properties();    		
        	prop.setProperty("MXSD_MSG_TYPE","ADMIN_MESSAGE");
        	if(LoopModel.LOOP_FLOW_MASTER.equals(loop.getType())){
        	prop.setProperty("MXSD_DISTINCT_TO","local_flowc");
        	}else{
        		prop.setProperty("MXSD_DISTINCT_TO","local_flowc1");	
        	}
        	// The operator type is the fixed value "insert" for every task, whatever method the
        	// caller passed.
        	prop.setProperty("MXSD_OPERATOR_TYPE","insert");
			
			RunTask task = new RunTask(loop.getLoopId(), body, prop, 20000L);
			taskList.add(task);
        }		   
		
		return client.executeTask(taskList,isSuccessImpl);
    }
    
    /**
     * Shared reply check for doNotifyLocation: a reply passes only when its parsed MESSAGE equals
     * "success", and a parse error fails it.
     */
    private IIsSuccess isSuccessImpl = new IIsSuccess() {

        @Override
        public boolean isSuccess(byte[] result) {
            try{
                Properties prop = TokenTools.packProps(result);
                if(!"success".equals(prop.getProperty(TokenKeywords.MESSAGE))){
                    return false;
                }
                return true;
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }
    }; 
    
	/**
	 * Each record becomes a nested Properties stored under its index ("0", "1", ...) inside
	 * dimensionInfos, with the type under the key "TPYE" as spelled. Priority, used and type must
	 * be non-null, because Properties.setProperty throws NullPointerException on a null value.
	 */
	public Properties getContainerRequest(List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item, String method) {

		Properties body = new Properties();
		body.setProperty(TokenKeywords.TABLENAME, TokenKeywords.DIMENSION);
		body.setProperty(TokenKeywords.PROCESSTYPE,TokenKeywords.PARAMETERUPDATEPRO);
		body.setProperty(TokenKeywords.TABLEPROTYPE, method);		
		Properties allDimension = new Properties();
		int i = 0;
		for (MultiFlowCtrlDataBean bean : arrFlowCtrl) {
			Properties subBody = new Properties();
			subBody.setProperty("DIMENSION", bean.getDimensionForCN());
			subBody.setProperty("PRIORITY", bean.getPriority());
			subBody.setProperty("USED", bean.getUsed());
			subBody.setProperty("TPYE", bean.getType());
			allDimension.put("" + (i++), subBody);
		}
		
		body.put("dimensionInfos", allDimension);

		return body;
	}
	
    /**
     * Same layout as getContainerRequest plus NODEID, where a null node id is sent as an empty
     * string. The result is serialized as UTF-8, and an IOException returns null.
     */
    public byte[] getContainerRequest_console(List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item, String method) {

		Properties body = new Properties();
		body.setProperty(TokenKeywords.TABLENAME, TokenKeywords.DIMENSION);
		body.setProperty(TokenKeywords.PROCESSTYPE,TokenKeywords.PARAMETERUPDATEPRO);
		body.setProperty(TokenKeywords.TABLEPROTYPE, method);		
		Properties allDimension = new Properties();
		int i = 0;
		for (MultiFlowCtrlDataBean bean : arrFlowCtrl) {
			Properties subBody = new Properties();
			subBody.setProperty("DIMENSION", bean.getDimensionForCN());
			subBody.setProperty("PRIORITY", bean.getPriority());
			subBody.setProperty("USED", bean.getUsed());
			subBody.setProperty("TPYE", bean.getType());
			subBody.setProperty("NODEID", bean.getNodeid()==null?"":bean.getNodeid());
			allDimension.put("" + (i++), subBody);
		}
		
		body.put("dimensionInfos", allDimension);

		 try {
                return TokenTools.unpackProps(body, "UTF-8");
         } catch (IOException e) {
              e.printStackTrace();
          }		
        
		return null;
	}
    

	/**
	 * Orders dimension names by numeric priority and appends item's name. For example, A with
	 * priority "2", B with "1" and item C give "B,A,C". A non-numeric priority throws
	 * NumberFormatException. With duplicate priorities the map keeps the last name, so that name
	 * appears once for each duplicate.
	 */
	private String makeArrayFlowCtrl(List<MultiFlowCtrlDataBean> arrFlowCtrl, MultiFlowCtrlDataBean item, String method) {
		if ("".equals(arrFlowCtrl))
			return null;
		Map<String, String> tempMap = new HashMap<String, String>();
		int[] tempArray = new int[arrFlowCtrl.size()];
		int x = 0;
		for (MultiFlowCtrlDataBean flowCtrl : arrFlowCtrl) {
			tempMap.put(flowCtrl.getPriority(), flowCtrl.getDimension());
			tempArray[x] = Integer.parseInt(flowCtrl.getPriority());
			x++;
		}
		// An exchange sort: each position i is compared against every later position, and the two
		// values are swapped whenever the earlier one is larger.
		for (int i = 0; i < tempArray.length; i++) { // 按优先级升序排序
			for (int j = i; j < tempArray.length; j++) {
				if (tempArray[i] > tempArray[j]) {
					int temp = tempArray[i];
					tempArray[i] = tempArray[j];
					tempArray[j] = temp;
				}
			}
		}
		String returnPriority = "";
		for (int i = 0; i < tempArray.length; i++) {
			returnPriority += tempMap.get(String.valueOf(tempArray[i]))+ ",";
		}
		
		// Without an item, the result keeps its trailing comma.
		if(!"".equals(item)&&null!=item){
			returnPriority +=item.getDimension();
		}
		return returnPriority;
	}

	/**
	 * 行反选事件
	 * @param event
	 */
	public void rowSelectionListener(RowSelectorEvent event) {
		// Rebuilds the selection from every record's selected flag in dataBeans, not only from the
		// row named in the event.
		event.getRow();
		this.selectedDataBeans.clear();
		for (MultiFlowCtrlDataBean item : dataBeans) {
			if (item.getSelected()) {
				selectedDataBeans.add(item);
			}
		}

	}

	/**
	 * The new value must be non-null, because toString() is called on it before the selection is
	 * rebuilt from dataBeans.
	 */
	public void rowSelectionListener(ValueChangeEvent event) {
		event.getNewValue().toString();

		this.selectedDataBeans.clear();
		for (MultiFlowCtrlDataBean item : dataBeans) {
			if (item.getSelected()) {
				selectedDataBeans.add(item);
			}
		}

	}

	/**
	 * Returns the first conflict found, or else the result of dataBean.validate(); save() treats
	 * null as valid. When adding, both the name and the priority must be new. When editing, the
	 * record with the same name is skipped, so editing A to priority 3 fails only if another
	 * record already has 3.
	 */
	public String validate() {
		String s = "";
		if (dataBean.getIsAdd()) {
			for (MultiFlowCtrlDataBean bean : this.dataBeans) {
				if (bean.getDimension().equals(dataBean.getDimension())) {
					s = "名称为" + dataBean.getDimension() + "的维度已存在！";
					return s;
				} else if (bean.getPriority().equals(dataBean.getPriority())) {
					s = "优先级：" + dataBean.getPriority() + "已存在！";
					return s;
				}
			}
		}
		if (dataBean.getIsEdit()) {
			List<MultiFlowCtrlDataBean> tempList = this.dataBeans;
			for (MultiFlowCtrlDataBean bean : tempList) {
				if (bean.getDimension().equals(dataBean.getDimension())) {

				} else if (bean.getPriority().equals(dataBean.getPriority())) {
					s = "优先级:" + dataBean.getPriority() + "已存在！";
					return s;
				}
			}
		}
		s = dataBean.validate();
		return s;
	}

	/**
	 * 渠道系统list
	 * 
	 * @return
	 */
	public List<SelectItem> getDimentionItems() {
		// The empty first item offers "no dimension" in the drop-down. The list's initial capacity
		// is only a hint and grows past list.size().
		List<String> list = this.getAllChannelSys();
		List<SelectItem> channelNameItems = new ArrayList<SelectItem>(
				list.size());
		channelNameItems.add(new SelectItem(""));
		Iterator<String> itr = list.iterator();
		while (itr.hasNext()) {
			channelNameItems.add(new SelectItem(itr.next()));
		}
		return channelNameItems;
	}

	/**
	 * 渠道系统
	 * 
	 * @return
	 */
	public List<String> getAllChannelSys() {
		// Always queries through RestFlowUtil, whatever the node type, and keeps only default
		// dimensions, by display name. On an error it logs and returns whatever was collected so
		// far.
		List<String> result = new ArrayList<String>();	
		try {
			List<MultiFlowCtrlDataBean> datas=(List<MultiFlowCtrlDataBean>) RestFlowUtil.query("",0);

			if(datas == null){
				return result;
			}
			
			for (MultiFlowCtrlDataBean item : datas) {
				if (defaultDimList.contains(item.getDimensionForCN())) {
					result.add(item.getDimension_display());
				}
			}
			
		} catch (Exception e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * 设置组件是否可用状态：只选中一项时allSelectedTest为true，否则全部置为false；查询维度清空。
	 * 
	 * @param e
	 */
	public void getTypeSelected(ValueChangeEvent e) {
		// The new value is the selected kinds as a String[]. A single "0" or "1" enables
		// allSelectedTest and one of tempTest or selfTest. Any other single value changes nothing.
		// Zero or two values clear all three flags.
		String[] obj = (String[]) e.getNewValue();
		if (1 == obj.length) {
			if ("0".equals(obj[0])) {
				allSelectedTest = true;
				tempTest = true;
				selfTest = false;

				queryBean.setDimension("");
			} else if ("1".equals(obj[0])) {
				allSelectedTest = true;
				selfTest = true;
				tempTest = false;

				queryBean.setDimension("");
			}
		} else {
			allSelectedTest = false;
			selfTest = false;
			tempTest = false;
			queryBean.setDimension("");
		}

	}

	/**
	 * Clears the kind selection to null and turns off all three dependent flags.
	 */
	public void reset(ActionEvent e) {
		test = null;
		allSelectedTest = false;
		selfTest = false;
		tempTest = false;
	}

	/**
	 * Moves each checked candidate into dataBean's member list and clears its check. removeAll
	 * shrinks srcDimensionList, so the next element shifts into index i, and i-- makes it
	 * examined. For example, with [A*, B, C*], A moves and the list becomes [B, C], then B stays
	 * and C moves.
	 */
	public void addDimension(ActionEvent e) {
		if (this.srcDimensionList.size() > 0) {

			List<DimensionBean> disDimensionList = new ArrayList<DimensionBean>();
			if (null != dataBean.getDisDimensionList()) {
				disDimensionList = dataBean.getDisDimensionList();
			}

			for (int i = 0; i < this.srcDimensionList.size(); i++) {
				DimensionBean s = this.srcDimensionList.get(i);
				if (s.isCheck()) {
					disDimensionList.add(s);
					s.setCheck(false);
					this.srcDimensionList.removeAll(disDimensionList);
					dataBean.setDisDimensionList(disDimensionList);
					i--;
				}
			}
		}
	}

	public void removeDimension(ActionEvent e) {
		// Moves checked members back to the candidate list. The i-- after remove(i) keeps the
		// element that shifts down into i from being skipped.
		for (int i = 0; dataBean.getDisDimensionList() != null && i < dataBean.getDisDimensionList().size(); i++) {
			DimensionBean s = dataBean.getDisDimensionList().get(i);
			if (s.isCheck()) {
				dataBean.getDisDimensionList().remove(i);
				this.srcDimensionList.add(s);
				i--;
			}
		}
	}
	/**
	 * 类型改变时，重新渲染维度列表。
	 * @param e
	 */
	public void typeSelected(ValueChangeEvent e) {
		// A type change rebuilds the candidates from every non-combination record and drops the
		// chosen members, so members picked for one type are not carried over to another.
		this.srcDimensionList = null;
		this.srcDimensionList = new ArrayList<DimensionBean>();
		if (null != dataBeans) {
			for (MultiFlowCtrlDataBean mt : dataBeans) {
				if (!"1".equals(mt.getType())) {
					DimensionBean db = new DimensionBean();
					db.setName(mt.getDimension_display());
					this.srcDimensionList.add(db);
				}
			}
		}
		dataBean.setDisDimensionList(null);
		if ("1".equals((String) e.getNewValue())) {
			this.multiFlag = "1";
		} else {
			this.multiFlag = "0";
		}
	}

}
