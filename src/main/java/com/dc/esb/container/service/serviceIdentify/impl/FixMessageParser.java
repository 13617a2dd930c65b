/*
 * Identifies a service from fixed-position fields of the raw message. Each case key gives a
 * 1-based inclusive byte range and an expected text, such as "1~4=ABCD", possibly several joined
 * by the connector. The value is the service name. The "originalData" value is taken as bytes,
 * with Strings encoded as UTF-8. Each range is decoded as UTF-8 and compared, and the first case
 * whose ranges all match wins.
 */
package com.dc.esb.container.service.serviceIdentify.impl;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.service.serviceIdentify.interfaces.MessageParser;
import com.dc.esb.container.util.common.SwitchCase;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FixMessageParser implements MessageParser {
	private final MyLog log = MyLogHelper.getFactory().getLog(FixMessageParser.class);
	/**
	 * Separates the start and end positions of a range.
	 */
	private static final String SPLIT_CHAR = "~";
	private static final String MATCHER = "=";
	@Override
	public String parser(IBaseContext context, IServiceDataObject data, SwitchCase switche) {
		Object obj = context.getLocalizedValue("originalData");
		String sid = null;
		
       byte[] bytes = null;	
		
		if(obj instanceof byte[]){
			bytes = (byte[]) obj;
		}else if (obj instanceof String) {
			try {
				bytes = String.valueOf(obj).getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		}
		
		// Any other input type, or a failed encoding, leaves no bytes, so the result is null.
		if(bytes == null){
			return sid;
		}
		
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
					if(exprs.length != 2){
						if(log.isErrorEnabled()){
							log.error("非法的表达式:"+express);
						}
						return null;
					}
					// A left side that is not exactly "num1~num2" throws instead of returning
					// null, so the error reaches the caller.
					String[] ss = exprs[0].split(SPLIT_CHAR);
					if(ss.length != 2){
						throw new IllegalArgumentException("Illegal formation for fix-mode: " + express + ". The expression is required in formation of \"num1~num2\"");
					}
					// Positions are 1-based and inclusive: "3~5" becomes offset 2 and length
					// 5-2=3, covering bytes 3, 4 and 5.
					int start = Integer.parseInt(ss[0]) - 1;
					int end = Integer.parseInt(ss[1]);
					// A range past the end of the message stops the search over all cases, not
					// just this one.
					if(end > bytes.length){
						return null;
					}

					try {
						String label = new String(bytes, start, end - start, "UTF-8");
						if(exprs[1].equals(label)){
							isSuccess = true;
						}else{
							isSuccess = false;
							break;
						}
						
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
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
				String[] ss = exprs[0].split(SPLIT_CHAR);
				if(ss.length != 2){
					throw new IllegalArgumentException("Illegal formation for fix-mode: " + expression + ". The expression is required in formation of \"num1~num2\"");
				}
				// The same 1-based inclusive range rule applies here as in the connector branch.
				int start = Integer.parseInt(ss[0]) - 1;
				int end = Integer.parseInt(ss[1]);
				// A short message here returns whatever fallback text earlier cases recorded,
				// which may be null.
				if(end > bytes.length){
					return sid;
				}

				try {
					String label = new String(bytes, start, end - start, "UTF-8");
					if (exprs[1].equals(label)) {
						return targetName;
					}else{
						// A mismatch records the decoded text as the fallback result. A later
						// match still returns its target; otherwise the text from the last
						// mismatched single-range case is returned.
						log.debug("没有找到服务映射关系, 使用报文字段["+label+"]当服务名称");
						sid = label;
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}
			

		}
		return sid;
	}

}
