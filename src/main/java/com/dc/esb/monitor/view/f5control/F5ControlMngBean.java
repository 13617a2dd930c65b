/*
 * Backs an F5 control management screen. getDataList builds a table of F5ControlBean rows from the
 * F5Control records that F5ControlSvc returns for the cluster named in ESB configuration. start
 * and stop set a status on the selected rows and send them back through the service. confirmDelete
 * registers this bean with ConfirmBean as the executor. Every action reads the dataList field
 * directly, so getDataList must have run first.
 */
package com.dc.esb.monitor.view.f5control;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.F5Control;
import com.dc.esb.monitor.impls.service.F5ControlSvc;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.renribex.impls.esb.ESBConfig;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;

public class F5ControlMngBean implements ICommonAction {
    private static final MyLog logger = MyLogHelper.getFactory().getLog(F5ControlMngBean.class);
    protected DataTable dataList;
    private DataObject curObject;
    private F5ControlSvc templateService = new F5ControlSvc();
    private int page;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Lazily creates a fresh row, flagged as new, the first time the form asks for it.
     */
    public DataObject getCurObject() {
        if (curObject == null)
            curObject = newObject();
        return curObject;
    }

    public void setCurObject(DataObject curObject) {
        this.curObject = curObject;
    }

    public DataObject newObject() {
        F5ControlBean bean = new F5ControlBean();
        bean.setNewguy(true);
        return bean;
    }

    public void start(ActionEvent ev) {
        // A success message appears only when update returns true; on failure update has already
        // shown the error.
        if (update(dataList.getSelectedItem(), F5Control.F5_STATUS_RUNNING)) {
            Util.showUiMessage("启动成功", FacesMessage.SEVERITY_INFO, null);
        }
    }

    public void save(ActionEvent ev) {

    }

    public void delete(ActionEvent event){
    }

    public void stop(ActionEvent ev) {
        if (update(dataList.getSelectedItem(), F5Control.F5_STATUS_STOP)) {
            Util.showUiMessage("停止成功", FacesMessage.SEVERITY_INFO, null);
        }
    }

    /**
     * With nothing selected, only a prompt is shown and ConfirmBean is left unchanged.
     */
    public void confirmDelete(ActionEvent ev) {
        if (dataList.getSelectedItem().size() > 0) {
            ConfirmBean.setExecutor(this);
        } else {
            Util.showMsg("请选中要删除的记录");
        }
    }

    /**
     * Each selected row gets the status before being converted, and all rows go to the service in
     * one call. Any exception is shown, logged and turned into false.
     */
    public boolean update(List beans, String status) {
        try {
            List<F5Control> typeList = new ArrayList<F5Control>();
            List svcs = dataList.getSelectedItem();
            for (int i = 0; i < svcs.size(); i++) {
                F5ControlBean bean = (F5ControlBean) svcs.get(i);
                bean.setStatus(status);
                typeList.add(bean.toF5Control());
            }
            templateService.update(typeList);
            return true;
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error("修改F5状态控制失败:", e);
            return false;
        }
    }

    public List getAll() {
        // The cluster comes from the esb.container.detect.f5.cluster property, and each F5Control
        // is converted to its UI bean.
        String cluster = ESBConfig.getConfig().getProperty("esb.container.detect.f5.cluster");
        List<F5Control> list = templateService.query(cluster);
        List result = new ArrayList();
        for (F5Control obj : list) {
            result.add(obj.toF5ControlBean());
        }
        return result;
    }

    public DataTable getDataList() {
        if (dataList == null) {
            // Rows are loaded inside init, so the table fills from the service whenever DataTable
            // runs its initialisation.
            dataList = new DataTable() {
                protected void init() {
                    super.init();
                    this.data = F5ControlMngBean.this.getAll();
                }
            };
        }
        return dataList;
    }


    public String validate() {
        String s = null;
        if (s != null)
            Util.showUiMessage(s);
        return s;
    }
}
