/*
 * Backs the JSF pages that list, create, edit and delete logical-to-physical address mappings,
 * persisting through LogicAddressMappingSvc inside a transaction. toAddPage picks the object to
 * edit, save validates it and either adds or updates it, and delete removes the rows selected in
 * the DataTable. After an add or a delete, each protocol binding whose config text contains the
 * logical address's port is passed to ProtocolBindSvc.notifyContainer before the commit. The
 * table, the current object and the query filter are lazily created fields shared by these
 * actions, so the page getters must run before actions that read the fields directly.
 */
package com.dc.esb.monitor.view.logicAddressMapingMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.LogicAddressMapping;
import com.dc.esb.monitor.impls.beans.ProtocolBind;
import com.dc.esb.monitor.impls.pm.ProtocolBindSvc;
import com.dc.esb.monitor.impls.service.LogicAddressMappingSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.monitor.transaction.interfaces.ITransaction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

import weblogic.auddi.util.uuid.UUID;

public class LogicAddressMappingMngBean implements ICommonAction {
	private static final MyLog logger = MyLogHelper.getFactory().getLog(LogicAddressMappingMngBean.class);

    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";

    protected DataTable dataList;

    private LogicAddressMappingBean queryObj;
    
    private LogicAddressMappingSvc logicSvc = new LogicAddressMappingSvc();//逻辑地址服务

    /**
     * Reads the queryObj field directly, so getQueryObj or setQueryObj must have populated it; the
     * filter's fields are passed to the service as a LogicAddressMapping.
     */
    public void query(ActionEvent ev) {
        List<LogicAddressMapping> list = logicSvc.getAllLogicAddressMapping(queryObj.toLogicAddressMapping());
        List<LogicAddressMappingBean> temp = new ArrayList<LogicAddressMappingBean>();
        for (LogicAddressMapping template : list) {
        	temp.add(template.toLogicAddressMappingBean());
        }
        getDataList().setData(temp);
    }
    /**
     * The newguy flag is what makes save take the add branch instead of update.
     */
    public DataObject newObject() {
    	LogicAddressMappingBean g = new LogicAddressMappingBean();
        g.setNewguy(true);
        return g;
    }
    private DataObject curObject;

    public DataObject getCurObject() {
        if (curObject == null) {
            curObject = newObject();
        }
        return curObject;
    }

    /**
     * Uses the dataList field directly, so getDataList must have run first. The list is reloaded
     * from the service at the end whether the deletion succeeded or not.
     */
    public void delete(ActionEvent ev) {
        List svcs = dataList.getSelectedItem();
        ITransaction trans = null;
        try {
            trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
            List<LogicAddressMapping> delMapping = new ArrayList<LogicAddressMapping>();
            for (int i=0; i<svcs.size(); i++) {
            	LogicAddressMappingBean g = (LogicAddressMappingBean) svcs.get(i);
            	delMapping.add(g.toLogicAddressMapping());
            }
            String msg = logicSvc.deleteLogicAddressMapping(delMapping);
            // A non-null message from the service aborts through the catch block, so the
            // transaction is rolled back and no container is notified.
            if (msg != null) throw new RuntimeException("删除逻辑地址映射失败"+msg);
            //begin 配置修改后通知容器生效
            ProtocolBindSvc svc = new ProtocolBindSvc();
            List<ProtocolBind> list = svc.getAllProtolcols();
            for (LogicAddressMapping g : delMapping) {
                String logicAddr = g.getLogicUrl();
                String port = (logicAddr.split(":").length==2?logicAddr.split(":")[1]:"");
                for (ProtocolBind bind : list) {
                    String config = bind.getConfig().toLowerCase();
                    // 存在站点配置的逻辑地址
                    if (config.contains(port)) {
                        logger.debug("LogicAddressMapping: config is " + config);
                        svc.notifyContainer(bind);
                        logger.debug(bind.getServerSide() + " notifyContainer success!");
                    }
                }
            }
            //end 配置修改后通知容器生效
            trans.commit();
        } catch (Exception e) {
            try {
                if (trans != null) trans.rollback();
            } catch (TransationException e1) {
            	logger.error(e1, e1);
            }
            // The service or runtime exception message is shown on the page after rollback, and
            // the table refresh below still runs.
            Util.showUiMessage(e.getMessage());
            logger.error("删除逻辑地址配置:", e);
        } finally {
            try {
                if (trans != null) trans.close();
            } catch (TransationException e) {
            	logger.error(e, e);
            }
        }
        dataList.setData(getAll());
    }

    /**
     * Returns LIST_PAGE only after a committed save; an empty string keeps the user on the current
     * page, both for validation errors and for failures.
     */
    public String save() {
        boolean success = false;
        if (validate() != null) {
            return "";
        }
		ITransaction trans = null;
        try {
        	// curObject must already be set by toAddPage or getCurObject, since validate above
        	// also dereferences it.
        	LogicAddressMappingBean g = (LogicAddressMappingBean)curObject;
			trans = TransactionManagerFactory.getInstance().getTransactionManager().newTransaction();
			//begin 配置修改后通知容器生效
			if (curObject.isNewguy()) {
				// The generated id is also used as the row name, which toAddPage later uses to
				// look the row up.
				g.setMappingId(UUID.uuidGen());
                g.setName(g.getMappingId());
                String logicAddr = g.toLogicAddressMapping().getLogicUrl();
                String port = (logicAddr.split(":").length==2?logicAddr.split(":")[1]:"");
                // A new mapping must have a logical URL of the form IP:PORT; without a port the
                // transaction is rolled back before anything is stored, and finally still closes
                // it.
                if ("".equals(port)) {
                	Util.showUiMessage("解析源地址出错，请参照如下格式：IP:PORT", FacesMessage.SEVERITY_ERROR, null);
                	trans.rollback();
                    return "";
                }
				boolean flag = logicSvc.addLogicAddressMapping(g.toLogicAddressMapping());
	            if (flag) {
	                ProtocolBindSvc svc = new ProtocolBindSvc();
	                List<ProtocolBind> list = svc.getAllProtolcols();
	                for (ProtocolBind bind : list) {
	                    String config = bind.getConfig().toLowerCase();
	                    // 存在站点配置的逻辑地址
	                    if (config.contains(port)) {
	                        logger.debug("LogicAddressMapping: config is " + config);
	                        svc.notifyContainer(bind);
	                        logger.debug(bind.getServerSide() + " notifyContainer success!");
	                    }
	                }
	            } else {
	                throw new RuntimeException("新增逻辑地址映射失败");
	            }
            } else {
            	// Edits are stored without notifying any container; only adds and deletes trigger
            	// notification.
            	logicSvc.updateLogicAddressMapping(g.toLogicAddressMapping());
            }
			trans.commit();
			Util.showUiMessage("保存成功", FacesMessage.SEVERITY_INFO, null);
			success = true;

        } catch (Exception e) {
        	if(trans != null){
        		try {
					trans.rollback();
				} catch (TransationException e1) {
					 // A rollback failure is logged, and the page still shows the generic save
					 // failure message.
					 logger.error(e, e);
				}
        	}
        	Util.showUiMessage("保存失败", FacesMessage.SEVERITY_ERROR,null);
        	logger.error("Update Logic Address:", e);
		} finally {
			 try {
				 if(trans != null){
					 trans.close();
				 }
			 } catch (TransationException e) {
				 logger.error(e, e);
			 }
		}
        if (success) {
            dataList.setData(getAll());
            return LIST_PAGE;
        }
        return "";

    }

    /**
     * With no objectId request parameter a fresh object is created for adding; otherwise the
     * existing row whose name matches the parameter is edited.
     */
    public String toAddPage() {
        String objId = FacesUtils.getRequestParameter("objectId");
        if (Util.isNull(objId)) {
            curObject = newObject();
        } else {
            curObject = dataList.getObjectByName(objId);
        }
        return INFO_PAGE;
    }

    public String back() {
        return LIST_PAGE;
    }
    
    /**
     * Shows the bean's own message on the page and returns it, so a non-null result means save
     * must stop.
     */
    public String validate() {
        String s = curObject.validate();
        if (s != null) {
        	Util.showUiMessage(s);
        }
        return s;
    }

    /**
     * Hands this bean to ConfirmBean only when at least one row is selected; otherwise it just
     * shows a message.
     */
    public void confirmDelete(ActionEvent ev) {
        if (dataList.getSelectedItem().size() > 0) {
        	ConfirmBean.setExecutor(this);
        } else {
            Util.showMsg("请选中要删除的记录");
        }
    }
    
    /**
     * An empty LogicAddressMapping is passed as the filter, so every mapping is fetched and
     * converted to page beans.
     */
    public List getAll() {
        List<LogicAddressMapping> list = logicSvc.getAllLogicAddressMapping(new LogicAddressMapping());
        List<LogicAddressMappingBean> temp = new ArrayList<LogicAddressMappingBean>();
        for (LogicAddressMapping template : list) {
        	temp.add(template.toLogicAddressMappingBean());
        }
        return temp;
    }
    /**
     * The anonymous subclass fills the table from getAll when DataTable runs init, so the first
     * access loads every mapping.
     */
    public DataTable getDataList() {
    	if (dataList == null) {
    		dataList = new DataTable() {
                protected void init() {
                    super.init();
                    data = LogicAddressMappingMngBean.this.getAll();
                }
            };
        }
        return dataList;
    }
    
	/**
	 * Created empty on first access so the query form always has an object to bind to.
	 */
	public LogicAddressMappingBean getQueryObj() {
        if (queryObj == null) {
        	queryObj = new LogicAddressMappingBean();
        }
        return queryObj;
    }

    public void setQueryObj(LogicAddressMappingBean queryObj) {
        this.queryObj = queryObj;
    }
	
}
