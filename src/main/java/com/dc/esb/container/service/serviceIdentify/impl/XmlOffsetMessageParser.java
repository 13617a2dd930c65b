/*
 * Identifies a service by taking values straight from the raw message text without building an XML
 * tree. For each rule "marker=value", StringOffsetUtil.getMiddleContext is called with the rule's
 * left side, "</" and the switch's encoding, and its result is compared with the expected value.
 * Cases may join several rules with the connector, and all of them must match. The first matching
 * case returns its service name; otherwise the result is null.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.StringOffsetUtil;
import com.dc.esb.container.util.common.SwitchCase;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class XmlOffsetMessageParser implements MessageParser {
	private static final MyLog log = MyLogHelper.getFactory().getLog(XmlOffsetMessageParser.class);
	private static final String MATCHER = "=";

	@SuppressWarnings("unchecked")
	@Override
	public String parser(IBaseContext context, IServiceDataObject data,
			SwitchCase switche) {
		Object obj = context.getLocalizedValue("originalData");
		// sid is never assigned, so no fallback label is kept here, and a search with no match
		// ends in null.
		String sid = null;
		
		Map<String, String> cases = switche.getCases();
		Iterator it = cases.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, String> entry = (Entry<String, String>) it.next();
			String expression = entry.getKey();
			String targetName = entry.getValue();
			String connchar = switche.getConnchar();
			if(connchar != null && !connchar.equals("")){     //有连接符
				String[] expressionarray = expression.split(connchar);
				boolean isSuccess = false;
				for(String express : expressionarray){
					String[] exprs = express.split(MATCHER);
					// A malformed sub-rule ends the whole search with null.
					if(exprs.length != 2){
						if(log.isErrorEnabled()){
							log.error("非法的表达式:"+express);
						}
						return null;
					}
					
					// The left side is passed as written, without trimming, so surrounding spaces
					// become part of the lookup.
					String value = StringOffsetUtil.getMiddleContext(obj, exprs[0], "</", switche.getEncode());
					if(exprs[1].equals(value)){
						isSuccess = true;
					}else{
						isSuccess = false;
						break;
					}
					
				}
				if(isSuccess)
					return targetName;
			}else{   //无连接符
				String[] exprs = expression.split(MATCHER);
				if(exprs.length != 2){
					if(log.isErrorEnabled()){
						log.error("非法的表达式:"+expression);
					}
					return null;
				}
				
				String value = StringOffsetUtil.getMiddleContext(obj, exprs[0], "</", switche.getEncode());
				String label = null;
				// A null value never matches, and the search moves on to the next case.
				if(null != value){
					label = value.toString();
					if(exprs[1].equals(label)){
						return targetName;
					}
				}
				
			}
			

		}
		
		return sid;
	}
}
