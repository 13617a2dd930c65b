/*
 * Looks up database resources by the name and project of the first DBResourceModel in the list.
 * The content of the first exact-name match is returned under "basexml", already as bytes with no
 * encoding step. No match gives an empty map.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.rest.model.DBResourceModel;
import com.dc.esb.rest.resource.DBResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBReSourceChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		List<DBResourceModel> list = (List<DBResourceModel>)bean;
		DBResourceModel adapter = list.get(0);
		
		DBResource mng = new DBResource();
		List<DBResourceModel> query = mng.query2(adapter.getDbResourceName(), adapter.getProjectid());
		//根据名称检查后台是否存在
		if(!query.isEmpty()){
			for(DBResourceModel a : query) {
				if (a.getDbResourceName().equals(adapter.getDbResourceName())) {
					result.put("basexml", a.getContent());
					// Returning inside the loop makes the first matching resource win over any
					// later duplicates.
					return result;
				}
			}
		}
		
		return result;
	}
}
