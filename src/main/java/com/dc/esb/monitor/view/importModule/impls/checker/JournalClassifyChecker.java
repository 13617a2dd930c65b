/*
 * Checks whether a journal classification with the name and location of the first ClassifyBean in
 * the list exists. The rows are parsed back into ClassifyBean objects and compared by exact name.
 * On a match, the entire rows string is stored as UTF-8 under "basexml"; otherwise the map is
 * empty.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.monitor.view.monitor.journalClassify.ClassifyBean;
import com.dc.esb.rest.resource.JournalClassifyResource;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalClassifyChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		List<ClassifyBean> list = (List<ClassifyBean>)bean;
		ClassifyBean adapter = list.get(0);
		
		JournalClassifyResource mng = new JournalClassifyResource();
		// Only name and location are passed here; no project id enters the query, unlike most
		// other checkers.
		String message = mng.getRules(adapter.getName(), adapter.getLocation());
		//根据名称检查后台是否存在
		String rows = MessageUtil.getRows(message);
		if(rows != null){
			Gson gson = new Gson();
			List<ClassifyBean> data = gson.fromJson(rows,new TypeToken<List<ClassifyBean>>(){}.getType());
			for(int i = 0; i < data.size(); i++){
				ClassifyBean a = data.get(i);
				if(a.getName().equals(adapter.getName())){
					try {
						result.put("basexml", rows.getBytes("utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
}
