/*
 * Registers a service configuration in the database, first making sure its inbound address is
 * stored, then inserting a service route record unless one already exists for the service name and
 * location. add drives the flow: it checks the address, calls regPaddress when no stored address
 * is found, and calls regSvc only once the address carries an ID. Failures are logged and appended
 * to the instance's msg buffer, which getMessage reads back. add returns null on failure and an
 * empty list on success or when the route is already registered.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.util.LocationUtil;
import com.dc.esb.monitor.interfaces.IPageService;
import com.dc.esb.monitor.view.util.FacesUtils;
import com.renribex.impls.esb.admin.config.beans.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;
import com.renribex.interfaces.esb.admin.IPAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegServiceSvc implements IPageService{
    private static final MyLog log = MyLogHelper.getFactory().getLog(RegServiceSvc.class);
    /**
     * Collects failure texts from every call made on this instance; it is never cleared, and each
     * entry starts with "\r".
     */
    private StringBuffer msg = new StringBuffer();
   
    public String getMessage() {
        return msg.toString();
    }
    /**
     * 注册服务，同时注册PAddres
     * @param svc IN
     * @param location IN
     */
    public List<Map<String, String>> add(final Service svc, final String location) {
        //添加 PAddress
        if(svc == null || svc.getAddress() == null) {
            // A null service, or a service without an address, stops the process before any
            // database work; for a null service the text ends in "null".
            if(log.isWarnEnabled()) {
                log.warn("PAddress保存失败，中断保存服务配置过程:" + svc);     
            }
            msg.append("\rPAddress保存失败，中断保存服务配置过程:" + svc);
            return null;
        }
        
        IPAddress address = svc.getAddress();
        // The address is written only when hasExist finds no stored row; regPaddress's return
        // value is ignored, and whether to go on is decided from address.getID() below.
        if(!DBProcessHelper.hasExist(address)) {
            regPaddress(address);
        }
        String addressID = address.getID();
        // A null ID at this point means the address has no stored identity, so the service insert
        // is skipped and null is returned.
        if(addressID != null) {
            return regSvc(svc, location);
        }
        else {
            if(log.isWarnEnabled()) {
                log.warn("PAddress保存失败，中断保存服务配置过程:" + svc);  
            }
            msg.append("\rPAddress保存失败，中断保存服务配置过程:" + svc);   
            return null;
        }
    }
    /**
     * 注册服务
     * @param svc
     * @param location
     */
    private List<Map<String, String>> regSvc(final Service svc, final String location) {
        // A route that already exists for this name and location counts as success: an empty list
        // is returned and nothing is written.
        if(ServiceUtil.hasSvcRouteExists(svc.getName(), location)) {
            if(log.isDebugEnabled()) {
                log.debug("服务已注册:"+svc.getName()+"/"+location);     
            }
            return new ArrayList<Map<String, String>>();
        }
        String type = "SERVICE";
        Map<String, Object> params = new HashMap<String, Object>();
        // insertSql holds a statement name, not SQL text; DBGhost receives it together with the
        // parameter map.
        String insertSql = "addSvc";
        params.put("servicename", svc.getName());
        params.put("inaddressid", svc.getAddress().getID());
        
        // The outbound address is the location's default out address, so the location must have
        // one for getID() to succeed.
        String out = LocationUtil.getDefaultOut(location).getID();
        params.put("outaddressid", out);

        params.put("sessioncount", svc.getSessionCount());
        params.put("deliverymode", svc.getDeliveryMode());
        params.put("nodeid", svc.getNodeId());
        params.put("location", location);
        params.put("type", type);
        // The routing flag is stored as 1 or 0 rather than as a boolean.
        params.put("routerable", svc.isNeedRouter()?1: 0);
        params.put("hubnodeid", FacesUtils.getCurrentNode());
        // A null project id is stored as an empty string.
        params.put("projectid", svc.getProjectid() == null ? "" : svc.getProjectid());
        DBGhost ghost = new DBGhost(insertSql,params);
        DBProcessHelper helper = new DBProcessHelper();
        try {
            helper.addBatch(ghost);
            // The batch holds this one insert; submit's return value is not checked here.
            helper.submit();
            if(log.isDebugEnabled()) {
                log.debug("注册服务结果:" + svc.getName());
            }
        } catch (DBException e) {
            if(log.isErrorEnabled()){
                log.error(e,e);
            }
            msg.append("\r注册服务失败:" + svc.getName());
            // If the rollback itself fails, that error is ignored, so the method still returns
            // null with the message already appended.
            try {
                helper.rollback(null);
            } catch (DBException re) {
                
            }
            return null;
        } finally {
            // close runs on every path: after a successful submit and after the rollback and null
            // return.
            try {
                helper.close();
            } catch (DBException e) {
                if(log.isErrorEnabled()){
                    log.error(e,e);
                }
            }
        }
        // Success returns an empty list, the same as the already-registered case, so callers can
        // only tell failure (null) from non-failure.
        return new ArrayList<Map<String,String>>();
    }
    
    /**
     * 注册地址
     * @param address
     */
    private String regPaddress(final IPAddress address) {
        // Delegates to PAddressSvc.add and hands back its string result unchanged.
        PAddressSvc svc = new PAddressSvc();
        return svc.add(address);
        
    }
}
