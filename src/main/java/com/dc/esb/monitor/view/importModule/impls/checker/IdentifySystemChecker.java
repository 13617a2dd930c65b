/*
 * Queries identification rules by the name, location and project of the second list element, with
 * null for the third query argument. Whenever the reply yields rows, the whole rows string is
 * stored as UTF-8 under "basexml". No name filtering is done, so any returned rows count as
 * existing.
 */
package com.dc.esb.monitor.view.importModule.impls.checker;

import com.dc.esb.monitor.view.identifyRuleMng.IdentifyRuleBean;
import com.dc.esb.monitor.view.importModule.interfaces.ICheck;
import com.dc.esb.rest.resource.IdentifyRuleResource;
import com.dc.esb.rest.util.MessageUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdentifySystemChecker implements ICheck<Object>{
	@Override
	public Map<String, byte[]> check(Object bean) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		//获取bean
		List<IdentifyRuleBean> list = (List<IdentifyRuleBean>)bean;
		// Index 1, not 0, is read, so the list must hold at least two IdentifyRuleBean elements or
		// get throws.
		IdentifyRuleBean identifyRule = list.get(1);
		IdentifyRuleResource mng = new IdentifyRuleResource();
		String msg = mng.getRules(identifyRule.getName(), identifyRule.getLocation(), null, identifyRule.getProjectid());
		//根据名称检查后台是否存在
		String rows = MessageUtil.getRows(msg);
		if(rows != null){
			try {
				result.put("basexml", rows.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
