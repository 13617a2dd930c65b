/*
 * Looks up a binding type by the name and project id of the first list element and, if any
 * returned row has exactly that name, stores the whole rows string as UTF-8 under "basexml".
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.impls.beans.BindingDefine;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.rest.resource.ProtocolType;
import com.dc.esb.rest.util.MessageUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolTypeChecker implements ICheck<Object>{


	@Override
	public Map<String, byte[]> check(Object bean) {
	    
	      Map<String, byte[]> result = new HashMap();
		  List<BindingDefine> list = (List<BindingDefine>)bean;
		  
		  // An empty list throws here, outside any catch, so the exception reaches the caller.
		  BindingDefine adapter = list.get(0);
		  
		  ProtocolType mng = new ProtocolType();
		  
		  String message = mng.queryProtocolTypeByName(adapter.getName(),adapter.getProjectid());
		  String rows = MessageUtil.getRows(message);
		  if(rows != null){			  
			  List<BindingDefine> data = new Gson().fromJson(rows,new TypeToken<List<BindingDefine>>(){}.getType());
			  for(int i=0;i<data.size();i++){
					BindingDefine a = data.get(i);
					if(a.getName().equals(adapter.getName())){
						try {
							// The full rows text is stored, not only the matched entry.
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
