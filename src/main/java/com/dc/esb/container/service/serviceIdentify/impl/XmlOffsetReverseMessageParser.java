/*
 * Picks a target name for a request by testing each configured case against values pulled from the
 * raw message stored in the context under originalData. Each case key holds one or more key=value
 * conditions. The key goes to StringOffsetReverseUtil.getMiddleContext with the delimiter > and
 * the switch's encoding, and the returned text must equal the expected value. The first case that
 * matches returns its target, and no match gives null.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.StringOffsetReverseUtil;
import com.dc.esb.container.util.common.SwitchCase;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>Description: 根据map信息解析字符偏移类消息</p>
 */
public class XmlOffsetReverseMessageParser implements MessageParser {
	private static final String MATCHER = "=";

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			XmlOffsetReverseMessageParser.class);

	@SuppressWarnings("unchecked")
	public String parser(IBaseContext context, IServiceDataObject data, SwitchCase switche) {
		Object obj = context.getLocalizedValue("originalData");
		String sid = null;
		Map<String, String> cases = switche.getCases();
		for(Iterator it = cases.entrySet().iterator(); it.hasNext(); ){
			Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
			String expression = entry.getKey();
			String targetName = entry.getValue();
			
			String connchar = switche.getConnchar();
			if(connchar==null||connchar.equals("")){
				//单条件判断
				String[] exprs = expression.split(MATCHER);
				// String.split drops trailing empty parts, so a=1 gives two parts, a= gives one
				// and a=1=2 gives three. Any count other than two logs the expression and ends the
				// whole search with null, even when later cases are valid.
				if(exprs.length!=2){
					if(log.isErrorEnabled()){
						log.error("非法的表达式:"+expression);
					}
					return null;
				}
				String value = StringOffsetReverseUtil.getMiddleContext(obj,
						">", exprs[0], switche.getEncode());
				if(null!=value){
					String label = value.toString();
					if(exprs[1].equals(label)){
						return targetName;
					}
				}
			}else{
				//多条件判断，所有条件都满足才匹配
				String[] expressionarray = expression.split(connchar);
				boolean isSuccess = false;
				for(String express:expressionarray){
					String[] exprs = express.split(MATCHER);
					if(exprs.length!=2){
						if(log.isErrorEnabled()){
							log.error("非法的表达式:"+express);
						}
						return null;
					}
					String value = StringOffsetReverseUtil.getMiddleContext(obj,
							">", exprs[0], switche.getEncode());
					
					if(!exprs[1].equals(value)){
						isSuccess = false;
						break;
					}else{
						isSuccess = true;
						continue;
					}
				}
				if(isSuccess){
					return targetName;
				}
			}
			
		}
		return sid;
	}

}
