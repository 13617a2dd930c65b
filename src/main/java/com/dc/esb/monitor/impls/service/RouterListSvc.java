/*
 * Holds the router list loaded through LoadDBdata and adds new routers to the database. addRouter
 * rejects a router whose name is already in the routers table, or whose client location is already
 * in the clientlocation table, by throwing AlreadyExistsException. It then stores the client
 * location through LocationSvc and chooses one of four insert statements, depending on which of
 * the default proxy address and the proxy are present. It returns true only when the router
 * insert's submit succeeds.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.interfaces.AlreadyExistsException;
import com.renribex.impls.esb.admin.config.beans.Proxy;
import com.renribex.impls.esb.admin.config.beans.ProxyAddress;
import com.renribex.impls.esb.admin.config.beans.Router;
import com.renribex.impls.esb.admin.dbprocess.LoadDBdata;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterListSvc {
    
	private static final MyLog log = MyLogHelper.getFactory().getLog(RouterListSvc.class);
    /**
     * Set once from LoadDBdata in the constructor; addRouter does not add the new router to this
     * list.
     */
    private final List<Router> routerList;
    /**
     * Replaced with a new helper on each addRouter call and closed in that call's finally block.
     */
    private DBProcessHelper helper;
    public RouterListSvc(){
        LoadDBdata data =LoadDBdata.getInstance();
        routerList = data.getRouters();
    }
    
    public List<Router> getRouterList() {
        return routerList;
    }
    
    
    /**
     * 添加Router
     * @param router IN
     * @return boolean 成功/失败
     * @throws AlreadyExistsException 
     */
    public boolean addRouter(Router router) throws AlreadyExistsException{
        // Name uniqueness is checked against the routername column of the routers table before
        // anything is written.
        if(hasExistRouter(router)) {
            throw new AlreadyExistsException("Router:"+router.getRouterName());
        }
        boolean flag = true;
        // An occupied client location aborts the call before the location or router is written.
        if (DBProcessHelper.hasExist("location", router.getClientLocation().getLocation(), "clientlocation")) {
            throw new AlreadyExistsException("地址被占用:"+router.getClientLocation().getLocation());
        }
        LocationSvc lsvc = new LocationSvc();
        // The location is written by LocationSvc as its own step, before the router insert; the
        // rollback below covers only this method's helper batch, so a later router failure does
        // not undo the location.
        flag = lsvc.addLocation(router.getClientLocation());
        if (!flag)
            return false;
        
        if(router.getDefaultProxyAddress() != null 
                && !DBProcessHelper.hasExist("id", router.getDefaultProxyAddress().getAddress().getID(), "ProxyADDRESS")) {
            addProxyAddress(router.getDefaultProxyAddress());
        }
        if(router.getProxy() != null 
                && !DBProcessHelper.hasExist(router.getProxy().getAddress())) {
            addProxy(router.getProxy());
        }

        String sql = null;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", router.getRouterName());
        params.put("location", router.getClientLocation().getLocation());
        
        sql = "addRouter";
        // The statement depends on the optional parts: both present gives addRouter2 with both
        // ids, only the default proxy address gives addRouter3, only the proxy gives addRouter4,
        // and neither gives plain addRouter. In the else branch at most one of the two is
        // non-null, so at most one of the inner ifs sets sql.
        if(router.getDefaultProxyAddress() != null && router.getProxy() != null) {
            sql = "addRouter2";
            params.put("defaultproxyaddressid", router.getDefaultProxyAddress().getId());
            params.put("proxyid", router.getProxy().getProxyID());
        }
        else {
            if(router.getDefaultProxyAddress() != null) {
                sql = "addRouter3";
                params.put("defaultproxyaddressid", router.getDefaultProxyAddress().getId());
            }
            if(router.getProxy() != null) {
                params.put("proxyid", router.getProxy().getProxyID());
                sql = "addRouter4"; 
            }
        }
        
        try {
            helper = new DBProcessHelper();
            helper.addBatch(new DBGhost(sql, params));
            // A false result from submit triggers an explicit rollback and falls through to return
            // false.
            if(helper.submit())
                return true;
            else {
                helper.rollback(null);
            }
        }
        catch (DBException e) {
            // The rollback is attempted first and its own failure is logged, then the original
            // database error is logged.
            try {
                helper.rollback(null);
            }
            catch (DBException e1) {
                if (log.isErrorEnabled()) {
                    log.error(e1, e1);
                }
            }
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        finally {
            try {
                helper.close();
            }
            catch (DBException e) {
                if (log.isErrorEnabled()) {
                    log.error(e, e);
                }
            }
        }
        // Reached after any failed submit or database error.
        return false;
    }

    /**
     * @param proxy IN
     */
    private void addProxy(Proxy proxy) {
        
    }

    /**
     * @param defaultProxyAddress IN
     */
    private void addProxyAddress(ProxyAddress defaultProxyAddress) {
        
    }

    /**
     * Looks up the router's name in the routername column of the routers table.
     */
    private boolean hasExistRouter(Router router){
        return DBProcessHelper.hasExist("routername", router.getRouterName(),"routers");
    }
    
	public static final void main(String[] arg)
	{
		RouterListSvc rls = new RouterListSvc();
		// Prints the first loaded router; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		System.out.println(rls.getRouterList().get(0));
	}
}
