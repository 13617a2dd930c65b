/*
 * Backs the service-group management screens: a list view that queries, starts, stops and deletes
 * groups, and an edit view that builds one group with its member services, adapter parameters and
 * outbound adapter configuration before saving it. The outer bean holds the shared state:
 * curObject is the group being edited, dataList shows the session group list, and serviceDataTable
 * holds services not yet in any group. The inner AddPage binds the edit view to that same
 * curObject. toAddPage has to run before the edit view so that curObject and a fresh AddPage
 * exist. save runs validate, then addNew or update. After a successful change, a table's data is
 * set to null so that its getData reloads it on the next access.
 */
package com.dc.esb.monitor.view.groupMng;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.AdapterTemplate;
import com.dc.esb.monitor.impls.beans.DataAdapterBean;
import com.dc.esb.monitor.impls.pm.ProtocolManager;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.GroupSvc;
import com.dc.esb.monitor.impls.service.PTServiceSvc;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Rerender;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.adapterTmpMng.AdapterTemplateManager;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.beans.SessionDataBean;
import com.dc.esb.monitor.view.configMng.nodeMng.Param;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfig;
import com.dc.esb.monitor.view.serviceMng.AdaptorConfigInterceptor;
import com.dc.esb.monitor.view.serviceMng.MyPAddress;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.interfaces.esb.AdminServiceException;
import com.icesoft.faces.component.ext.RowSelectorEvent;
import com.icesoft.faces.component.paneltabset.TabChangeEvent;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

/**
 * confirmDelete hands this bean to ConfirmBean.setExecutor, so the bean also acts as the executor
 * for a confirmed delete.
 */
public class GroupMngBean implements ICommonAction {
    public static final MyLog logger = MyLogHelper.getFactory().getLog(
            GroupMngBean.class);

    /**
     * Holds the ungrouped services shown beside the group. addSvc and removeSvc read this field
     * directly, so getServiceDataTable must have created it before either of them runs.
     */
    private DataTable serviceDataTable;
    public static final String BEANID = "groupMngBean";

    public static final String NODEID = "serviceGroupNode";

    // Identifying constants for View
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";

    /**
     * toAddPage replaces this with a new AddPage, which drops the adaptor configs, parameter table
     * and route table cached for the previously edited group.
     */
    private Page addPage = new AddPage("");

    /**
     * start, stop, delete, confirmDelete and toAddPage read this field directly rather than
     * through getDataList, so the list view must have created it first.
     */
    private DataTable dataList;

    /**
     * The group being added or edited. AddPage, its interceptor and ProtocolAdaptorConfig all read
     * and change this one instance.
     */
    private Group curObject;

    private GroupSvc groupSvc = new GroupSvc();

    private DataObject queryObj;

    /**
     * Captured once when the bean is constructed. validate and showMsg add their error messages to
     * this instance.
     */
    private FacesContext context = FacesContext.getCurrentInstance();

    /**
     * Per-edit state for the info page. It implements Rerender so that adapterTemplateChanged can
     * queue it in the session rerender list, where render rebuilds the outbound adapter config.
     */
    public class AddPage extends Page implements Rerender {

        private String adapterName;
        protected AdaptorConfig curAdaptorConfig;
        protected AdaptorConfig inAdaptorConfig;
        protected AdaptorConfig outAdaptorConfig;
        protected AdaptorConfig protocolAdaptor;

        public AddPage(String pagePath) {
            super(pagePath);
        }

        protected int focusIndx = 2;

        protected DataTable routeTable;

        private DataTable paramList;

        /**
         * The table's init assigns the group's own adapter-parameter list as its data, a reference
         * and not a copy. Edits made by addParam, deleteParam and the interceptor therefore show
         * up in both the table and the group.
         */
        public DataTable getParamList() {
            if (paramList == null) {
                paramList = new DataTable() {
                    protected void init() {
                        super.init();
                        data = ((Group) getCurObject()).getAdapterParam();
                    }
                };
            }
            return paramList;
        }

        public void addParam(ActionEvent e) {
            Group n = (Group)getCurObject();
            int size = n.getAdapterParam().size();
            int pageSize = getParamList().getPageSize();
            // Appends when the list is shorter than a page; otherwise inserts at the last slot of
            // the first page. For example, with pageSize 10, size 4 gives index 4 and size 15
            // gives index 9.
            int addPosition = size < pageSize ? size : pageSize -1;
            n.getAdapterParam().add(addPosition, new Param());
        }

        public void deleteParam(ActionEvent e) {
            Group n = (Group) getCurObject();
            List<Param> ps = n.getAdapterParam();
            // Removes checked parameters in place. The i-- after each removal re-examines the
            // element that shifted into slot i. For [a checked, b checked, c], a is removed at 0,
            // i goes back to 0, b is removed, and c is kept.
            for (int i = 0; i < ps.size(); i++) {
                Param p = ps.get(i);
                if (p.isCheck()) {
                    ps.remove(i);
                    i--;
                }
            }
        }

        /**
         * Builds the option list with "common" first, then one entry for each distinct outbound
         * destination name. It skips the group's own name and services whose adapter type is
         * "PROTOCOL". When there is no destination list, only "common" is returned.
         */
        public List<SelectItem> getAdapters() {
            List<SelectItem> adapters = new ArrayList<SelectItem>();
            adapters.add(new SelectItem("common", "common"));

            List ada = getOutAdaptorConfig().getDestList();
            if (ada == null) {
                return adapters;
            }
            // Remembers names already added, so a service name that appears more than once gives a
            // single option.
            List<String> allAdapter = new ArrayList<String>();
            for (Object o : ada) {
                Service s = (Service)o;
                if (!s.getName().equals(getCurObject().getName()) &&
                        !"PROTOCOL".equals(s.getAdapterType()) &&
                        !allAdapter.contains(s.getName())) {
                    allAdapter.add(s.getName());
                    adapters.add(new SelectItem(s.getName(), s.getName()));
                }
            }
            return adapters;
        }

        /**
         * Attached to every outbound AdaptorConfig this page creates. When adapters are removed,
         * it deletes the parameters whose description equals a removed service's name. Additions
         * need no work.
         */
        private class AdaptorInterceptor implements AdaptorConfigInterceptor {

            public void postAddAdapter(List newAdapters) {
            }

            public void postRemoveAdapter(List delAdapters) {
                // With no parameter data there is nothing to clean up, and iterating would fail on
                // null.
                if (getParamList().getData() == null) {
                    return;
                }
                for (Object o : delAdapters) {
                    Service s = (Service)o;
                    getParamList().getData().removeAll(getDelParam(s.getName()));
                }
            }

            /**
             * Collects the matches into a separate list first, so that removeAll runs after the
             * iteration instead of changing the list while it is being iterated.
             */
            private List<Param> getDelParam(String desc) {
                List<Param> allParam = getParamList().getData();
                List<Param> delParam = new ArrayList<Param>();
                for (Param p :allParam) {
                    if (desc.equals(p.getDescription())) {
                        delParam.add(p);
                    }
                }
                return delParam;
            }
        }

        /**
         * Walks every route row and assigns each checked address to the group in turn. When
         * several rows are checked, the last one in table order wins.
         */
        public void rowSelectionListener(RowSelectorEvent event) {
            List employees = routeTable.getData();
            int max = employees.size();
            for (int i = 0; i < max; i++) {
                MyPAddress employee = (MyPAddress) employees.get(i);
                if (employee.isCheck()) {
                    curObject.setMyPAddress(employee);
                }
            }

        }

        /**
         * Creates a new template manager on each call and returns its OUT-type template options.
         */
        public List<SelectItem> getAdapterItems() {
            AdapterTemplateManager mng = new AdapterTemplateManager();
            return mng.getTemplateOptions(AdapterTemplateManager.OUT);
        }

        public String getAdapterName() {
            return adapterName;
        }

        public void setAdapterName(String adapterName) {
            this.adapterName = adapterName;
        }

        /**
         * Rebuilds the outbound config from the group's current adapter template and name, and
         * copies its destination list into the group. A new interceptor is attached because the
         * config object is new.
         */
        public void render() {
            AdapterTemplateManager mng = new AdapterTemplateManager();
            AdaptorConfig adaptorConfig = mng.getAdaptorConfig(
                    curObject.getAdapterTemplate(),
                    AdapterTemplateManager.OUT,
                    curObject.getName());
            curObject.setOutAdaptor(adaptorConfig.getDestList());
            outAdaptorConfig = adaptorConfig;
            outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
        }

        public void processTabChange(TabChangeEvent tabChangeEvent) throws AbortProcessingException {
            int newidx = tabChangeEvent.getNewTabIndex();
            // Tabs below index 2 need no work. Index 2 is the only tab handled, and indexes above
            // 2 fall through unchanged.
            if (newidx < 2) {
                return;
            }
            if (newidx == 2) {
                outAdaptorConfig = getOutAdaptorConfig();
                // For a named group, the current destination list is turned into DataAdapterBean
                // contents, wrapped in an OUT template and re-parsed. The config and the group's
                // outAdaptor are then rebuilt from that template, and a new interceptor is
                // attached.
                if (!Util.isNull(curObject.getName())){
                    AdapterTemplate temp = new AdapterTemplate();
                    temp.setName(curObject.getName());
                    temp.setType(AdapterTemplateManager.OUT);
                    DataAdapterBean bean = new DataAdapterBean(curObject.getName(),
                            outAdaptorConfig.getDestList(),
                            AdapterTemplateManager.OUT);
                    temp.setAdapters(bean.getDataAdapterContents());
                    outAdaptorConfig = new AdapterTemplateManager().
                            parseTemplate(temp, curObject.getName());
                    outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
                    curObject.setOutAdaptor(outAdaptorConfig.getDestList());
                }
            }
        }

        public AdaptorConfig getCurAdaptorConfig() {
            return curAdaptorConfig;
        }

        public AdaptorConfig getInAdaptorConfig() {
            return inAdaptorConfig;
        }

        public AdaptorConfig getProtocolAdaptor() {
            if (protocolAdaptor == null) {
                // Fetched once with argument 2 and cached until toAddPage creates a new AddPage.
                protocolAdaptor = ProtocolManager.getInstance().getProtocolAdaptor(curObject, 2);
            }
            return protocolAdaptor;
        }

        public AdaptorConfig getOutAdaptorConfig() {
            if (outAdaptorConfig == null) {
                // Lazily built from three parts: the group's outbound list as the destinations,
                // the business adapter services as the sources, and the group's required adaptors.
                outAdaptorConfig = new AdaptorConfig(
                        ((Group) getCurObject()).getOutAdaptor(),
                        Util.getSvcMngAdaptor().getBussAdaptorServices(),
                        curObject.getRequiredAdaptor());
                outAdaptorConfig.addInterceptor(new AdaptorInterceptor());
            }
            return outAdaptorConfig;
        }

        public void adapterTemplateChanged(ValueChangeEvent e) {
            // A change where both values pass Util.isNull is ignored. Any other change queues this
            // page so that render rebuilds the outbound config.
            if (Util.isNull(e.getNewValue()) && Util.isNull(e.getOldValue())) {
                return;
            }
            SessionDataBean.getSessionDataBean().getRerenderList().add(this);
        }

        public DataTable getRouteTable() {
            if (routeTable == null) {
                // init fills the data once from ServiceUtil's address list. The getData override
                // returns that field without reloading, so the routes stay fixed for the life of
                // this AddPage.
                routeTable = new DataTable() {

                    @Override
                    public List getData() {
                        return data;
                    }

                    @Override
                    protected void init() {
                        data = MyPAddress.importPAddressList(ServiceUtil.getAddressList());
                    }

                };
            }
            return routeTable;
        }

        /**
         * An AdaptorConfig that accepts exactly one protocol adapter. The requiredAdaptor argument
         * is not passed on; the superclass receives an empty list instead.
         */
        public class ProtocolAdaptorConfig extends AdaptorConfig {

            public ProtocolAdaptorConfig(List destList, List srcList,
                                         List<Service> requiredAdaptor) {
                super(destList, srcList, new ArrayList(0));
            }

            public void addAdaptor(ActionEvent e) {

                int t = 0;
                DataObject s = null;
                for (int i = 0; i < srcList.size(); i++) {
                    DataObject to = (DataObject) srcList.get(i);
                    if (to.isCheck()) {
                        t++;
                        s = to;
                    }
                }

                // The condition is true only when exactly one source row is checked. With two
                // checked rows, the error message is shown and nothing moves.
                if ((t <= 1) && (t != 0)) {
                    destList.clear();
                    destList.add(s);
                    srcList.remove(s);
                    s.setCheck(false);
                    // The single-element destination list becomes the group's protocol adaptor
                    // list.
                    Group curGroup = curObject;
                    curGroup.setProtocolAdaptor(destList);
                } else {
                    Util.showUiMessage("Error:selected size =1");
                }

            }

            public void removeAdaptor(ActionEvent e) {
                if ((destList != null) && (destList.size() > 0)) {
                    // Iterates from the end, so each remove(i) never shifts an element that has
                    // not been visited yet. Every destination entry goes back to the sources
                    // unchecked.
                    for (int i = destList.size() - 1; i > -1; i--) {
                        DataObject doD = (DataObject) destList.remove(i);
                        doD.setCheck(false);
                        srcList.add(doD);
                    }
                }
            }
        }
    }

    /**
     * Moves the checked services that are not already in the group from the ungrouped table into
     * the group's service list. Pass-through services for the current out location stay in the
     * source, and a message is shown for each one.
     */
    public void addSvc(ActionEvent e) {
        List srcList = serviceDataTable.getData();
        Group g = curObject;
        List<Service> destList = g.getSvcList();
        for (int i = 0; i < srcList.size(); i++) {
            Service s = (Service) srcList.get(i);
            if (s.isCheck() && !destList.contains(s)) {
                s.setGroup(curObject);
                if (PTServiceSvc.isPassThroughService(s.getName(), GlobalParam.getInstance().getCurOutLoc())) {
                    Util.showMsg("业务服务[" + s.getName() + "]是穿透路由类型,无法加入分组,已自动移出!");
                }else {
                    destList.add(s);
                    srcList.remove(s);
                    s.setCheck(false);
                    // The moved service was removed from srcList, so i-- revisits the element that
                    // shifted into its slot.
                    i--;
                }
            }
        }
    }
    

    /**
     * A new group needs a non-blank name; after that, the group's own validate decides. A non-null
     * result is added to the context as an error and returned. null means the group is valid.
     */
    public String validate() {
        String msg = null;

        Group g = curObject;

        if ((curObject.isNewguy())
                && ((g.getName() == null) || (g.getName().trim().equals("")))) {
            msg = "请输入名称";
        }
        if (msg == null) {
            msg = g.validate();
        }

        if (msg != null) {
            FacesMessage fm = new FacesMessage(msg);
            fm.setSeverity(FacesMessage.SEVERITY_ERROR);
            context.addMessage(null, fm);
        }

        return msg;
    }

    /**
     * Only groups that are checked and have a positive getSvc() are sent. With none selected, a
     * message is shown and GroupSvc is not called.
     */
    public void start(ActionEvent ev) {
        List svcs = dataList.getData();

        List<String> startList = new ArrayList<String>();

        for (int i = 0; i < svcs.size(); i++) {
            Group s = (Group) svcs.get(i);
            if (s.isCheck() && (s.getSvc() > 0)) {
                startList.add(s.getName());
            }
        }

        if (startList.size() <= 0) {
            Util.showMsg("没有需要启动的分组");
            return;

        }

        try {
            if (groupSvc.startGroups(startList)) {
                // After success, getRunningSvc and getStopedSvc are called on every checked group,
                // and their results are not used. A false result shows GroupSvc's message. An
                // exception is shown and logged.
                for (int i = 0; i < svcs.size(); i++) {
                    Group s = (Group) svcs.get(i);
                    if (s.isCheck()) {
                        s.getRunningSvc();
                        s.getStopedSvc();
                    }
                }
                Util.showInfoMsg("所选分组启动成功!");
            } else {
                Util.logAndshowUiErrMessage(groupSvc.getMessage());
            }
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error("start groups", e);
        }
    }

    /**
     * Mirrors start with stopGroups, including the same selection rule and the same calls on
     * checked groups after success.
     */
    public void stop(ActionEvent ev) {
        List svcs = dataList.getData();

        List<String> stopList = new ArrayList<String>();

        for (int i = 0; i < svcs.size(); i++) {
            Group s = (Group) svcs.get(i);
            if (s.isCheck() && (s.getSvc() > 0)) {
                stopList.add(s.getName());
            }
        }

        if (stopList.size() <= 0) {
            Util.showMsg("没有需要停止的分组");
            return;

        }

        try {
            if (groupSvc.stopGroups(stopList)) {
                for (int i = 0; i < svcs.size(); i++) {
                    Group s = (Group) svcs.get(i);
                    if (s.isCheck()) {
                        s.getRunningSvc();
                        s.getStopedSvc();
                    }
                }
                Util.showInfoMsg("所选分组停止成功!");
            } else {
                Util.logAndshowUiErrMessage(groupSvc.getMessage());
            }
        } catch (Exception e) {
            Util.showUiMessage(e.getMessage());
            logger.error("stop groups", e);
        }
    }

    /**
     * The reverse of addSvc: checked services leave the group's list and go back to the ungrouped
     * table, unchecked. i-- keeps the index on the element that shifted into the emptied slot.
     */
    public void removeSvc(ActionEvent e) {
        List destList = curObject.getSvcList();
        List srcList = serviceDataTable.getData();
        for (int i = 0; i < destList.size(); i++) {
            Service s = (Service) destList.get(i);
            if (s.isCheck()) {
                srcList.add(s);
                destList.remove(i);
                s.setCheck(false);
                i--;
            }

        }

    }

    /**
     * Creates a new group marked as new when none exists yet, so the page can bind before
     * toAddPage has run.
     */
    public DataObject getCurObject() {
        if (curObject == null) {
            curObject = new Group();
            curObject.setNewguy(true);
        }
        return curObject;
    }

    public String save() {
        boolean success = false;
        try {
            // Every saved group gets the "default_service" template, whatever was selected on the
            // page. This is set before validation.
            curObject.setAdapterTemplate("default_service");
            if (validate() != null) {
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
        // Navigates to the list only after a successful add or update. A validation failure or an
        // exception returns an empty outcome.
        if (success){
            return "listPage";
        }else {
            return "";
        }
    }

    private void showMsg(String s) {
        FacesMessage msg = new FacesMessage(s);
        msg.setSeverity(FacesMessage.SEVERITY_ERROR);
        context.addMessage(null, msg);
    }

    /**
     * Clears the protocol adaptor list before sending the group. A null reply from addGroup means
     * success: the list data is then reset for reload and GROUP_ADD_DEL is fired. A non-null reply
     * is shown as the failure text.
     */
    public boolean addNew() {
        try {
            curObject.setProtocolAdaptor(new ArrayList<>());
            String s = Util.getCommonDataAdpt().addGroup(curObject);
            if (s == null) {
                Util.showOperMessage(curObject.getName(), "服务分组", OperateType.ADDSUCCESS, "");
                getDataList().setData(null);
                DataChangeManager.firePropertyChange("GROUP_ADD_DEL");
                return true;
            } else {
                Util.showOperMessage(curObject.getName(), "服务分组", OperateType.ADDFAIL, s);
                return false;
            }
        } catch (AdminServiceException e) {
            logger.error("add new group error:", e);
            Util.showOperMessage(curObject.getName(), "服务分组", OperateType.ADDFAIL, e.getMessage());
            return false;
        }
    }

    /**
     * Builds a comma-prefixed name string, and substring(1) drops the leading comma. Selecting A
     * and B gives ",A,B" and shows "A,B". confirmDelete only registers this bean when the
     * selection is not empty.
     */
    public void delete(ActionEvent ev) {
        List<String> deleteList = new ArrayList<String>();
        String name = "";
        for (DataObject sys : dataList.getSelectedItem()) {
            deleteList.add(sys.getName());
            name += ("," + sys.getName());
        }
        try {
            String s = Util.getCommonDataAdpt().deleteGroups(deleteList);
            if (s != null) {
                Util.showOperMessage(name.substring(1), "服务分组", OperateType.DELETEFAIL, s);
            } else {
                // On success, both the group list and the ungrouped-service table are reset, so
                // each reloads from its source on the next access.
                getDataList().setData(null);
                getServiceDataTable().setData(null);
                DataChangeManager.firePropertyChange("GROUP_ADD_DEL");
                Util.showOperMessage(name.substring(1), "服务分组", OperateType.DELETESUCCESS, "");
            }
        } catch (AdminServiceException e) {
            logger.error("groupSvc.deleteGroups:" , e);
            Util.showOperMessage(name.substring(1), "服务分组", OperateType.DELETEFAIL, e.getMessage());
        }
    }

    /**
     * Returns the session-scoped group list. getDataList and query both read from it.
     */
    public List getAll() {
        return SessionDataBean.getSessionDataBean().getGroupList();
    }

    /**
     * Mirrors addNew, but calls updateGroup and fires GROUP_UPDATE.
     */
    public boolean update() {
        try {
            curObject.setProtocolAdaptor(new ArrayList<>());
            String s = Util.getCommonDataAdpt().updateGroup(curObject);
            if (s == null) {
                Util.showOperMessage(curObject.getName(), "服务分组", OperateType.UPDATESUCCESS, "");
                getDataList().setData(null);
                DataChangeManager.firePropertyChange("GROUP_UPDATE");
                return true;
            } else {
                Util.showOperMessage(curObject.getName(), "服务分组", OperateType.UPDATEFAIL, s);
                return false;
            }
        } catch (AdminServiceException e) {
            logger.error("add new group error:", e);
            Util.showOperMessage(curObject.getName(), "服务分组", OperateType.UPDATEFAIL, e.getMessage());
            return false;
        }
    }

    public DataTable getDataList() {
        if (dataList == null) {
            dataList = new DataTable() {
                @Override
                public List getData() {
                    // Setting the data to null elsewhere makes the next call here reload it from
                    // getAll.
                    if (data == null) {
                        data = getAll();
                    }
                    return data;
                }
            };
        }
        return dataList;
    }

    public DataTable getServiceDataTable() {
        if (serviceDataTable == null) {
            serviceDataTable = new DataTable() {
                @Override
                public List getData() {
                    // Setting the data to null elsewhere makes the next call here reload the
                    // ungrouped services.
                    if (data == null) {
                        data = Util.getCommonDataAdpt().getUngroupedSvcs();
                    }
                    return data;
                }
            };
        }
        return serviceDataTable;
    }

    public void setServiceDataTable(DataTable serviceDataTable) {
        this.serviceDataTable = serviceDataTable;
    }

    public Page getAddPage() {
        if (addPage == null) {
            addPage = new AddPage("");
        }
        return addPage;
    }

    public String back() {
        return "listPage";
    }

    public String toAddPage() {
        // With no objectId, a new group is started. Otherwise the group is looked up by name in
        // dataList, and its adapter parameters are loaded from its OUT template config when one
        // exists.
        String objId = FacesUtils.getRequestParameter("objectId");
        if (Util.isNull(objId)) {
            curObject = new Group();
            curObject.setNewguy(true);
        } else {
            curObject = (Group)dataList.getObjectByName(objId);
            AdaptorConfig config =  new AdapterTemplateManager().getAdaptorConfig(
                    curObject.getAdapterTemplate(),
                    AdapterTemplateManager.OUT,
                    curObject.getName());
            if (config != null) {
                curObject.setAdapterParam(config.getAdapterParam());
            }
        }
        // A fresh AddPage and a reset service table make sure nothing cached for the previous
        // group is carried over.
        addPage = new AddPage("");
        getServiceDataTable().setData(null);
        return "infoPage";
    }

    /**
     * A Group used only to hold the search name typed on the list page.
     */
    public DataObject getQueryObj() {
        if (this.queryObj == null) {
            queryObj = new Group();
            queryObj.setNewguy(false);
        }
        return queryObj;
    }

    /**
     * Filters the session list by case-insensitive name prefix: "Ord" matches "order_grp" and
     * "ORDERS" but not "my_order". An empty session list leaves the table unchanged, and a blank
     * name shows every group.
     */
    public void query(ActionEvent e) {
        List list = this.getAll();
        String nm = this.getQueryObj().getName();

        if (list == null || list.size() == 0) {
            return;
        }

        if (Util.isNull(nm)) {
            this.getDataList().setData(list);
            return;
        }

        List r = new ArrayList();

        for (Object object : list) {
            DataObject o = (DataObject) object;
            if (o.getName().toLowerCase().startsWith(nm.toLowerCase())) {
                r.add(o);
            }

        }
        this.getDataList().setData(r);
    }

    public void setQueryObj(DataObject queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * Registers this bean as the confirmation executor only when rows are selected; otherwise a
     * message asks for a selection.
     */
    public void confirmDelete(ActionEvent ev) {
        if (dataList.getSelectedItem().size() > 0) {
            ConfirmBean.setExecutor(this);
        } else {
            Util.showMsg("请选中要删除的记录");
        }

    }

    /**
     * Sets the route type to "N" and clears both the inbound and outbound routes of the current
     * group.
     */
    public void doReset() {
        curObject.setRouteType("N");
        curObject.setRouteIn(null);
        curObject.setRouteOut(null);
    }
}
