/*
 * Backs the pages that list, create, edit and delete service systems or channel systems. The
 * isChannel flag, taken from the "ischannel" request parameter or the constructor, decides which
 * kind the list, the query and new objects use. The list page reads getDataList, a table that
 * loads getAll lazily and is reset with setData(null) after each successful change. toAddPage
 * chooses or creates curObject and opens the info page, where addSvc and removeSvc move checked
 * services between unsysnList and curObject's services; save then validates and calls addNew or
 * update. Successful adds, updates and deletes also pass the changed systems to
 * ServiceSystemSvc.doNotify, and listeners registered in initialize drop cached lists when
 * DataChangeManager reports changes.
 */
package com.dc.esb.monitor.view.servicesystem;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.serviceperiod.ServicePeriod;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServicePeriodSvc;
import com.dc.esb.monitor.impls.service.ServiceSystemSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class ServiceSysMngBean implements ICommonAction {

    public static final MyLog logger = MyLogHelper.getFactory().getLog(ServiceSysMngBean.class);
    public static final String BEANID = "serviceSysMngBean";
    public static final String NODEID = "serviceSystemNode";
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";

    /**
     * Filled lazily by getServiceDataTable with the services returned by getUngroupedSvcs.
     */
    private DataTable serviceDataTable;
    /**
     * Main list table, built on the first getDataList call; setting its data to null makes the
     * next getData reload through getAll.
     */
    private DataTable dataList;

    /**
     * System edited on the info page; back() sets it to null, and getCurObject then creates a new
     * one.
     */
    private ServiceSys curObject;
    /**
     * Holds the name typed into the query form; query reads only its name.
     */
    private ServiceSys queryObj;
    private boolean isChannel = false;

    private AdaptorConfig protocolAdaptor;

    /**
     * Services that can be added to curObject; cached until toAddPage or a change listener sets it
     * to null.
     */
    private List<Service> unsysnList;

    /**
     * Substring used by filter_sys; every getDataList call resets it to empty.
     */
    private String condition_sys;

    /**
     * Creates a new object when none is held so the info page always has something to bind to;
     * marking it new makes save call addNew.
     */
    public ServiceSys getCurObject() {
        if (curObject == null) {
            curObject = new ServiceSys();
            curObject.setRealChannel(isChannel);
            curObject.setNewguy(true);
        }
        return curObject;
    }

    public void setCurObject(ServiceSys curObject) {
        this.curObject = curObject;
    }

    /**
     * Fetched once from ProtocolManager for the current object and then cached; save and back
     * clear it so the next read fetches it again.
     */
    public AdaptorConfig getProtocolAdaptor() {
        if (protocolAdaptor == null)
            protocolAdaptor = ProtocolManager.getInstance().getProtocolAdaptor(curObject, 2);
        return protocolAdaptor;
    }

    public void setProtocolAdaptor(AdaptorConfig protocolAdaptor) {
        this.protocolAdaptor = protocolAdaptor;
    }

    /**
     * The request parameter is read only here, so the kind of system stays fixed unless setChannel
     * is called; any value other than exactly "true" leaves it false.
     */
    public ServiceSysMngBean() {
        String servicetype = FacesUtils.getRequestParameter("ischannel");
        if (servicetype != null && servicetype.equals("true")) {
            isChannel = true;
        }
    }

    public ServiceSysMngBean(boolean channel) {
        this.isChannel = channel;
    }

    /**
     * Returns the navigation outcome: LIST_PAGE on success, and an empty string to stay on the
     * page when validation fails, addNew or update returns false, or an exception is logged and
     * shown.
     */
    public String save() {
        boolean success = false;
        try {
            if (validate() != null)
                return "";
            if (curObject.isNewguy())
                success = addNew();
            else
                success = update();
        } catch (Exception e) {
            Util.logAndshowUiErrMessage(e);
        }

        // Cleared after both success and failure, but not on the early return for failed
        // validation.
        protocolAdaptor = null;

        if (success)
            return LIST_PAGE;
        else
            return "";
    }

    /**
     * Rejects the new system when its name matches a service ID or any existing system of either
     * kind; otherwise it adds it, where a null result means success and any other string is the
     * error shown.
     */
    public boolean addNew() {

        ServiceUtil su = new ServiceUtil();
        com.renribex.impls.esb.admin.config.beans.Service ser = su.getServiceByID(curObject.getName());
        if (ser != null) {
            Util.showUiMessage("服务系统名称不能和服务名称相同", FacesMessage.SEVERITY_ERROR, null);
            return false;
        }
        // The service system list is appended to the returned channel list, so names must be
        // unique across both kinds.
        List<ServiceSys> realChannel = Util.getCommonDataAdpt().getServiceSystemList(true);
        List<ServiceSys> serviceSys = Util.getCommonDataAdpt().getServiceSystemList(false);
        realChannel.addAll(serviceSys);
        for (ServiceSys s : realChannel) {
            if (s.getName().equals(curObject.getName())) {
                Util.showUiMessage("已存在相同系统名称", FacesMessage.SEVERITY_ERROR, null);
                return false;
            }
        }

        String s = Util.getCommonDataAdpt().addServiceSystem(curObject);
        if (s == null) {
            List<ServiceSys> sysList = new ArrayList<ServiceSys>();
            sysList.add(curObject);

            ServiceSystemSvc svc = new ServiceSystemSvc();
            svc.doNotify(sysList, "add");

            // Makes the list page reload from getAll on its next render.
            getDataList().setData(null);
            if (curObject.isRealChannel())
                Util.showOperMessage(curObject.getName(), "渠道系统", OperateType.ADDSUCCESS, "");
            else
                Util.showOperMessage(curObject.getName(), "服务系统", OperateType.ADDSUCCESS, "");

            return true;
        } else {
            if (curObject.isRealChannel())
                Util.showOperMessage(curObject.getName(), "渠道系统", OperateType.ADDFAIL, s);
            else
                Util.showOperMessage(curObject.getName(), "服务系统", OperateType.ADDFAIL, s);
            return false;
        }

    }

    /**
     * Old periods are read before the update so they can be removed from the container. After a
     * successful update they are deleted, and the current periods are re-read and inserted only
     * when that delete reports "success".
     */
    public boolean update() {
        ServicePeriodSvc periodSvc = new ServicePeriodSvc();
        String locationId = GlobalParam.getInstance().getCurInLoc();
        List<ServicePeriod> oldPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());
        List<ServicePeriod> newPeriods = null;
        String msg = "";

        String s = Util.getCommonDataAdpt().updateServiceSystem(curObject);
        if (s == null) {
            if (curObject.isRealChannel())
                Util.showOperMessage(curObject.getName(), "渠道系统", OperateType.UPDATESUCCESS, "");
            else
                Util.showOperMessage(curObject.getName(), "服务系统", OperateType.UPDATESUCCESS, "");

            getDataList().setData(null);

            msg = "success";
            // With no old periods, msg stays "success" and the new periods are still inserted.
            if (oldPeriods.size() > 0)
                msg = periodSvc.sendPeriodToContainer(locationId, "delete", oldPeriods);
            if ("success".equals(msg)) {
                newPeriods = periodSvc.getAvailablePeriods(locationId, curObject.getName());
                if (newPeriods.size() > 0)
                    periodSvc.sendPeriodToContainer(locationId, "insert", newPeriods);
            }


            List<ServiceSys> sysList = new ArrayList<ServiceSys>();
            sysList.add(curObject);

            ServiceSystemSvc svc = new ServiceSystemSvc();
            svc.doNotify(sysList, "update");


            return true;
        } else {
            // An error with this prefix means the system was saved but notifying the container
            // failed, so the list is still reset to show the saved data; both branches report a
            // failed update.
            if (s.startsWith("服务系统信息保存成功，但通知容器时出现错误: ")) {
                getDataList().setData(null);
                if (curObject.isRealChannel())
                    Util.showOperMessage(curObject.getName(), "渠道系统", OperateType.UPDATEFAIL, s);
                else
                    Util.showOperMessage(curObject.getName(), "服务系统", OperateType.UPDATEFAIL, s);
            } else {
                if (curObject.isRealChannel())
                    Util.showOperMessage(curObject.getName(), "渠道系统", OperateType.UPDATEFAIL, s);
                else
                    Util.showOperMessage(curObject.getName(), "服务系统", OperateType.UPDATEFAIL, s);
            }

            return false;
        }
    }

    /**
     * Deletes all selected rows in one call. The message uses the channel label if any selected
     * row is a channel and the service system label otherwise.
     */
    public void delete(ActionEvent ev) {
        List<String> deleteList = new ArrayList<String>();
        List<ServiceSys> sysList = new ArrayList<ServiceSys>();
        String name = "";
        boolean flag = true;
        for (DataObject sys : dataList.getSelectedItem()) {
            ServiceSys serviceSys = (ServiceSys) sys;
            sysList.add(serviceSys);
            deleteList.add(sys.getName());
            // Each name gets a leading comma, and substring(1) later removes the first one; rows A
            // and B give ",A,B" and then "A,B".
            name += "," + sys.getName();
            if (serviceSys.isRealChannel())
                flag = false;
        }

        try {
            String s = Util.getCommonDataAdpt().deleteServiceSystem(deleteList);
            if (s != null) {
                if (flag)
                    Util.showOperMessage(name.substring(1), "服务系统", OperateType.DELETEFAIL, s);
                else
                    Util.showOperMessage(name.substring(1), "渠道系统", OperateType.DELETEFAIL, s);
            } else {
                getDataList().setData(null);
                if (flag)
                    Util.showOperMessage(name.substring(1), "服务系统", OperateType.DELETESUCCESS, "");
                else
                    Util.showOperMessage(name.substring(1), "渠道系统", OperateType.DELETESUCCESS, "");
                // The container is notified only after the delete succeeded.
                ServiceSystemSvc svc = new ServiceSystemSvc();
                svc.doNotify(sysList, "delete");
            }
        } catch (Exception e) {
            logger.error("delete service system:", e);
            if (flag)
                Util.showOperMessage(name.substring(1), "服务系统", OperateType.DELETEFAIL, e.getMessage());
            else
                Util.showOperMessage(name.substring(1), "渠道系统", OperateType.DELETEFAIL, e.getMessage());
        }
    }

    /**
     * Reads systems of the kind set by isChannel from the data adapter on every call, with no
     * caching.
     */
    public List getAll() {
        return Util.getCommonDataAdpt().getServiceSystemList(isChannel);
    }

    /**
     * Resets condition_sys each time the list table is read.
     */
    public DataTable getDataList() {
        condition_sys = "";
        if (dataList == null) {
            // Loads its data on the first getData call and keeps it until setData(null).
            dataList = new DataTable() {
                public List getData() {
                    if (this.data == null)
                        this.data = ServiceSysMngBean.this.getAll();
                    return this.data;
                }
            };
        }
        return dataList;
    }

    /**
     * Asks ServiceSystemSvc for the services available to curObject, passing whether it is new and
     * its name, so curObject must already be set.
     */
    public List<Service> getUnsysnList() {
        if (unsysnList == null) {
            ServiceSystemSvc tmpObj = new ServiceSystemSvc();
            unsysnList = tmpObj.getUnsysnList(isChannel, true, curObject.isNewguy(), curObject.getName());
        }
        return unsysnList;
    }

    /**
     * Moves checked services from the available list to curObject's services and unchecks them; a
     * checked service that is already there stays in place. After each removal i is stepped back,
     * because the next element shifts into the current slot.
     */
    public void addSvc(ActionEvent e) {
        List srcList = getUnsysnList();
        ServiceSys curObject2 = curObject;
        List destList = curObject2.getServices();
        for (int i = 0; i < srcList.size(); i++) {
            Service s = (Service) srcList.get(i);
            if (s.isCheck()) {
                if (destList.contains(s))
                    continue;
                destList.add(s);
                srcList.remove(s);
                s.setCheck(false);
                i--;
                curObject2.setServicesChanged(true);
            }
        }
    }

    /**
     * Keeps systems whose names start with the query name, ignoring case; query "ab" keeps "ABC"
     * and drops "XAB". An empty query shows the whole list, and an empty source list leaves the
     * table unchanged.
     */
    public void query(ActionEvent e) {
        List list = getAll();
        String nm = getQueryObj().getName();

        if (list == null || list.size() == 0) {
            return;
        }

        if (Util.isNull(nm)) {
            getDataList().setData(list);
            return;
        }

        List r = new ArrayList();
        for (Object object : list) {
            DataObject o = (DataObject) object;
            if (!o.getName().toLowerCase().startsWith(nm.toLowerCase())) {
                continue;
            }
            r.add(o);
        }

        getDataList().setData(r);

    }

    /**
     * Works like addSvc in reverse: checked services go back to the available list, unchecked,
     * with the same index step-back after each removal.
     */
    public void removeSvc(ActionEvent e) {
        ServiceSys curObject2 = curObject;
        List destList = curObject2.getServices();
        List srcList = getUnsysnList();
        for (int i = 0; i < destList.size(); i++) {
            Service s = (Service) destList.get(i);
            if (s.isCheck()) {
                srcList.add(s);
                destList.remove(i);
                s.setCheck(false);
                i--;
                curObject2.setServicesChanged(true);
            }
        }
    }

    /**
     * Appends an empty parameter row marked as required.
     */
    public void addParam(ActionEvent e) {
        ServiceSys curObject2 = curObject;
        ServiceSysParam param = new ServiceSysParam();
        param.setRequiredParam(true);
        curObject2.addServSysParams(param);
    }

    /**
     * Removes checked rows directly from curObject's parameter list and steps the index back after
     * each removal.
     */
    public void deleteParam(ActionEvent e) {
        ServiceSys curObject2 = curObject;
        List<ServiceSysParam> servSysParams = curObject2.getServSysParams();
        String msg = "";
        for (int i = 0; i < servSysParams.size(); i++) {
            ServiceSysParam p = servSysParams.get(i);
            if (p.isCheck()) {
                servSysParams.remove(i);
                i--;
            }
        }
        if (msg.length() != 0)
            Util.showUiMsg(msg, e);
    }

    /**
     * Delegates to curObject.validate; a non-null message is shown and returned, and save then
     * stays on the page.
     */
    public String validate() {
        String s = curObject.validate();
        if (s != null) {
            Util.showMsg(s);
        }
        return s;
    }

    /**
     * Rebuilt from the list table on every getSvcsyssi call; the SVCSYS_CHANGE listener also
     * clears it.
     */
    private List<SelectItem> svcsyssi;

    /**
     * With no objectId parameter, starts a new system of the bean's kind; otherwise it edits the
     * row with that name from dataList, which the list page must already have built. Clearing
     * unsysnList makes it load again for the chosen object.
     */
    public String toAddPage() {
        String objId = FacesUtils.getRequestParameter("objectId");
        if (Util.isNull(objId)) {
            curObject = new ServiceSys();
            curObject.setNewguy(true);
            curObject.setRealChannel(isChannel);
        } else {
            curObject = (ServiceSys) dataList.getObjectByName(objId);
        }

        unsysnList = null;
        return INFO_PAGE;
    }

    public List<SelectItem> getSvcsyssi() {
        svcsyssi = Util.buildSelectItems(getDataList().getData(), true);
        return svcsyssi;
    }

    /**
     * Runs on SVCSYS_CHANGE and drops the cached available services and select items so the next
     * read rebuilds them.
     */
    private PropertyChangeListener SvcsysChangeListenter = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            unsysnList = null;
            svcsyssi = null;
        }
    };

    /**
     * Runs on SVC_BUSS_CHANGE and drops only the cached available services.
     */
    private PropertyChangeListener bussSvcChangeListenter = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            unsysnList = null;
        }
    };

    public DataTable getServiceDataTable() {
        if (serviceDataTable == null) {
            this.serviceDataTable = new DataTable() {
                public List getData() {
                    if (this.data == null) {
                        this.data = Util.getCommonDataAdpt().getUngroupedSvcs();
                    }
                    return this.data;
                }

            };
        }
        return serviceDataTable;
    }

    public void setServiceDataTable(DataTable serviceDataTable) {
        this.serviceDataTable = serviceDataTable;
    }

    /**
     * Registers both listeners after construction; removeListeners undoes this, and finalize calls
     * it.
     */
    @PostConstruct
    public void initialize() {
        DataChangeManager.addPropertyChangeListener("SVCSYS_CHANGE", SvcsysChangeListenter);
        DataChangeManager.addPropertyChangeListener("SVC_BUSS_CHANGE", bussSvcChangeListenter);
        if (logger.isDebugEnabled()) {
            logger.debug(this + " initialize");
        }
    }

    public void removeListeners() {
        DataChangeManager.removePropertyChangeListener("SVCSYS_CHANGE", SvcsysChangeListenter);
        DataChangeManager.removePropertyChangeListener("SVC_BUSS_CHANGE", bussSvcChangeListenter);
    }

    protected void finalize() throws Throwable {
        super.finalize();
        removeListeners();
    }

    /**
     * Query holder of the bean's kind, marked as not new.
     */
    public DataObject getQueryObj() {
        if (queryObj == null) {
            queryObj = new ServiceSys();
            queryObj.setNewguy(false);
            queryObj.setRealChannel(isChannel);
        }
        return queryObj;
    }

    public void setQueryObj(ServiceSys queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * Drops the edited object and the cached adaptor so the next visit starts fresh.
     */
    public String back() {
        curObject = null;
        setProtocolAdaptor(null);
        return LIST_PAGE;
    }

    /**
     * Passes this bean to ConfirmBean only when rows are selected; otherwise it shows a message
     * asking the user to select rows.
     */
    public void confirmDelete(ActionEvent ev) {
        if (dataList.getSelectedItem().size() > 0) {
            ConfirmBean.setExecutor(this);
        } else {
            Util.showMsg("请选中要删除的记录");
        }
    }

    boolean isChannel() {
        return isChannel;
    }

    void setChannel(boolean isChannel) {
        this.isChannel = isChannel;
    }

    public String getCondition_sys() {
        return condition_sys;
    }

    public void setCondition_sys(String conditionSys) {
        condition_sys = conditionSys;
    }

    /**
     * Moves services whose names contain condition_sys, ignoring case, to the front of unsysnList
     * in their original order and keeps all the others. Filter "b" on [a, b1, c, b2] gives [b1,
     * b2, a, c]. Does nothing for an empty condition and needs unsysnList already loaded.
     */
    public void filter_sys(ActionEvent ev) {
        if (condition_sys == null || "".equals(condition_sys))
            return;
        int cursor = 0;
        for (int i = 0; i < unsysnList.size(); i++) {
            DataObject svc = unsysnList.get(i);
            if (svc.getName().toLowerCase().indexOf(condition_sys.toLowerCase()) != -1) {
                unsysnList.add(cursor, unsysnList.remove(i));
                cursor++;
            }
        }
    }
}
