/*
 * Identifies a service from the already-built service data object instead of the raw message. Each
 * case key is a rule "field=value", possibly several joined by the connector. The first case whose
 * fields all match returns its service name; otherwise the result is null. Field values are read
 * by trimmed name and turned into text before comparing.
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

public class SDOIdentifyImpl implements MessageParser {
	
	private static final MyLog log = MyLogHelper.getFactory().getLog(SDOIdentifyImpl.class);
	private static final String MATCHER = "=";

	@Override
	public String parser(IBaseContext context, IServiceDataObject data,
			SwitchCase switche) {
			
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
					// One malformed sub-rule ends the whole search with null, even if later cases
					// would have matched.
					if(exprs.length != 2){
						if(log.isErrorEnabled()){
							log.error("非法的表达式:"+express);
						}
						return null;
					}
					// When the field value is null, String.valueOf gives the text "null", and that
					// text is what gets compared.
					String lable = String.valueOf(data.get(exprs[0].trim()));
					if(exprs[1].equals(lable)){
						isSuccess = true;
					}else{
						isSuccess = false;
						break;
					}
					
				}
				// isSuccess is set only inside the loop, so it is true only when every sub-rule
				// matched and none broke out.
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
				String lable = String.valueOf(data.get(exprs[0].trim()));
				if(exprs[1].equals(lable)){
					return targetName;
				}
			}
			

		}
		return null;	
	}
}
