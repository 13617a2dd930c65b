/*
 * Backs the exception-handling configuration screens. It holds the list table, the add, edit and
 * query pages, and the select lists their forms use. reloadConfigurations reads every
 * configuration from ExceptionMaintainSvc, keeps those at the current in or out location, and
 * installs them in an EPDataTable with an EPDataService over the same list. confirmDelete
 * registers this bean with ConfirmBean, and delete removes the checked rows through the service
 * and then reloads. The pages call back into this bean to mark it dirty and reload after saving.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.exception.CodeDesc;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ErrorCode;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.errorcode.ErrorCodeFactory;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataService;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.exceptionprocess.comps.SimpleDataSelect;
import com.dc.esb.monitor.view.util.FacesUtils;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

public class ExceptionManagerBean implements ICommonAction {
    private static final MyLog log = MyLogHelper.getFactory().getLog(
            ExceptionManagerBean.class);

    public static final String LIST_PAGE = "listPage";

    public static final String INFO_PAGE = "infoPage";

    public static final String ADD_PAGE = "addPage";

    /**
     * Set true by toEditPage, delete and EditPage.save, and cleared by every setData call. delete
     * and EditPage.save reload right after setting it, which clears it again.
     */
    private boolean isDirty;

    protected EPDataTable dataList;

    private EditPage editPage;

    private NewPage addPage;

    private QueryPage queryPage;

    protected DataObject curObject;

    private List<SelectItem> typeList;

    private SimpleDataSelect errSvcList;

    private SimpleDataSelect chList;

    private SimpleDataSelect svcList;

    private SimpleDataSelect errorCodeList;

    public static final String BEANID = "exceptionManagerBean";

    public static final String NODEID = "epCfgNode";

    /**
     * Registers the node-to-bean mapping in Util.map_node_bean and creates the three sub-pages
     * with empty paths, linking each back to this bean. It then loads the table, so dataList
     * exists before any getter runs.
     */
    public ExceptionManagerBean() {
        Util.map_node_bean.put(NODEID, BEANID);
        this.addPage = new NewPage("");
        this.editPage = new EditPage("");
        this.queryPage = new QueryPage("");
        this.addPage.setParent(this);
        this.editPage.setParent(this);
        this.queryPage.setParent(this);
        reloadConfigurations();
    }

    /**
     * Creates a blank new configuration on first access, so this getter never returns null.
     */
    public DataObject getCurObject() {
        if (this.curObject == null) {
            this.curObject = newObject();
        }
        return this.curObject;
    }

    public void setCurObject(DataObject curObject) {
        this.curObject = curObject;
    }

    /**
     * New entries default to type service at the current in location and carry the newguy flag.
     */
    public DataObject newObject() {
        ExceptionBean shell = new ExceptionBean();
        shell.setType("service");
        shell.setLocation(GlobalParam.getInstance().getCurInLoc());
        shell.setNewguy(true);
        return shell;
    }

    public String toAddPage() {
        this.curObject = newObject();
        return ADD_PAGE;
    }

    public String back() {
        return LIST_PAGE;
    }

    public boolean isDirty() {
        return this.isDirty;
    }

    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }

    /**
     * Every call re-reads the configurations before returning the freshly built service.
     */
    public DataService getDataService() {
        reloadConfigurations();
        return dataList.getDataService();
    }

    DataService reloadConfigurations() {
        ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
        svc.setDirty(true);
        List<ExceptionBean> temp = svc.getExceptionConfigs();
        List<ExceptionBean> dataService = new ArrayList<ExceptionBean>();
        //只显示当前默认节点的异常
        for(ExceptionBean bean:temp){
            // The match here is case-sensitive. The continue keeps a bean from being added twice
            // when the in and out locations have the same name.
            if(bean.getLocation().equals(GlobalParam.getInstance().getCurOutLoc())){
                dataService.add(bean);
                continue;
            }
            if(bean.getLocation().equals(GlobalParam.getInstance().getCurInLoc())){
                dataService.add(bean);
            }
        }
        setData(dataService);
        return dataList.getDataService();
    }

    /**
     * The same list object goes to the table as raw data and into a new EPDataService, which
     * replaces the previous service on each call.
     */
    DataService setData(List<ExceptionBean> dataService) {
        if(this.dataList == null){
            this.dataList = new EPDataTable();
        }
        this.dataList.setData(dataService);
        this.dataList.setDataService(new EPDataService(dataService));
        setDirty(false);
        return this.dataList.getDataService();
    }

    public DataTable getDataList() {
        // Installs an empty list on first access, so the table and its service exist even before
        // any load.
        if (this.dataList == null) {
            setData(new ArrayList<ExceptionBean>());
        }
        return this.dataList;
    }

    public NewPage getAddPage() {
        return this.addPage;
    }

    public void setAddPage(NewPage addPage) {
        this.addPage = addPage;
    }

    public EditPage getEditPage() {
        return this.editPage;
    }

    public SimpleDataSelect getErrorCodeList() {
        if (this.errorCodeList == null
                || this.errorCodeList.getDictionary().size() < 1) {
            this.errorCodeList = _loadErrorCodeList();
        }
        return this.errorCodeList;
    }

    public List<SelectItem> getTypeList() {
        if (typeList == null || typeList.size() < 1) {
            typeList = _loadTypeCodeList();
        }
        return typeList;
    }

    private List<SelectItem> _loadTypeCodeList() {
        List<SelectItem> retlist = new ArrayList<SelectItem>();
        // An empty value and label come first, ahead of the three type entries.
        retlist.add(new SelectItem("", ""));
        retlist.add(new SelectItem("service", "service"));
        retlist.add(new SelectItem("xml", "xml"));
        retlist.add(new SelectItem("sdo", "sdo"));
        return retlist;
    }

    /**
     * Package-visible and static so that EditPage shares it. System error codes come first, then
     * the codes from ErrorCodeFactory, each keyed by code and labelled with its description. If
     * the service returns no system codes, the result is an empty SimpleDataSelect and the factory
     * codes are not read.
     */
    static SimpleDataSelect _loadErrorCodeList() {
        ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
        List<CodeDesc> list = svc.getSystemEcode();
        if (list != null && list.size() >= 1) {
            List<KeyValuePare> retlist = new ArrayList<KeyValuePare>();
            for (CodeDesc desc : list) {
                retlist
                        .add(new KeyValuePare(desc.code(), desc.description()));
            }
            List<ErrorCode> extlist = ErrorCodeFactory.getInstance().getErrorCodes();
            for(ErrorCode ec:extlist){
                retlist
                        .add(new KeyValuePare(ec.getErrorCode(), ec.getDescription()));
            }
            SimpleDataSelect errorCodeList = new SimpleDataSelect(retlist);
            return errorCodeList;
        }
        return new SimpleDataSelect();
    }

    /**
     * Unlike the EditPage version, this builds a new list on every call and compares
     * ESB_PUBLIC_SVC case-sensitively. It also never merges in the public pool. For any other
     * location, that location's external services follow the inner base services.
     */
    public SimpleDataSelect getErrSvcList() {
        List<String> innerBase = ServiceUtil.getInnerBaseServices();
        if(!"ESB_PUBLIC_SVC".equals(this.getCurObject().getLocation())){
            List<String> extBase = ServiceUtil.getExtServices(this.getCurObject().getLocation());
            for(String map:extBase){
                innerBase.add(map);
            }
        }
        List<KeyValuePare> list = new ArrayList<KeyValuePare>();
        for(String svc:innerBase){
            list.add(new KeyValuePare(svc, svc));
        }
        this.errSvcList = new SimpleDataSelect(list);
        return this.errSvcList;
    }
    
    /**
     * Rebuilt on each call from the out node's services, then DEFAULT, then any proxy services of
     * the out node.
     */
    public SimpleDataSelect getSvcList(){
            List<String> bsSvcs = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance()
                    .getCurOutLoc());
            bsSvcs.add("DEFAULT");
            List<String> svcs2 = ServiceUtil.getProxyServices(GlobalParam.getInstance().getCurOutLoc());
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc:bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            if(svcs2 != null&&svcs2.size()>0){
                for(String svc:svcs2){
                    list.add(new KeyValuePare(svc, svc));
                }
            }
            this.svcList = new SimpleDataSelect(list);
        return this.svcList;
    }
    
    /**
     * Rebuilt on each call from the in node's channel list, with DEFAULT appended last.
     */
    public SimpleDataSelect getChList(){
        List<String> bsSvcs = ServiceUtil.getChannelList(GlobalParam.getInstance()
                .getCurInLoc());
        bsSvcs.add("DEFAULT");
        List<KeyValuePare> list = new ArrayList<KeyValuePare>();
        for(String svc:bsSvcs){
            list.add(new KeyValuePare(svc, svc));
        }
        this.chList = new SimpleDataSelect(list);
        return this.chList;
    }

    /**
     * The objectId request parameter is passed as-is to getExceptionConfigByIndex. The edit page
     * receives a copy of the result before infoPage is returned.
     */
    public String toEditPage() {
        String id = FacesUtils.getRequestParameter("objectId");
        ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
        this.editPage.setCurObject(svc.getExceptionConfigByIndex(id));
        setDirty(true);
        return INFO_PAGE;
    }

    public void confirmDelete(ActionEvent event) {
        if (log.isDebugEnabled())
            log.debug("Remove an ExceptionProcess Configuration");
        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        // getData reads through the table's data service, that is, the filtered list from the last
        // reload.
        List<ExceptionBean> allList = getDataList().getData();
        for(ExceptionBean bean:allList){
            if (bean instanceof ExceptionBean && bean.isCheck()) {
                list.add(bean);
            }
        }
        // When nothing is checked, the user sees a message and no confirmation is registered.
        if (list == null || list.size() < 1) {
            Util.showMsg("未选中任何配置");
            return;
        }
        // Hands this bean to ConfirmBean as executor with a prompt carrying the count, so three
        // checked rows give [3]. The boolean result is not acted on.
        if(ConfirmBean.setExecutor(this, "确认删除选中的["+list.size()+"]条配置")){}
        
    }

    @Override
    public void delete(ActionEvent ev) {
        List<ExceptionBean> list = new ArrayList<ExceptionBean>();
        List<ExceptionBean> allList = getDataList().getData();
        // Each selected row adds a part that starts with a semicolon, so substring(1) below drops
        // only the leading one. For example, two rows give ";渠道：A,服务：B;渠道：C,服务：D", and the message
        // starts at 渠道.
        String name = "";
        for(ExceptionBean bean:allList){
            if (bean instanceof ExceptionBean && bean.isCheck()) {
                list.add(bean);
                name += ";渠道："+bean.getChannelid()+",服务："+bean.getServiceid();
            }
        }
        if (list == null || list.size() < 1) {
            Util.showMsg("未选中任何配置");
            return;
        }
        ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
        // The result only chooses between the success and failure messages. The service's message
        // is shown with a failure.
        boolean flag = svc.delete(list);
        if (log.isDebugEnabled())
            log.debug("Remove success");
        if(flag){
            Util.showOperMessage(name.substring(1), 
                    "异常处理维护", OperateType.DELETESUCCESS, "");
        }else{
            Util.showOperMessage(name.substring(1), 
                    "异常处理维护", OperateType.DELETEFAIL, svc.getMessage());
        }
        
        // The table is re-read from the service whether or not the delete succeeded.
        setDirty(true);
        reloadConfigurations();
    }

    public QueryPage getQueryPage() {
        return this.queryPage;
    }
    
    public void setEditPage(EditPage editPage) {
        this.editPage = editPage;
    }
    
    /**
     * Offers only the current in and out locations, labelled as the default inbound and outbound
     * containers.
     */
    public List<SelectItem> getCurentLocations(){
        List<SelectItem> list = new ArrayList<SelectItem>();
        list.add(new SelectItem(GlobalParam.getInstance().getCurInLoc(), "默认接入容器"));
        list.add(new SelectItem(GlobalParam.getInstance().getCurOutLoc(), "默认接出容器"));
        return list;
    }
}
