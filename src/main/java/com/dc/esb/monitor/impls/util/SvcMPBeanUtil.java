/*
 * Builds a ServiceMappingBean for a service id from the first row of a named query. It then
 * attaches the group name that GroupBeanUtil reports for that id and location. The one-argument
 * form uses the current outer location from GlobalParam.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.ServiceMappingBean;
import com.dc.esb.monitor.impls.service.GlobalParam;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcMPBeanUtil {
	private MyLog log = MyLogHelper.getFactory().getLog(SvcMPBeanUtil.class);
	
	public ServiceMappingBean getBeanByID(String svcID){
		return getBeanByID(svcID,GlobalParam.getInstance().getCurOutLoc());
	}
	
	public ServiceMappingBean getBeanByID(String svcID,String location){
		String sql = "getBussSVC";
		Map<String, Object> param=new HashMap();	
		// Only the service id goes into the query; location is used for the group lookup and as
		// the bean's location.
		param.put("serviceid", svcID);
		try {
			List<Map<String,String>> result=DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String,String> item:result){	
				ServiceMappingBean bean = new ServiceMappingBean(item.get("serviceid"),item.get("category"),item.get("methodname"),item.get("isarg"));
				String groupName = GroupBeanUtil.getGroupName(svcID, location);
				// A null group name leaves the bean's group as it was built.
				if(groupName!=null)
					bean.setGroup(groupName);
				bean.setLocation(location);
				return bean;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	            log.error(e, e);
	          } 
		} 
		
		// No rows or a failed query gives null.
		return null;
	}
}
