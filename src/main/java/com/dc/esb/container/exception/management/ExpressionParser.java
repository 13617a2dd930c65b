/*
 * Turns a condition string of semicolon-separated "xpath:<key>=<value>" pairs into a map from key
 * to value through the static parse method; the constructor does nothing.
 */
package com.dc.esb.container.exception.management;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.HashMap;
import java.util.Map;

public class ExpressionParser {
	public static String xpathLabel="xpath:";
	private static final MyLog log=MyLogHelper.getFactory().getLog(ExpressionParser.class);
	public ExpressionParser(String condition){
		
	}
	
	/**
	 * Returns null for null or blank input. For example, "xpath:a=1;b=2;xpath:c=3=4" gives {a=1},
	 * because "b=2" lacks the prefix and "c=3=4" splits into three parts. A later duplicate key
	 * overwrites an earlier one.
	 */
	public static Map<String,String> parse(String condition){
		if (condition==null||condition.trim().length()==0)
			return null;
		String[] xpathes=condition.split(";");
		Map<String,String> expression=new HashMap<String,String>();
		if (xpathes.length>0){
			for (int i=0;i<xpathes.length;i++){
				String[] keyAndValue=xpathes[i].split("=");
				if (keyAndValue.length==2&&keyAndValue[0].startsWith(xpathLabel)){
					try{
						expression.put(keyAndValue[0].substring(xpathLabel.length()), keyAndValue[1]);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		return expression;
	}
}
