/*
 * Reads service rows. getServiceInfo builds plain SQL text from whichever of name, type and
 * location the probe Service carries, runs it with DBProcessHelper.query, and turns the first row
 * into a new Service. getBaseServiceInfo runs a named query with location and base type parameters
 * and maps every row, description included. Both log a DBException; the first then returns null
 * and the second an empty list.
 */
package com.dc.esb.monitor.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.Util;
import com.dc.esb.monitor.view.serviceMng.Service;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceQueryUtil {
	private static final MyLog log=MyLogHelper.getFactory().getLog(ServiceQueryUtil.class);

	/**
	 * <p>方法说明:根据传入的Service对象，生成动态Sql获取数据库中数据后，返回封装好数据的Service对象</p>
	 *
	 * @param service
	 */
	public static Service getServiceInfo(Service service) {
		StringBuffer sql = new StringBuffer();
		// The always-true "1=1" lets each optional filter start with "and", whatever subset is
		// set. With no filters set, the query returns every row.
		sql.append(" select * from serviceinfo where 1=1");
		if (!Util.isNull(service.getName())) {
			// Example: the name O'Neil is written as serviceid='O''Neil'.
			sql.append("   and serviceid='" + escapeSql(service.getName()) + "'");
		}
		if (!Util.isNull(service.getType())) {
			sql.append("   and servicetype='" + escapeSql(service.getType()) + "'");
		}
		if (!Util.isNull(service.getLocation())) {
			sql.append("   and location='" + escapeSql(service.getLocation()) + "'");
		}
		try {
			List<Map<String, String>> rest = DBProcessHelper.query(sql
					.toString());
			// Only the first row is used, and its description is not copied. No rows returns null.
			for (Map<String, String> item : rest) {
				String name = item.get("serviceid");
				Service temp = new Service(name);
				temp.setAdapterType(item.get("adaptertype"));
				temp.setType(item.get("servicetype"));
				temp.setLocation(item.get("location"));
				return temp;
			}
		} catch (DBException e) {
			log.error("获取ServiceInfo失败:" + e);
		}
		return null;
	}

	// doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value) {
		return value.replace("'", "''");
	}
	
	public static  List<Service> getBaseServiceInfo(String baseType,String location){
		String sql = "getBaseService";
		List<Service> result = new ArrayList<Service>();
		Map<String, Object> param=new HashMap();	
		param.put("location", location);
		param.put("basetype", baseType);
		try {
			List<Map<String,String>> timers=DBProcessHelper.execute(new DBGhost(sql,param));
			for(Map<String,String> item:timers){	
				String name = item.get("serviceid");
				Service temp = new Service(name);
				temp.setAdapterType(item.get("adaptertype"));
				temp.setType(item.get("servicetype"));
				temp.setLocation(item.get("location"));
				temp.setDescription(item.get("description"));
				result.add(temp);
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
	            log.error(e, e);
	          } 
		}
		
		return result;
	}
}
