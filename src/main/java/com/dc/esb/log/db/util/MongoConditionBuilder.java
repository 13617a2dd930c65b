/*
 * Turns a list of condition beans into MongoDB filter documents, one or more per bean, keyed by
 * the bean's column name. Each bean must carry one or two conditions, and only the first value of
 * each condition is read; any other count raises MongoExceptions.
 */
package com.dc.esb.log.db.util;

import com.dc.esb.log.db.impls.database.IConditionBean;
import com.dc.esb.log.db.impls.database.IConditions;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;

public class MongoConditionBuilder {
	
	public static List<BasicDBObject> builderCondition(
			List<IConditionBean> conditions) throws MongoExceptions {	
		List<BasicDBObject> list = new ArrayList<BasicDBObject>();
		for (IConditionBean cd : conditions) {
			List<IConditions> condis= cd.getCondis();
			if (condis != null && condis.size() > 0) {
				BasicDBObject bb = new BasicDBObject();
				if(condis.size()<3){
					// Two conditions form one range document on the column, e.g. $gte 5 and $lte 9
					// give {col:{$gte:5,$lte:9}}.
					if(condis.size()==2){
						String firstExp=condis.get(0).getExp();
					    Object firstValue=condis.get(0).getValues().get(0);
					    String secondExp=condis.get(1).getExp();
					    Object secondValue=condis.get(1).getValues().get(0);
					    // When $lte comes first the pair is swapped, so {$lte:9} then {$gte:5} is
					    // still written as {$gte:5,$lte:9}.
					    if("$lte".equals(firstExp)){
					    	bb.append(secondExp, secondValue).append(firstExp, firstValue);
							BasicDBObject s=new BasicDBObject(cd.getColname(), bb );
					  	    list.add(s);
					    }else{
					      	bb.append(firstExp, firstValue).append(secondExp, secondValue);
					      	BasicDBObject s=new BasicDBObject(cd.getColname(), bb );
					  	    list.add(s);
					    }
					}else{				
						for (IConditions c : condis) {					
							if (c.getExp() == null) {//不带表达式的用于对象传参
								BasicDBObject s=new BasicDBObject(cd.getColname(), c.getValues().get(0) );
					  	        list.add(s);
							} else if("$search".equals(c.getExp())){
							    StringBuilder quotedPhrase = new StringBuilder();
						        quotedPhrase.append("\"");
						        quotedPhrase.append(c.getValues().get(0));
						        quotedPhrase.append("\"");
						        BasicDBObject s=new BasicDBObject().append("$text",new BasicDBObject(c.getExp(), quotedPhrase.toString()));
					  	        list.add(s);
							} else {													
							    // bb is reused inside this loop, but with a single condition here
							    // it only ever holds that one operator.
							    bb.append(c.getExp(),c.getValues().get(0));
						  	    BasicDBObject o = new BasicDBObject().append(cd.getColname(), bb);				
							    list.add(o);
							}
						}
					}	
				}else{
					String message="超出查询条件字段["+cd.getColname()+"] 表达式范围";
        			throw new MongoExceptions(message);
				}
			} else {
				String message="查询条件字段["+cd.getColname()+"] 没有查询表达式！";
			   throw new MongoExceptions(message);
		    }
		}
	    return list;		
	}

	
/**
 * Every branch returns the values list unchanged; the method's only effect is the MongoExceptions
 * thrown when values are null or empty.
 */
private static List getExpValue(String colname, IConditions c) throws MongoExceptions{
		
		if(c.getValues()!=null && c.getValues().size()>0){			
			if ("$in".equals(c.getExp()) || "$nin".equals(c.getExp())){		
				return c.getValues();
			} else if("$gte".equals(c.getExp()) || "$lte".equals(c.getExp())){		
				return c.getValues();
			} else {		
			      return c.getValues();
		      }
		} else {			
			String message="查询条件字段["+colname+"] 查询表达式["+c.getExp()+"]没有传入对应的值！";
			throw new MongoExceptions(message);
		}		
	 }

}
