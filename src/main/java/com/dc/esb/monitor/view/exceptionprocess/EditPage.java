/*
 * Backs the edit form for one exception-handling configuration owned by an ExceptionManagerBean.
 * setCurObject takes a field-by-field copy of the chosen bean, so form edits touch only the copy
 * until save sends it through ExceptionMaintainSvc. save accepts only beans whose location is the
 * current in or out location. On success it marks the parent dirty, reloads the parent's list and
 * returns the listPage outcome. The getters for channels, services, error services and error codes
 * each build a SimpleDataSelect on first use and cache it on this page.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.exceptionprocess.comps.SimpleDataSelect;

import java.util.ArrayList;
import java.util.List;

public class EditPage extends Page {

    private static final MyLog log = MyLogHelper.getFactory().getLog(
            EditPage.class);
    public static final String LIST_PAGE = "listPage";

    private ExceptionManagerBean parent;
    private ExceptionBean curObject;
    private SimpleDataSelect errSvcList;
    private SimpleDataSelect chList;
    private SimpleDataSelect svcList;
    private SimpleDataSelect errorCodeList;

    public EditPage(String pagePath) {
        super(pagePath);
    }

    /**
     * Only these six fields carry over to the copy. errSvcList is cleared because its contents
     * depend on the copied location.
     */
    public void setCurObject(ExceptionBean curObjet) {
        ExceptionBean bean = new ExceptionBean();
        bean.setChannelid(curObjet.getChannelid());
        bean.setServiceid(curObjet.getServiceid());
        bean.setType(curObjet.getType());
        bean.setLocation(curObjet.getLocation());
        bean.setErrorcode(curObjet.getErrorcode());
        bean.setExtendContents(curObjet.getExtendContents());
        this.curObject = bean;
        this.errSvcList = null;
    }

    public ExceptionBean getCurObject() {
        return this.curObject;
    }

    public void setParent(ExceptionManagerBean parent) {
        this.parent = parent;
    }

    /**
     * Returns an empty outcome on every failure path and listPage only after a successful update.
     */
    public String save() {
        
        if(getCurObject() != null ){
            ExceptionBean bean = getCurObject();
            // The location is compared case-insensitively against both current nodes. For example,
            // a bean stored at a third node gets the info message naming its location instead of
            // being updated.
            if(bean.getLocation().equalsIgnoreCase(GlobalParam.getInstance().getCurInLoc()) 
                    || bean.getLocation().equalsIgnoreCase(GlobalParam.getInstance().getCurOutLoc())){
                boolean flag = ExceptionMaintainSvc.getInstance().update(bean);
                if(flag == false){
                    Util.showOperMessage("渠道："+bean.getChannelid()+",服务："+bean.getServiceid()
                        , "异常处理维护", OperateType.UPDATEFAIL, ExceptionMaintainSvc.getInstance().getMessage());
                    return "";
                }
                Util.showOperMessage("渠道："+bean.getChannelid()+",服务："+bean.getServiceid()
                        , "异常处理维护", OperateType.UPDATESUCCESS, "");
                // After a successful update the parent re-reads the configurations from the
                // maintenance service, so the list page is rebuilt from the stored state.
                parent.setDirty(true);
                parent.reloadConfigurations();
                return "listPage";
            }else{
                Util.showInfoMsg("异常处理配置不是当前默认节点的,无法更新.所属节点:"+bean.getLocation());
                return "";
            }
        }
        Util.showMsg("无效的异常处理配配置");
        return "";
    }
    
    /**
     * Built once per edited object and cached. For a non-public location it adds that location's
     * external services to the inner base list. Otherwise it merges the external services of the in
     * node, the out node and the public pool, skipping duplicates.
     */
    public SimpleDataSelect getErrSvcList(){
        if(this.errSvcList == null){
            List<String> innerBase = ServiceUtil.getInnerBaseServices();
            // A null curObject also falls to the else branch.
            if(curObject!= null && !curObject.getLocation().equalsIgnoreCase("ESB_PUBLIC_SVC")){
                List<String> extBase = ServiceUtil.getExtServices(curObject.getLocation());
                // Here the location's services are appended without the contains check used in the
                // merge branch.
                for(String map:extBase){
                    innerBase.add(map);
                }
            }else{
                String[] locations = {
                        GlobalParam.getInstance().getCurInLoc(),
                        GlobalParam.getInstance().getCurOutLoc(),
                        "ESB_PUBLIC_SVC"
                };
                int size = locations.length;
                for(int i=0;i<size;i++){
                    List<String> extBase = ServiceUtil.getExtServices(locations[i]);
                    for(String map:extBase){
                        // contains scans the growing list. A service listed by two sources, for
                        // example the in node and the public pool, ends up as one entry.
                        if(innerBase.contains(map)){
                            continue;
                        }
                        innerBase.add(map);
                    }
                }
            }
            // Each service name is used as both the key and the label of its entry.
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc:innerBase){
                list.add(new KeyValuePare(svc, svc));
            }
            this.errSvcList = new SimpleDataSelect(list);
        }
        return this.errSvcList;
    }
    
    public SimpleDataSelect getSvcList(){
        if(this.svcList == null){
            List<String> bsSvcs = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance()
                    .getCurOutLoc());
            // DEFAULT is appended after the out node's services and before its proxy services, so
            // it sits between the two groups in the select.
            bsSvcs.add("DEFAULT");
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc:bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            List<String> svcs2 = ServiceUtil.getProxyServices(GlobalParam.getInstance().getCurOutLoc());
            if(svcs2 != null&&svcs2.size()>0){
                for(String svc:svcs2){
                    list.add(new KeyValuePare(svc, svc));
                }
            }
            this.svcList = new SimpleDataSelect(list);
        }
        return this.svcList;
    }
    
    public SimpleDataSelect getChList(){
        if(this.chList == null){
            List<String> bsSvcs = ServiceUtil.getChannelList(GlobalParam.getInstance()
                    .getCurInLoc());
            // Channels come from the current in node, with DEFAULT appended as the last entry.
            bsSvcs.add("DEFAULT");
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc:bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            this.chList = new SimpleDataSelect(list);
        }
        return this.chList;
    }
    
    public SimpleDataSelect getErrorCodeList(){
        // An empty dictionary counts as not loaded, so a load that found no system codes is
        // retried on the next call.
        if(this.errorCodeList == null
                || this.errorCodeList.getDictionary().size()<1){
            this.errorCodeList = ExceptionManagerBean._loadErrorCodeList();
        }
        return this.errorCodeList;
    }
    

}
