/*
 * Collects everything that refers to a service at a location. getServiceRef opens one MyBatis
 * session and runs four reference queries with the same serviceid/location map. It appends the
 * protocol, proxy and exception-config hits to the adapter hits and closes the session in finally.
 * Only when all four are empty does it scan the exception configurations held by
 * ExceptionMaintainSvc, turning each match into a synthetic AbstractService.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.dc.esb.monitor.impls.beans.ExceptionBean;
import com.dc.esb.monitor.impls.service.ExceptionMaintainSvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.session.SqlSession;

public class ReferenceUtil {
	public List<AbstractService> getServiceRef(String serviceName, String location){
		SqlSession session = null;
		try {
			session = DAOFactory.getInstance().newSqlSession();
			HashMap<String,String> svc = new HashMap<String,String>();
			svc.put("serviceid", serviceName);
			svc.put("location", location);
			List<AbstractService> list = session.selectList("checkAdapters",svc);
			
			
			List<AbstractService> list2 = session.selectList("checkProtocol",svc);
			List<AbstractService> list3 = session.selectList("checkProxy",svc);
			List<AbstractService> list4 = session.selectList("checkExceptionConfig",svc);
			
			if(list2!=null&&list2.size()>0){
				list.addAll(list2);
			}
			if(list3!=null&&list3.size()>0){
				list.addAll(list3);
			}
			if(list4!=null&&list4.size()>0){
				list.addAll(list4);
			}
			
			// The exception-config scan runs only on an empty result, so a service with any
			// database reference never gets the synthetic EXCEPTION-PROCESS entries.
			if(list.size()==0){
				List<AbstractService> list5 = getRefByExceptionCfg(serviceName,location);
				if(list5.size()>0){
					list.addAll(list5);
				}
			}
			
			return list;
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Keeps configs whose location equals the given one and whose service id, channel id or
	 * extended contents equals the service name. For example, a config with channel id "S1"
	 * matches service "S1" even when its service id differs. Each match is named by the bean's
	 * toString().
	 */
	private List<AbstractService> getRefByExceptionCfg(String serviceName, String location) {
		List<AbstractService> listRet = new ArrayList<AbstractService>();
		ExceptionMaintainSvc svc = ExceptionMaintainSvc.getInstance();
		List<ExceptionBean> list = svc.getExceptionConfigs();
		for (ExceptionBean bean : list) {
			if(bean.getLocation().equals(location)){
				if(bean.getServiceid().equals(serviceName)||bean.getChannelid().equals(serviceName)||bean.getExtendContents().equals(serviceName)){
					AbstractService retsvc = new AbstractService();
					retsvc.setName(bean.toString());
					retsvc.setServiceType("EXCEPTION-PROCESS");
					retsvc.setLocation(location);
					listRet.add(retsvc);
				}
			}
		}
		return listRet;
	}
}
