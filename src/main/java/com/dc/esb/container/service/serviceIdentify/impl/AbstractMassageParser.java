/*
 * Resolves a service identifier from message values that have already been parsed. The switch's
 * xpath is split on "&;&" into value names, and the values under those names are joined into one
 * label. The label is then looked up in the switch's cases. When no case matches, the label itself
 * is returned as the service name.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;

import java.util.Map;

public abstract class AbstractMassageParser implements MessageParser{
	private final MyLog log = MyLogHelper.getFactory().getLog(AbstractMassageParser.class);
	
	
	protected String identify(SwitchCase switche, Map<String, Object> contextValues)
	{
		String sid = null;
		
		String[] expressions = parseExp(switche);
		// With several names, values are joined in order with the merge string between them. A
		// missing value adds nothing, but its separator stays: names a,b with merge "-" and only
		// b=7 give "" then "-" then "-7".
		if(expressions.length > 1){
			String label = "";
			String merge = switche.gerMerge();
			if(merge == null){
				merge = "";
			}
			for(int i = 0; i < expressions.length; i++){
				if(i != 0){
					label += merge;
				}
				Object temp = contextValues.get(expressions[i]);
				if(null != temp){
					label += temp.toString();
				}
			}
			if(null != label){
				Map<String, String> map = switche.getCases();
				sid = map.get(label);
				if(sid == null){
					log.debug("没有找到服务映射关系, 使用报文字段["+label+"]当服务名称");
					sid = label;
				}
			}
		}else{
			// With a single name, a missing value gives the label "", which is looked up like any
			// other label.
			Object v = contextValues.get(expressions[0]);
			String label = "";
			if(v != null){
				label = String.valueOf(v);
			}		
			Map<String, String> map = switche.getCases();
			sid = map.get(label);
			if(sid == null){
				log.debug("没有找到服务映射关系, 使用报文字段["+label+"]当服务名称");
				sid = label;
			}
		}
		return sid;
	}
	/**
	 * The separator has no regex metacharacters, so it splits on that literal sequence. When no
	 * xpath is set, the result is null.
	 */
	private String[] parseExp(SwitchCase switche){
		String[] expressions = null;
		String xpath = switche.getXpath();
		if(xpath != null){
			expressions = xpath.split("&;&");
		}
		return expressions;
	}


}
