/*
 * Backs a JSF list-and-form screen for the rows of the ESB2_TRANS_CTRL table: it loads rows
 * through DataBean.query, lets the user pick rows, edits one shared form bean, and writes it back
 * through insert, update or delete chains from TransConfigChainProvider. Each call passes a
 * parameter map naming the table, columns, conditions and operation, and reads the outcome from
 * the same map's "executestate" and "errormessage" keys. Selection is never edited directly; it is
 * rebuilt into selectedDataBeans from each row's selected flag by CommonUpdate or the row
 * listeners. toEditPage, delete, save and the button-state getters read that selection, so it must
 * be rebuilt first. Navigation uses the LIST_PAGE and INFO_PAGE outcome strings, and save returns
 * "" to stay on the form when validation fails.
 */
package com.dc.esb.monitor.view.monitor.trans.transconfig;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.monitor.DataBean;
import com.dc.esb.monitor.view.monitor.DictionaryBeans;
import com.dc.esb.monitor.view.monitor.util.TokenTools;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.dc.esb.monitor.view.util.MessageBundleLoader;
import com.renribex.impls.esb.admin.ManagerFactory;
import com.renribex.interfaces.esb.admin.IManageComponent;
import com.icesoft.faces.component.datapaginator.DataPaginator;
import com.icesoft.faces.component.ext.RowSelectorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class TransConfigManageBean implements ICommonAction  {
    private static MyLog logger = MyLogHelper.getFactory().getLog(TransConfigManageBean.class);
   

    /**
     * Component binding for the page's paginator; this class only stores and returns it.
     */
    private DataPaginator dataPaginator;
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";
    private int pageSize = 10;
    private TransConfigDataBean queryBean;          // 缓存查询用数据
    private TransConfigDataBean dataBean;          // 缓存页面
    private List<TransConfigDataBean> dataBeans;  // 缓存界面   
    /**
     * Holds references to objects inside dataBeans, so removing or replacing rows there must be
     * matched by clearing this list.
     */
    private List<TransConfigDataBean> selectedDataBeans;  // 选择的记录
    
    /**
     * The argument must be a TransConfigDataBean or the cast throws. init then resets it and runs
     * a full query, so constructing this bean hits the database.
     */
    public TransConfigManageBean(DataBean dataBean) {
        this.dataBean = (TransConfigDataBean) dataBean;
        init();       
    }

    public String back() {
        return LIST_PAGE;
    }

    /**
     * Gives the form bean empty values and no edit type, makes a new query bean and new lists, and
     * reloads all rows. save calls it after every attempt, so the list always comes back fresh
     * from the database with nothing selected.
     */
    protected void init() {
        queryBean = new TransConfigDataBean();
        dataBean.SetCanSaved(false);
        dataBean.SetEditType("");
        dataBean.setSelected(false);
        dataBean.SetServiceIdAlert("");
        dataBean.SetServiceIdisValid(false);
        dataBean.setFlowType("");
        dataBean.setChannelId("");
        dataBean.setServiceId("");
        dataBean.setFlowLevel("");
        dataBean.setFlowLocation("");
        dataBeans = new ArrayList<TransConfigDataBean>();
        selectedDataBeans = new ArrayList<TransConfigDataBean>();
        queryAllData();
    }
    /**
     * Called by TransConfigPhaseSync after the invoke-application phase of each request, so button
     * states reflect the row checkboxes submitted in that request.
     */
    public void CommonUpdate() {
        dataBean.setFlowType(dataBean.getFlowType());
        
        selectedDataBeans.clear();
        for (TransConfigDataBean item : dataBeans) {
        	  if (item.getSelected() == true) selectedDataBeans.add(item);
        }
    }


    /**
     * Loads every row, ordered by channel and then service. It replaces dataBeans but leaves
     * selectedDataBeans as it is.
     */
    private void queryAllData() {
    	Map map = new HashMap();

		// Seeded as "success"; the chain reports failure by changing this key, which delete and
		// save read back.
		map.put("executestate", "success");
		map.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
		map.put("db_operationtype", "select");
		map.put("db_tablename", "esb2_trans_ctrl");
		Map<String, String> processColumns = new HashMap<String, String>();
		// A null value lists a column to read, with no value attached.
		processColumns.put("FlowType", null);
		processColumns.put("ChannelId", null);
		processColumns.put("ServiceId", null);
		processColumns.put("FlowLevel", null);
		processColumns.put("FlowLocation", null);

		map.put("db_processcolumns", processColumns);
		map.put("db_sqlorderby", "ChannelId, ServiceId");
		Map<String, String> sqlConditions = new HashMap<String, String>();
		map = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), map);
		// The chain returns the rows under the simple class name key; the raw cast trusts that
		// they are TransConfigDataBean objects.
		this.dataBeans = (List) (map.get("TransConfigDataBean"));
    }

    /**
     * @return the dataPaginator
     */
    public DataPaginator getDataPaginator() {
        return dataPaginator;
    }

    /**
     * @param dataPaginator the dataPaginator to set
     */
    public void setDataPaginator(DataPaginator dataPaginator) {
        this.dataPaginator = dataPaginator;
    }

    /**
     * @return the pageSize
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @param pageSize the pageSize to set
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @return the dataBeans
     */
    public List<TransConfigDataBean> getDataBeans() {
        return dataBeans;
    }

    /**
     * Editing needs exactly one selected row, matching toEditPage and save, which read only the
     * first entry.
     */
    public boolean getEditDisabled() {
        return (selectedDataBeans.size() != 1);
    }

    /**
     * Returns true when nothing is selected or any selected row has flow type "1". For example,
     * selected rows with flow types "2" and "1" give true, and "2" and "4" give false. Each
     * selected row is assumed to have a non-null flow type.
     */
    public boolean getDeleteDisabled() {
    	boolean result = true;
    	if (selectedDataBeans.size() > 0) {
    		result = false;
    		for(TransConfigDataBean item : selectedDataBeans) {
    			if (item.getFlowType().equals("1")) {
    				result = true;
    				break;
    			}
    		}
    	}

    	return result;
    }

    /**
     * @return the queryBean
     */
    public TransConfigDataBean getQueryBean() {
        return queryBean;
    }

    /**
     * Copies the dictionary's channel list one slot to the right and puts an "all" item first. For
     * example, 3 channels give an array of 4, with "all" at index 0. The dictionaryBeans managed
     * bean is looked up on every call.
     */
    public SelectItem[] getChannels() {
        DictionaryBeans dictionaryBeans = (DictionaryBeans) FacesUtils.getManagedBean("dictionaryBeans");
        SelectItem temp[] = dictionaryBeans.getChannels();
        SelectItem result[] = null;

        result = new SelectItem[temp.length + 1];
        result[0] = new SelectItem("all");
        for (int i = 0; i < temp.length; i++) {
            result[i + 1] = temp[i];
        }
        return result;
    }


    /**
     * The event's row value is not used; the selection is rebuilt from every row's flag, in the
     * same way as CommonUpdate.
     */
    public void rowSelectionListener(RowSelectorEvent event) {
    	event.getRow();

    	selectedDataBeans.clear();
    	for(TransConfigDataBean item : dataBeans) {
    		if (item.getSelected() == true) {                
    			selectedDataBeans.add(item);
    		}
    	}
    }

    /**
     * Overload for a checkbox value change. A null new value throws here, before the selection is
     * rebuilt.
     */
    public void rowSelectionListener(ValueChangeEvent event) {
    	event.getNewValue().toString();

    	selectedDataBeans.clear();
    	for(TransConfigDataBean item : dataBeans) {
    		if (item.getSelected() == true) {                
    			selectedDataBeans.add(item);
    		}
    	}
    }

    /**
     * Presets the new-row form: flow type "1", channel and service "all", level "2", location "3".
     * The service is marked not validated, so save checks it.
     */
    public String toAddPage() {
        dataBean.SetEditType("add");
        dataBean.SetServiceIdAlert("");
        dataBean.SetServiceIdisValid(false);
        dataBean.setFlowType("1");
        dataBean.setChannelId("all");
        dataBean.setServiceId("all");
        dataBean.setFlowLevel("2");
        dataBean.setFlowLocation("3");

        return INFO_PAGE;
    }    

    /**
     * valueCopy copies the receiver's values into its argument, so the selected row is copied into
     * the form bean. The service is marked valid, so save skips the lookup unless
     * databeanValueChanged resets it. If the selection is not exactly one row, the form is left as
     * it was but the form page is still returned.
     */
    public String toEditPage() {
    	 if (selectedDataBeans.size() == 1) {
    		 selectedDataBeans.get(0).valueCopy(dataBean);    		
    		 dataBean.SetEditType("edit");
    		 dataBean.SetServiceIdAlert("");
    		 dataBean.SetServiceIdisValid(true);
    	  }
    	return INFO_PAGE;
    }

    /**
     * Deletes each selected row with its own call, matched on flow type, channel and service. A
     * failure is reported and the loop goes on, and only rows deleted successfully leave
     * dataBeans.
     */
    @Override
    public void delete(ActionEvent event) {
        FacesContext context = FacesContext.getCurrentInstance();
        UIComponent component = event.getComponent();
        String showMessage = "";

    	for(int i = 0; i < selectedDataBeans.size(); i ++) {
    		TransConfigDataBean deletedDataBean  = selectedDataBeans.get(i);

    		Map map = new HashMap();

    		map.put("executestate", "success");
    		map.put("db_operationtype", "delete");
    		map.put("db_tablename", "ESB2_TRANS_CTRL");

    		Map<String, String> sqlConditions = new HashMap<String, String>();
    		sqlConditions.put("FlowType", deletedDataBean.getFlowType());
    		sqlConditions.put("ChannelId", deletedDataBean.getChannelId());
    		sqlConditions.put("ServiceId", deletedDataBean.getServiceId());

    		map.put("db_sqlconditions", sqlConditions);

    		map = DataBean.delete(TransConfigChainProvider.createTokenAssignDeleteChain(), map);

    		// On failure the returned map is expected to hold "errormessage"; a missing entry
    		// throws when toString is called on it.
    		if (map.get("executestate").toString().equals("success") == false) {
    			showMessage = map.get("errormessage").toString() + "\n";
    			Util.showOperMessage("渠道:" + deletedDataBean.getChannelId() + "," + "服务:" + deletedDataBean.getServiceId(), "流水策略", 
    					OperateType.DELETEFAIL, showMessage);
    		}
    		else {
    			dataBeans.remove(deletedDataBean);
    			Util.showOperMessage("渠道:" + deletedDataBean.getChannelId() + "," + "服务:" + deletedDataBean.getServiceId(), "流水策略", 
    					OperateType.DELETESUCCESS, "");
    		}

    	}    	

    	// Rows that failed to delete are unselected as well, so the next action starts with an
    	// empty selection.
    	selectedDataBeans.clear();
    	for(TransConfigDataBean item : dataBeans) {
    		if (item.getSelected() == true) item.setSelected(false);
    	}
       

        return;
    }

    public void reset() {
    }

    /**
     * Both filters empty means a full reload. Otherwise each non-empty field adds an equality
     * condition. For example, channel "X" with an empty service filters on ChannelId only.
     */
    public void query(ActionEvent event) {
        FacesContext context = FacesContext.getCurrentInstance();
        UIComponent component = event.getComponent();

        if(queryBean.getChannelId().equals("") && queryBean.getServiceId().equals("")) {
        	queryAllData();
        	return;
        }

        Map map = new HashMap();

        map.put("executestate", "success");
        map.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
        map.put("db_operationtype", "select");
        map.put("db_tablename", "ESB2_TRANS_CTRL");
        Map<String, String> processColumns = new HashMap<String, String>();
        processColumns.put("FlowType", null);
        processColumns.put("ChannelId", null);
        processColumns.put("ServiceId", null);
        processColumns.put("FlowLevel", null);
        processColumns.put("FlowLocation", null);

        map.put("db_processcolumns", processColumns);

        Map<String, String> sqlConditions = new HashMap<String, String>();    		    		

    	if (queryBean.getChannelId().equals("") == false)
    		sqlConditions.put("ChannelId", queryBean.getChannelId());
    	if (queryBean.getServiceId().equals("") == false)
    		sqlConditions.put("ServiceId", queryBean.getServiceId());

    	map.put("db_sqlconditions", sqlConditions);

    	map.put("db_sqlorderby", "ChannelId, ServiceId");
        map = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), map);
        this.dataBeans = (List) (map.get("TransConfigDataBean"));
        // The rows are new objects, so the old selection no longer refers to listed rows and every
        // flag is reset.
        selectedDataBeans.clear();
    	for(TransConfigDataBean item : dataBeans) {
    		item.setSelected(false);
    	}

        // With no match, the message is attached to the triggering component's client id, so it
        // shows next to that control.
        if (dataBeans.size() == 0) {
            FacesMessage msg = new FacesMessage("没有查询到匹配记录！");
            context.addMessage(component.getClientId(context), msg);
        }
    }

    /**
     * Validates in a fixed order: a duplicate flow-type-"1" row on non-edit saves, the
     * per-flow-type rules against "all", then the service existence check. Each failure shows a
     * message and returns "" so the form stays open. Otherwise it inserts or updates, updates the
     * in-memory list, and finally calls init, which reloads everything.
     */
    public String save() {
        FacesContext context = FacesContext.getCurrentInstance();
        String showMessage = "";
        //检验默认方案是不是只有一个
        if(!dataBean.getIsEdit() && dataBean.getFlowType().equalsIgnoreCase("1")){
        	Map map = new HashMap();

            map.put("executestate", "success");
            map.put("db_mapclassname", "com.dc.esb.monitor.view.monitor.trans.transconfig.TransConfigDataBean");
            map.put("db_operationtype", "select");
            map.put("db_tablename", "esb2_trans_ctrl");
            Map<String, String> processColumns = new HashMap<String, String>();
            processColumns.put("FlowType", "1");
            processColumns.put("ChannelId", null);
            processColumns.put("ServiceId", null);
            processColumns.put("FlowLevel", null);
            processColumns.put("FlowLocation", null);

            map.put("db_processcolumns", processColumns);
            Map<String, String> defaultConditions = new HashMap<String, String>();
            defaultConditions.put("FlowType", "1");
            map.put("db_sqlconditions", defaultConditions);
            map.put("db_sqlorderby", "ChannelId, ServiceId");
            map = DataBean.query(TransConfigChainProvider.createTokenAssignQueryChain(), map);
            List<TransConfigDataBean> db = (List) (map.get("TransConfigDataBean"));
            if(db.size()!=0){
            	showMessage="默认方案只有一个，不能添加";
            	Util.showMsg(showMessage);
            	return "";
            }
        }
        //渠道+服务方案，渠道和服务都不能为all
        if(dataBean.getFlowType().equals("2")){
        	if(dataBean.getChannelId().equalsIgnoreCase("all") || dataBean.getServiceId().equalsIgnoreCase("all")){
        		showMessage="渠道+服务方案，渠道和服务都不能为all";
        		Util.showMsg(showMessage);
        		return "";
        	}
        }
        //服务方案，服务不能为all
        if(dataBean.getFlowType().equals("3")){
        	if(dataBean.getServiceId().equalsIgnoreCase("all")){
        		showMessage="服务方案，服务不能为all";
        		Util.showMsg(showMessage);
        		return "";
        	}
        }
        //渠道方案，渠道不能为all
        if(dataBean.getFlowType().equals("4")){
        	if(dataBean.getChannelId().equalsIgnoreCase("all")){
        		showMessage="渠道方案，渠道不能为all";
        		Util.showMsg(showMessage);
        		return "";
        	}
        }
        // Skipped when the service was already accepted by toEditPage or databeanValueChanged.
        // "all" is accepted in any case. An empty id, or one for which getServiceByIDForConsole
        // returns null, is rejected. For example, "all" passes and "" fails.
        if (dataBean.getServiceIdisValid() == false) {
            ServiceUtil serUtil = new ServiceUtil();
            String value = dataBean.getServiceId();
            if (!value.equalsIgnoreCase("all") && (((value.equals(""))) || (ServiceUtil.getServiceByIDForConsole(value) == null))) {
                showMessage = MessageBundleLoader.getMessage("page.monitor.flowControl.serviceNotExist.label");
                dataBean.SetServiceIdAlert(showMessage);
                dataBean.SetServiceIdisValid(false);
                Util.showMsg(showMessage);
                return "";
            } else {
                dataBean.SetServiceIdAlert("");
                dataBean.SetServiceIdisValid(true);
            }
        }

        Map map = new HashMap();

        map.put("executestate", "success");
        map.put("db_tablename", "ESB2_TRANS_CTRL");
        Map<String, String> processColumns = new HashMap<String, String>();
        processColumns.put("FlowType", dataBean.getFlowType());
        processColumns.put("ChannelId", dataBean.getChannelId());
        processColumns.put("ServiceId", dataBean.getServiceId());
        processColumns.put("FlowLevel", dataBean.getFlowLevel());
        processColumns.put("FlowLocation", dataBean.getFlowLocation());

        map.put("db_processcolumns", processColumns);

        // The update condition uses the key columns of the row being edited, so an edit that
        // changes flow type, channel or service still targets the original row.
        TransConfigDataBean keyBean = dataBean.getIsEdit() ? selectedDataBeans.get(0) : dataBean;
        Map<String, String> sqlConditions = new HashMap<String, String>();
        sqlConditions.put("FlowType", keyBean.getFlowType());
        sqlConditions.put("ChannelId", keyBean.getChannelId());
        sqlConditions.put("ServiceId", keyBean.getServiceId());
        map.put("db_sqlconditions", sqlConditions);

        // If neither the add nor the edit flag is set, no chain runs and the preset "success"
        // state leads into the success branch.
        if (dataBean.getIsAdd() == true) {
            map.put("db_operationtype", "insert");

            map = DataBean.save(TransConfigChainProvider.createTokenAssignSaveChain(), map);
        }
        if (dataBean.getIsEdit() == true) {
            map.put("db_operationtype", "update");

            map = DataBean.update(TransConfigChainProvider.createTokenAssignUpdateChain(), map);
        }

        if (map.get("executestate").toString().equals("success")) {
            showMessage = "保存成功!";
            if (dataBean.getIsAdd() == true) {
            	// A separate copy goes into the list because the form bean is reset by init right
            	// after.
            	TransConfigDataBean newDataBean = new TransConfigDataBean();
                dataBean.valueCopy(newDataBean);                
                dataBeans.add(newDataBean);
            }
            if (dataBean.getIsEdit() == true) {
            	// Writes the edited values back into the selected row object held in dataBeans.
            	dataBean.valueCopy(selectedDataBeans.get(0));
            }
            selectedDataBeans.clear();
            for(TransConfigDataBean item : dataBeans) {
            	item.setSelected(false);
            }
            if(dataBean.getIsAdd())
            	Util.showOperMessage("渠道：" + dataBean.getChannelId() + ",服务：" + dataBean.getServiceId(), "流水策略", 
                		OperateType.ADDSUCCESS, "");
            else
            	Util.showOperMessage("渠道：" + dataBean.getChannelId() + ",服务：" + dataBean.getServiceId(), "流水策略", 
                		OperateType.UPDATESUCCESS, "");
            dataBean.SetEditType("edit");
        } 
        else {
            // Both failure paths read "errormessage" from the returned map.
            showMessage = map.get("errormessage").toString();
            if(dataBean.getIsAdd())
            	Util.showOperMessage("渠道：" + dataBean.getChannelId() + ",服务：" + dataBean.getServiceId(), "流水策略", 
                		OperateType.ADDFAIL, showMessage);
            else
            	Util.showOperMessage("渠道：" + dataBean.getChannelId() + ",服务：" + dataBean.getServiceId(), "流水策略", 
                		OperateType.UPDATEFAIL, showMessage);
        }
        
        // Runs after success and failure alike, so the form is cleared and the rows are reloaded
        // in either case.
        init();
        return LIST_PAGE;
    }

    /**
     * Only the component with id "serviceId" is checked. The new value is trimmed, and a null
     * value throws. The result sets the alert text and the valid flag that save reads. The lookup
     * here is getServiceByID, while save uses getServiceByIDForConsole.
     */
    public void databeanValueChanged(ValueChangeEvent ev) {
        FacesContext context = FacesContext.getCurrentInstance();        
        String value = ev.getNewValue().toString().trim();
        UIComponent component = ev.getComponent();
        if (component.getId().equals("serviceId")) {
            ServiceUtil serUtil = new ServiceUtil();
            if (!value.equalsIgnoreCase("all") && (((value.equals(""))) || (ServiceUtil.getServiceByID(value) == null))) {
                String showMessage = MessageBundleLoader.getMessage("page.monitor.flowControl.serviceNotExist.label");
                dataBean.SetServiceIdAlert(showMessage);
                dataBean.SetServiceIdisValid(false);
                Util.showMsg(showMessage);
                return;                
            } else {
                dataBean.SetServiceIdAlert("");
                dataBean.SetServiceIdisValid(true);
            }
        }
    }
   
    
    /**
     * Passes this bean to ConfirmBean as the executor; this class implements delete from
     * ICommonAction.
     */
    public void confirmDelete(ActionEvent ev) {
        ConfirmBean.setExecutor(this);
    }   

    /**
     * Sends an admin message whose header carries a sub-type, a message type and the target
     * location. The body is unpacked by TokenTools as UTF-8 and passed to ManagerFactory's
     * manager. An IOException is printed and null is returned.
     */
    private byte[] notify(Properties body, String location) {
        IManageComponent manager = ManagerFactory.getManager();
        byte[] ret = null;
        Properties header = new Properties();
        header.setProperty("MXSD_ADMIN_SUB_TYPE", "UPDJOURNALCONFIGCOMMAND");
        header.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        header.setProperty("MXSD_DISTINCT_TO", location);
        try {
            ret = manager.process(TokenTools.unpackProps(body, "UTF-8"), header);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
