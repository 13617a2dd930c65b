/*
 * Template for parsers that turn the raw message into a name-to-value map and then pick a service
 * by rule. parser reads the "originalData" context value and hands it, with the switch's encoding,
 * to the subclass's parseMessage. It then passes the resulting map to identify. identify walks the
 * switch's cases: each key is a rule such as "name=value", possibly several joined by the
 * connector, and each value is a service name. The first matching case wins; otherwise the result
 * is null.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class AbstractMessageParser implements MessageParser {
	private final MyLog log = MyLogHelper.getFactory().getLog(AbstractMessageParser.class);
	/**
	 * Splits a rule into field name and expected value. "a=b=c" gives three parts and "a=" gives
	 * one, so both are rejected as illegal.
	 */
	private static final String MATCHER = "=";
	
	protected String identify(SwitchCase switche, Map<String, Object> contextValues)
    {
    	Map<String, String> cases = switche.getCases();
		Iterator it = cases.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, String> entry = (Entry<String, String>) it.next();
			String expression = entry.getKey();
			String targetName = entry.getValue();
			String connchar = switche.getConnchar();
			if(connchar != null && !connchar.equals("")){     //有连接符
				// The connector is a regex, and every sub-rule must match. With connector ",", the
				// rule "code=01,type=A" matches only when code is "01" and type is "A"; the first
				// mismatch breaks out.
				String[] expressionarray = expression.split(connchar);
				boolean isSuccess = false;
				for(String express : expressionarray){
					String[] exprs = express.split(MATCHER);
					// One malformed sub-rule ends the whole search with null, even if a later case
					// would have matched.
					if(exprs.length != 2){
						if(log.isErrorEnabled()){
							log.error("非法的表达式:"+express);
						}
						return null;
					}
					// Only the name is trimmed. The expected text is compared by equals with the
					// map value, so a non-String value never matches.
					if(exprs[1].equals(contextValues.get(exprs[0].trim()))){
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
				if(exprs[1].equals(contextValues.get(exprs[0].trim()))){
					return targetName;
				}
			}
			

		}
		return null;	
    }
	
	private String[] parseExp(SwitchCase switche){
		String[] expressions = null;
		String xpath = switche.getXpath();
		if(xpath != null){
			expressions = xpath.split("&;&");
		}
		return expressions;
		
	}

	@Override
	public String parser(IBaseContext context, IServiceDataObject data,
			SwitchCase switche) throws Exception{
		 Object obj = context.getLocalizedValue("originalData");
		 String sid = null;
		 
		 String encode = switche.getEncode();
		 Map<String, Object> contextValues = parseMessage(obj, encode);
		 
		// A null map from parseMessage counts as a failed unpack and is thrown to the caller
		// rather than returned as null.
		if(contextValues == null){
			 throw new Exception("识别失败, 拆包结果为 null！");
		} 
		
		sid = identify(switche, contextValues);
		
		return sid;
	}

	/**
	 * Converts the raw message into field values. Returning null makes parser throw.
	 */
	protected abstract Map<String, Object> parseMessage(Object obj, String encode);

}
