/*
 * Manages pass-through service records in the ESB_PTSERVICES table. Add, delete and update each
 * first check whether the record exists, then run one mapped statement in its own MyBatis session
 * and commit it. When the notify center's type is 1, each of them then pushes the changed record
 * to the nodes at its service and channel locations. query turns the record's non-empty fields
 * into a parameter map and serves both the existence check and the static isPassThroughService
 * lookup. Results for the user go through the base class's putMessage, and failures are logged and
 * turned into a false or empty-list return instead of being thrown.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.PTService;
import com.dc.esb.monitor.impls.notifycenter.NotifyCenterConfig;
import com.dc.esb.monitor.impls.server.PTServiceInvoker;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.IModule;
import com.renribex.impls.esb.admin.ManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;

public class PTServiceSvc extends AbstractPageService implements IModule {
	private static final MyLog log = MyLogHelper.getFactory().getLog(PTServiceSvc.class);
	     
	 /**
	  * The record is refused if hasExists finds it, so a caller-supplied id is used only for that
	  * check; it is then replaced by a fresh random UUID before the insert.
	  */
	 public boolean addPTService(PTService ptService) {
	        SqlSession session = null;
	        try {
	            // 验证
	            if (hasExists(ptService)) {
	                // The warning carries the record's toString so the user can see which entry
	                // clashed.
	                super.putMessage(sysBundle.getString("warn.alreadyExsits", ptService.toString()));
	                return false;
	            } else {
	                // 生成id
	                ptService.setId(UUID.randomUUID().toString());
	            }

	            // 执行
	            session = DAOFactory.getInstance().newSqlSession();

	            session.insert("addPTService", ptService);
	            super.putMessage(sysBundle.getString("info.addItem", ptService.toString()));

	            // 提交
	            session.commit();
	            
	         
	          // Notification runs only after the commit, so if it throws, the catch below returns
	          // false while the inserted row stays in the table.
	          if (NotifyCenterConfig.getInstance().getNotifyType() == 1) {
	        			notifyAll("add", ptService);
	        	  
	          }
	            return true;
	        } catch (Exception e) {
	            if (log.isErrorEnabled()) {
	                log.error(e.getMessage(), e);
	            }
	            // The raw exception text is shown here, while delete and update show a bundle
	            // message instead.
	            super.putMessage(e.getMessage());
	            return false;
	        } finally {
	            if (session != null) {
	                session.close();
	            }
	        }
	    }  

    /**
     * Packs the single record and the action name into one CompositeData and sends the same packed
     * bytes twice as a pass-through admin message: first to the service location (provider), then
     * to the channel location (consumer). The replies from process are not examined, and an
     * exception from the first send stops the second.
     */
    private void notifyAll(String action,PTService service) {
    	String serviceLoc=service.getServiceLocation();
    	String channelLoc=service.getChannelLocation();
    	CompositeData cd=new CompositeData();
    	List<PTService> list=new ArrayList<PTService>();
    	list.add(service);
    	PTServiceInvoker.loadData(cd,action, list);
        Properties props = new Properties();
        props.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        props.setProperty("MXSD_ADMIN_SUB_TYPE", "PASSTHROUGH_SERVICE");
        props.setProperty("MXSD_DISTINCT_TO", serviceLoc);
        ManagerFactory.getManager().process(new NewConvertUtil().pack(cd),props);
        if (log.isInfoEnabled()) {
            log.info("Notify Provider completed:" + serviceLoc);
        }
        Properties props1 = new Properties();
        props1.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
        props1.setProperty("MXSD_ADMIN_SUB_TYPE", "PASSTHROUGH_SERVICE");
        props1.setProperty("MXSD_DISTINCT_TO", channelLoc);
        ManagerFactory.getManager().process(new NewConvertUtil().pack(cd),props1);
        if (log.isInfoEnabled()) {
            log.info("Notify Consumer completed:" + channelLoc);
        }
	}

	/**
	 * A null record counts as existing, so addPTService rejects it. With an id set, the check is a
	 * lookup on the id column; without one, it is an exact-match query on the non-empty fields, so
	 * a record with only serviceId S1 set passes just serviceid=S1 to the selectPTRouterList
	 * statement.
	 */
	public boolean hasExists(PTService ptService) {
	        if (ptService == null) return true;
	        if (ptService.getId() != null) {
	            return DBProcessHelper.hasExist("id", ptService.getId(), "ESB_PTSERVICES");
	        } 
	        return query(ptService, false).size() > 0;
	    }  
	    /**
	     * Delete and update both require hasExists to be true first, and each passes the whole
	     * record to its mapped statement as the parameter.
	     */
	    public boolean delPTService(PTService ptService) {
	        SqlSession session = null;
	        try {
	            // 校验
	            if (!hasExists(ptService)) {
	                super.putMessage(sysBundle.getString("info.loadItemError", ptService.toString()));
	                return false;
	            }

	            // 执行
	            session = DAOFactory.getInstance().newSqlSession();

	            session.delete("deletePTService", ptService);

	            // 提交
	            session.commit();
	            super.putMessage(sysBundle.getString("info.deleteItem", ptService.toString()));
	   	         
	          // As in the add path, the nodes are told only after the commit, and a failure while
	          // sending reports false without undoing the delete.
	          if (NotifyCenterConfig.getInstance().getNotifyType() == 1) {
        			notifyAll("delete", ptService);
	        	  
	          }
	            return true;
	        } catch (Exception e) {
	            if (log.isErrorEnabled()) {
	                log.error(e.getMessage(), e);
	            }
	            super.putMessage(sysBundle.getString("error.deleteItem", ptService.toString()));
	            return false;
	        } finally {
	            if (session != null) {
	                session.close();
	            }
	        }
	    }
	    
	    /**
	     * On success the nodes receive the record with the update action, addressed to the
	     * record's current service and channel locations.
	     */
	    public boolean update(PTService ptService) {
	        SqlSession session = null;
	        try {
	            // 校验
	            if (!hasExists(ptService)) {
	                super.putMessage(sysBundle.getString("info.loadItemError", ptService.toString()));
	                return false;
	            }

	            // 执行
	            session = DAOFactory.getInstance().newSqlSession();

	            session.update("updatePTService", ptService);

	            // 提交
	            session.commit();
	            super.putMessage(sysBundle.getString("info.updateItem", ptService.toString()));
            
	         
          if (NotifyCenterConfig.getInstance().getNotifyType() == 1) {
        			notifyAll("update", ptService);
	        	  
	          }
	            return true;
	        } catch (Exception e) {
	            if (log.isErrorEnabled()) {
	                log.error(e.getMessage(), e);
	            }
	            super.putMessage(sysBundle.getString("error.updateItem", ptService.toString()));
	            return false;
	        } finally {
	            if (session != null) {
	                session.close();
	            }
	        }
	    }
	    /**
	     * Setting isMistiness switches to the queryPTRouterList statement and adds a trailing % to
	     * each value for prefix matching, so serviceId ABC becomes ABC%. Otherwise
	     * selectPTRouterList gets the plain values. Null or empty fields are left out of the map,
	     * and a null record sends an empty map.
	     */
	    public List<PTService> query(PTService ptService, boolean isMistiness) {
	        Map<String, String> params = new HashMap<String, String>();
	        SqlSession session = null;
	        try {
	            session = DAOFactory.getInstance().newSqlSession();
	            String sqlTemplate = "selectPTRouterList";
	            if (isMistiness) {
	            	sqlTemplate = "queryPTRouterList";
	            }

	            // 如果传入参数存在条件
	            if (ptService != null) {
	                if (ptService.getServiceId() != null && !"".equals(ptService.getServiceId())) {
	                    if (isMistiness)
	                        params.put("serviceid", ptService.getServiceId() + "%");
	                    else {
	                        params.put("serviceid", ptService.getServiceId());
	                    }
	                }
	                if (ptService.getChannelId() != null && !"".equals(ptService.getChannelId())) {
	                    if (isMistiness)
	                        params.put("channelid", ptService.getChannelId() + "%");
	                    else {
	                        params.put("channelid", ptService.getChannelId());
	                    }
	                }
	                if (ptService.getServiceLocation() != null && !"".equals(ptService.getServiceLocation())) {
	                    if (isMistiness)
	                        params.put("servicelocation", ptService.getServiceLocation() + "%");
	                    else {
	                        params.put("servicelocation", ptService.getServiceLocation());
	                    }
	                }
	                if (ptService.getChannelLocation() != null && !"".equals(ptService.getChannelLocation())) {
	                    // This key is spelled channelLocation, unlike the lower-case keys above,
	                    // and the mapped statements read it under that name.
	                    if (isMistiness)
	                        params.put("channelLocation", ptService.getChannelLocation() + "%");
	                    else {
	                        params.put("channelLocation", ptService.getChannelLocation());
	                    }
	                }
	            }
	            return session.selectList(sqlTemplate, params);
	        } catch (Exception e) {
	            if (log.isErrorEnabled()) {
	                log.error(e.getMessage(), e);
	            }
	        } finally {
	            if (session != null) {
	                session.close();
	            }
	        }
	        // Reached only after an exception, so callers get an empty list rather than null.
	        return new ArrayList<PTService>();
	    }
	    
	    /**
	     * Builds a probe with only serviceId and location and runs an exact query on a new
	     * instance. Null or empty arguments drop out of the filter, so the result then depends on
	     * the other value alone.
	     */
	    public static final boolean isPassThroughService(String serviceid,String location){
	    	PTService service=new PTService();
	    	service.setServiceId(serviceid);
	    	service.setServiceLocation(location);
	    	return new PTServiceSvc().query(service,false).size()>0;
	    }
}
