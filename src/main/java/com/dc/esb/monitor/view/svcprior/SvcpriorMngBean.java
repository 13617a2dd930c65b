/*
 * Backs the JSF list and edit pages for service priorities. The list is a lazily filled DataTable.
 * After each change its data is set to null, so the next getData reloads everything through the
 * common data adapter. toAddPage picks a new or an existing entry as curObject. save validates it,
 * then calls addNew or update by its newguy flag. The service selector offers cached business
 * services or groups not yet configured; it is cached and set back to null on type change, after a
 * delete or a successful add, and on the change events registered in initialize.
 */
package com.dc.esb.monitor.view.svcprior;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.cache.ConsoleCache;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.PAddressSvc;
import com.dc.esb.monitor.impls.util.DetectorTool;
import com.dc.esb.monitor.interfaces.ICommonAction;
import com.dc.esb.monitor.view.DataChangeManager;
import com.dc.esb.monitor.view.DataObject;
import com.dc.esb.monitor.view.DataTable;
import com.dc.esb.monitor.view.OperateType;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.beans.ConfirmBean;
import com.dc.esb.monitor.view.groupMng.DataSelect;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.icesoft.faces.context.effects.Highlight;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

public class SvcpriorMngBean implements ICommonAction{
    public static final MyLog logger = MyLogHelper.getFactory().getLog(SvcpriorMngBean.class);
    public static final String BEANID = "svcpriorMngBean";
    public static final String NODEID = "svcpriorNode";
    /**
     * Navigation outcomes returned by save, back and toAddPage.
     */
    public static final String LIST_PAGE = "listPage";
    public static final String INFO_PAGE = "infoPage";

    //list component
    protected DataTable dataList;
    //info component
    protected DataObject curObject;
    /**
     * Filter for query; getQueryObj creates it on first use.
     */
    private Svcprior queryObj;
    private PAddressSvc pAddressSvc = new PAddressSvc();
    private DetectorTool detectorTool = new DetectorTool();
    
    /**
     * Cached selector; null means getSvcSelector rebuilds it on the next access.
     */
    private DataSelect svcSelector;
    
    /**
     * Built once on first access from the configured entries and kept after that.
     */
    private DataSelect querySvcSelector;
    
    /**
     * Null or 0 picks business services for the selector; any other value picks service groups.
     */
    private Integer serviceType;

	public Integer getServiceType() {
		return serviceType;
	}

	public void setServiceType(Integer serviceType) {
		this.serviceType = serviceType;
	}

    /**
     * Replaces the table data with the filtered list; the next reset to null brings back the full
     * list.
     */
    public void query(ActionEvent ev){
        getDataList().setData(Util.getCommonDataAdpt().getSvcpriorList(queryObj));
    };

    /**
     * The newguy flag makes save call addNew and makes Svcprior.validate split namelocation.
     */
    public DataObject newObject(){
        Svcprior g =  new Svcprior();
        g.setNewguy(true);
        return g;
    }

    /**
     * Builds names as ",a,b" and strips the leading comma for the message, giving "a,b". A
     * non-null adapter result is an error text. The selector is cleared whatever the outcome, so
     * deleted services can be offered again.
     */
    public void delete(ActionEvent ev){
        List deleteList = dataList.getSelectedItem();
        String name = "";
        for(Object o : deleteList){
        	Svcprior g = (Svcprior)o;
        	name += "," + g.getName();
        }
        try{
            String s = Util.getCommonDataAdpt().deleteSvcpriorList(deleteList);
            dataList.setData(null);//reset datalist
            if(s != null){
                Util.showOperMessage(name.substring(1), "服务优先级", OperateType.DELETEFAIL, s);
            }else{
                Util.showOperMessage(name.length() > 0 ? name.substring(1) : name, "服务优先级", OperateType.DELETESUCCESS, "");
            }
        }catch (Exception e) {
            Util.showOperMessage(name.substring(1), "服务优先级", OperateType.DELETEFAIL, e.getMessage());
            logger.error("removeIPAddress:", e);
        } finally {
        	svcSelector = null;
        }
    }
    
    /**
     * Duplicates are found by name alone, against the full stored list rather than the filtered
     * table, so the same name at another location is still rejected. The adapter returns null on
     * success, and only then is the selector cleared.
     */
    public boolean addNew() {

        //is exist
        try {
            Svcprior g = (Svcprior)curObject;
            List<Svcprior> list = getAll();
            for (Svcprior sp : list) {
                if (sp.getName().equals(curObject.getName())) {
                    Util.showUiMessage("服务或服务分组已存在!",FacesMessage.SEVERITY_INFO, null);
                    return false;
                }
            }
            String s = Util.getCommonDataAdpt().addSvcprior(g);

            if (s == null){
                Util.showOperMessage(curObject.getName(), "服务优先级", OperateType.ADDSUCCESS, "");
                dataList.setData(null);//reset datalist
                svcSelector = null;
                return true;
            }else{
            	dataList.setData(null);//reset datalist
                Util.showOperMessage(curObject.getName(), "服务优先级", OperateType.ADDFAIL, s); 
                return false;
            }
        } catch (Exception e) {
            Util.showOperMessage(curObject.getName(), "服务优先级", OperateType.ADDFAIL, e.getMessage());
            logger.error("removeIPAddress:", e);
        }
        return false;
    }

    /**
     * Same null-means-success contract as addNew, without the duplicate check.
     */
    public boolean update() {
        try {
            Svcprior g = (Svcprior)curObject;
            String s = Util.getCommonDataAdpt().updateSvcprior(g);
            if (s == null){
                Util.showOperMessage(curObject.getName(), "服务优先级", OperateType.UPDATESUCCESS, "");
                dataList.setData(null);//reset datalist
                return true;
            }else{
            	dataList.setData(null);//reset datalist
                Util.showOperMessage(curObject.getName(), "服务优先级", OperateType.UPDATEFAIL, s); 
            }
        } catch (Exception e) {
            Util.showOperMessage(curObject.getName(), "服务优先级", OperateType.UPDATEFAIL, e.getMessage());
            logger.error("removeIPAddress:", e);
        }
        return false;
    }
    
    public List getAll(){
        return Util.getCommonDataAdpt().getSvcpriorList();                  
    }

    public DataTable getDataList() {
        if(dataList == null){
            // Reloads through getAll whenever data has been reset to null.
            dataList = new DataTable(){
                public List getData() {
                    if(data == null){
                        data = getAll();
                    }
                    return data;
                }
            };
        }
        return dataList;
    }

    public Svcprior getQueryObj() {
        if(queryObj == null){
            queryObj = new Svcprior();
        }
        return queryObj;
    }

    public void setQueryObj(Svcprior queryObj) {
        this.queryObj = queryObj;
    }
    
    /**
     * Reads a list of names from ConsoleCache under "nodeid#service.buss" for type 0, or
     * "nodeid#GROUP" otherwise. Each name becomes a Service at the current out location. A
     * candidate is dropped when it equals a Service built from a configured entry's name and
     * location with type BUSS. For example, cached [a, b] with a already configured gives a
     * selector with only b. A missing or empty cache entry gives an empty selector.
     */
    public DataSelect getSvcSelector() {
    	String nodeid = FacesUtils.getCurrentNode();
        if(svcSelector == null){
            Svcprior g = (Svcprior)curObject;
        	int type = getServiceType() == null ? 0 : getServiceType().intValue();
        	if (type == 0) {
        		String key = nodeid + "#" + "service.buss";
	            List<?> preGroupList = (List) ConsoleCache.getInstance().getData(key);
	            List<Service> busi = new ArrayList<Service>();
	            if (preGroupList != null) {
	                if (preGroupList != null && preGroupList.size() > 0) {
	                    for (Object svcName : preGroupList) {
	                    	Service svc = new Service(String.valueOf(svcName));
	            			svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
	                    	busi.add(svc);
	                    }
	                    List cfged = this.getDataList().getData();
	                    for (Object object : cfged) {
	                    	Svcprior sp = (Svcprior) object;
	                    	Service s = new Service(sp.getName(), "BUSS", sp.getLocation());
	                    	if (busi.contains(s)) busi.remove(s);
	                    }
	                }
	            }
	            svcSelector = new MyDataSelect(busi);
        	} else {
        		// The group branch builds its candidates and drops configured ones exactly as the
        		// business branch does.
        		String key = nodeid + "#" + "GROUP";
        		List<?> preGroupList = (List) ConsoleCache.getInstance().getData(key);
	            List<Service> busi = new ArrayList<Service>();
	            if (preGroupList != null) {
	                if (preGroupList != null && preGroupList.size() > 0) {
	                    for (Object svcName : preGroupList) {
	                    	Service svc = new Service(String.valueOf(svcName));
	            			svc.setLocation(GlobalParam.getInstance().getCurOutLoc());
	                    	busi.add(svc);
	                    }
	                    List cfged = this.getDataList().getData();
	                    for (Object object : cfged) {
	                    	Svcprior sp = (Svcprior) object;
	                    	Service s = new Service(sp.getName(), "BUSS", sp.getLocation());
	                    	if (busi.contains(s)) busi.remove(s);
	                    }
	                }
	            }
	            svcSelector = new MyDataSelect(busi);
        	}
        }
        return svcSelector;
    }
    
    /**
     * Offers the configured entries themselves, for filtering the list.
     */
    public DataSelect getQuerySvcSelector() {
        if(querySvcSelector == null){
        	querySvcSelector = new MyDataSelect(this.getDataList().getData());
        }
        return querySvcSelector;
    }
    
    /**
     * Wraps each object as a SelectItem whose value is the object and whose label is its name,
     * sorted by label with LABEL_COMPARATOR.
     */
    public class MyDataSelect extends DataSelect {
    	public MyDataSelect(List<Service> dataList) {
    		valueChangeEffect = new Highlight("#fda505");
    		valueChangeEffect.setFired(true);
    		dictionary = new ArrayList<SelectItem>(dataList.size());
    		if (dataList != null && dataList.size() > 0) {
    			for(int i=0; i<dataList.size(); i++) {
    				DataObject d = (DataObject) dataList.get(i);
    				dictionary.add(new SelectItem(d, d.getName()));
    			}
    			Collections.sort(dictionary, LABEL_COMPARATOR);
    		}
    	}
    }

    /**
     * Clearing the cache is enough: the next getSvcSelector rebuilds it from the current cache and
     * table.
     */
    private PropertyChangeListener selectorChangeListenter = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent evt) {
            svcSelector = null;
        }
    };
    public void setCurObject(DataObject curObject) {
        this.curObject = curObject;
    }
    /**
     * Runs after construction, so the listener is registered once per bean instance for all three
     * change events.
     */
    @PostConstruct
    public void initialize(){
        DataChangeManager.addPropertyChangeListener("SVC_BUSS_CHANGE",selectorChangeListenter);
        DataChangeManager.addPropertyChangeListener("GROUP_ADD_DEL", selectorChangeListenter);
        DataChangeManager.addPropertyChangeListener("GROUP_UPDATE", selectorChangeListenter);
    }
    /**
     * Counterpart of initialize; finalize calls it so a collected bean stops receiving events.
     */
    public void removeListeners(){
        DataChangeManager.removePropertyChangeListener("SVC_BUSS_CHANGE",selectorChangeListenter);
        DataChangeManager.removePropertyChangeListener("GROUP_ADD_DEL", selectorChangeListenter);
        DataChangeManager.removePropertyChangeListener("GROUP_UPDATE", selectorChangeListenter);
    }
    protected void finalize() throws Throwable {
        super.finalize();
        removeListeners();
    }

    /**
     * Shows the message in the UI and also returns it; save treats any non-null result as a
     * failure.
     */
    public String validate() {
        String s = curObject.validate();
        if(s!=null){
            Util.showUiMessage(s);
        }
        return s;
    }
    
    /**
     * Hands this bean to ConfirmBean only when at least one row is selected; otherwise it asks the
     * user to select rows.
     */
    public void confirmDelete(ActionEvent ev) {
        if(this.dataList.getSelectedItem().size() > 0){
            ConfirmBean.setExecutor(this);
        }else{
            Util.showMsg("请选中要删除的记录");
        }
    }

    public DataObject getCurObject() {
        if(curObject == null){
            curObject = newObject();
        }
        return curObject;
    }

    /**
     * An empty objectId request parameter starts a new entry; otherwise the existing entry is
     * looked up by name in the table.
     */
    public String toAddPage(){
        String objId = FacesUtils.getRequestParameter("objectId");
        if(Util.isNull(objId)){
            curObject = newObject();
        }else{
            curObject = dataList.getObjectByName(objId);
        }
        return INFO_PAGE;
    }
    
    /**
     * An empty outcome keeps the user on the edit page after a validation or save failure. The
     * table is reset again after either branch.
     */
    public String save(){
        boolean success = false;
        try{
            if(validate()!=null){
                return "";
            }
            if(curObject.isNewguy()){
                success = addNew();
            }else{
                success = update();
            }
        }catch (Exception e) {
            Util.logAndshowUiErrMessage(e);
        }
        dataList.setData(null);//reset datalist
        if(success){
            return LIST_PAGE;
        }else{
            return "";
        }
    }
    
    public String back(){
        return LIST_PAGE;
    }
    
    /**
     * Clears the selector before storing the new type, so the next getSvcSelector reads the other
     * cache key.
     */
    public void selectItemValueChanged(ValueChangeEvent e) {
    	svcSelector = null;
    	this.setServiceType((Integer) e.getNewValue());
	}
}
