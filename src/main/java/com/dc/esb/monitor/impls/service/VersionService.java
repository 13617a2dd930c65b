/*
 * Writes a service's version details for a location to the database through the updateVersion or
 * updateVersion2 statement. Timestamps are sent as epoch milliseconds in string form, and the
 * current user from GlobalParam is recorded alongside the name, location and version.
 */
package com.dc.esb.monitor.impls.service;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.DBGhost;
import com.dc.esb.monitor.impls.DBProcessHelper;
import com.dc.esb.monitor.impls.beans.AbstractService;
import com.renribex.impls.esb.admin.dbprocess.exception.DBException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VersionService {
	private static final MyLog log = MyLogHelper
	.getFactory().getLog(VersionService.class);
	public void updateExtInfo(AbstractService bean) {
		String serviceid = bean.getName();
		String location = bean.getLocation();
		String user = GlobalParam.getInstance().getCurrentUser();
		Date createTime = bean.getCreateTime();
		Date lastModify = bean.getLastModify();
		String version = bean.getVersion();
		Map<String,Object> param = new HashMap<String, Object>();
		String sql = "";
		// Without a create time, updateVersion2 is used, no createtime key is set, and last-modify
		// defaults to now. With a create time, a missing last-modify takes the create time, so a
		// create time of 1000 ms gives lastmodify "1000".
		if(createTime==null){
			if(lastModify==null){
				lastModify = new Date();
			}
			sql = "updateVersion2";
		}
		else{
			if(lastModify==null){
				lastModify = createTime;
			}
			param.put("createtime", String.valueOf(createTime.getTime()));
			sql = "updateVersion";
		}
		param.put("serviceid", serviceid);
		param.put("location", location);
		param.put("username", user);
		param.put("lastmodify", String.valueOf(lastModify.getTime()));
		param.put("version", version);
		try {
			// A DBException is only logged, so the caller gets no signal, and the debug completion
			// line is written either way.
			DBProcessHelper.execute(new DBGhost(sql,param));
		} catch (DBException e) {
			if(log.isErrorEnabled()){
				log.error(e,e);
			}
		}
		if(log.isDebugEnabled()){
			log.debug("更新服务版本信息完成:"+serviceid+"@"+location);
		}
	}

}
