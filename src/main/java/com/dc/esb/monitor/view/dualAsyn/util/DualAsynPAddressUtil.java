/*
 * Looks up the database ID of a dual-async physical address by URL, queue name and location, and
 * stores the found ID on the address as well as returning it.
 */
package com.dc.esb.monitor.view.dualAsyn.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.view.dualAsyn.util.beans.DualAsynPAddress;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DualAsynPAddressUtil {

	private static final MyLog log = MyLogHelper.getFactory().getLog(DualAsynPAddressUtil.class);
	
	public static String getAddressID(DualAsynPAddress address) {
		if (address == null) {
			if(log.isInfoEnabled())
				log.info("无效的Paddress :null");
			return null;
		}
		String url = address.getUrl();
		String queueName = address.getName();
		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("url", url);
		paramMap.put("queuename",queueName);
		// The address's location is bound as the dualasynid query parameter.
		paramMap.put("dualasynid",address.getLocation());
		try {
			// A queue name for which hasExist reports no match in dualasynpaddress returns null
			// before the named query runs.
			if(!DBProcessHelper.hasExist("queuename",queueName, "dualasynpaddress"))return null;
			String sql = "dualAsynGetPaddress4";
			List<Map<String, String>> rest = DBProcessHelper.execute(new DBGhost(sql,paramMap));
			if (rest != null && rest.size() > 0) {
				// Only the first row is used if the query returns several; a database error is
				// logged and also gives null.
				Map<String, String> m = rest.get(0);
				if(log.isDebugEnabled())
					log.debug("PAddress ID :\t"+m.get("addressid"));
				address.setID(m.get("addressid"));
				return m.get("addressid");
			} else {
				return null;
			}
		} catch (DBException e) {
			if (log.isErrorEnabled()) {
				log.error(e, e);
			}
			if(log.isWarnEnabled())
				log.warn("无法获取Paddress的ID :\t"+address.getName());
		}
		return null;
	}
}
