/*
 * Backs the JSF search form for exception-handling configurations. The form fills the condition
 * bean, and query() sends it with the hazily flag to ExceptionMaintainSvc and hands the result
 * list to the parent. When no criterion is set, the parent reloads all configurations instead.
 * reset() installs a fresh condition and reloads. Drop-down lists are built lazily and cached for
 * the page's life, and setParent must be called before query or reset.
 */
package com.dc.esb.monitor.view.exceptionprocess;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.dc.esb.monitor.impls.service.ServiceUtil;
import com.dc.esb.monitor.view.Page;
import com.dc.esb.monitor.view.exceptionprocess.comps.SimpleDataSelect;

import java.util.ArrayList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class QueryPage extends Page {
	
	private final static MyLog log = MyLogHelper.getFactory().getLog(QueryPage.class);
	
	private ExceptionManagerBean parent;
	private ExceptionBean condition;
	/**
	 * Passed as the second argument of getExceptionConfigs on every query; starts as true.
	 */
	private boolean hazily = true;
	
    private SimpleDataSelect errSvcList;
    
    private SimpleDataSelect chList;
    
    private SimpleDataSelect svcList;
    
    private SimpleDataSelect errorCodeList;
    
	public QueryPage(String pagePath) {
		super(pagePath);
		// Created here so the form's bindings have a non-null condition from the start.
		condition = new ExceptionBean();
	}
	public ExceptionBean getCondition() {
		return condition;
	}
	public void setCondition(ExceptionBean condition) {
		this.condition = condition;
	}
	
	public void setParent(ExceptionManagerBean parent) {
		this.parent = parent;
	}
	
	public void query(javax.faces.event.ActionEvent e){
	    
		if (log.isDebugEnabled()) {
			int size = 0;
			log.debug("Query Exception-Config : " + size);
		}
		
		// With no criterion set, the full configuration list is reloaded rather than running an
		// empty query.
		if (validataCondition(condition)) {
			List<ExceptionBean> list = ExceptionMaintainSvc.getInstance().getExceptionConfigs(condition, hazily);
			parent.setData(list);
		} else {
			parent.reloadConfigurations();
		}
	}
	
	public void reset(javax.faces.event.ActionEvent e){
		condition = new ExceptionBean();
		parent.reloadConfigurations();
	}
	
	/**
	 * True when any of channel, service, type or error code is non-null. Only null is tested, so
	 * an empty string still counts as a criterion, and extend contents are not considered.
	 */
	private boolean validataCondition(ExceptionBean cd) {
		if (cd != null) {
			if (cd.getChannelid() != null || cd.getServiceid() != null
					|| cd.getType() != null || cd.getErrorcode() != null)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public boolean isHazily() {
		return hazily;
	}

	public void setHazily(boolean hazily) {
		this.hazily = hazily;
	}
    
    /**
     * Built only from ServiceUtil.getBaseServices, with each name as both key and label.
     */
    public SimpleDataSelect getErrSvcList() {
        if(errSvcList == null){
            
            List<String> bsSvcs = ServiceUtil.getBaseServices();
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc : bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            errSvcList = new SimpleDataSelect(list);
        }
        return errSvcList;
    }
    
    /**
     * Services of the current out-location plus "DEFAULT", with no proxy services added.
     */
    public SimpleDataSelect getSvcList() {
        if(svcList == null){
            List<String> bsSvcs = ServiceUtil.getSvcListByLocation(GlobalParam.getInstance().getCurOutLoc());
            bsSvcs.add("DEFAULT");
            
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc : bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            svcList = new SimpleDataSelect(list);
        }
        
        return svcList;
    }
    
    /**
     * Channels of the current in-location plus "DEFAULT", cached after the first call.
     */
    public SimpleDataSelect getChList() {
        if(chList == null){
            List<String> bsSvcs = ServiceUtil.getChannelList(GlobalParam.getInstance().getCurInLoc());
            bsSvcs.add("DEFAULT");
            
            List<KeyValuePare> list = new ArrayList<KeyValuePare>();
            for(String svc : bsSvcs){
                list.add(new KeyValuePare(svc, svc));
            }
            chList = new SimpleDataSelect(list);
        }

        return chList;
    }

    public SimpleDataSelect getErrorCodeList() {

        // A missing or empty dictionary triggers a reload on each access until one returns
        // entries.
        if(errorCodeList == null || errorCodeList.getDictionary().size() < 1){
            
            errorCodeList = ExceptionManagerBean._loadErrorCodeList();
            
        }
        return errorCodeList;
    }
}
