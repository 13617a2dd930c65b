/*
 * Parses rule strings of the form "[{key:value,...};{...}]" into mapping rules or variable
 * descriptors. Rules are separated by ";", properties by ",", and each key ends at the first ":".
 * Values may therefore themselves contain colons. The constants below are those delimiters and the
 * recognised property keys.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.sclite.trans.IRule;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.sclite.trans.MappingRule;

import java.util.ArrayList;
import java.util.List;

public class RuleHelper {
	private static final String lf = "[";
	private static final String rf = "]";
	private static final String l = "{";
	private static final String r = "}";
	private static final String m = ":";
	private static final String s = ",";
	private static final String sp = ";";
	private static final String proxyKey = "proxyKey";
	private static final String serviceKey = "serviceKey";
	private static final String from = "from";
	private static final String sdo = "sdo";
	private static final String path = "path";
	private static final String context = "context";
	private static final String type = "type";
	/**
	 * Builds one entry per ";"-separated rule. A rule yields a MappingRule only if it is wrapped
	 * in braces, longer than 5 characters and contains "from:context"; any other rule adds null,
	 * so positions still match rule order. For the sample in main, the first two rules give rules
	 * and the third (from:sdo) gives null, so the size is 3.
	 */
	public static List<IRule> mapping(String rulStrs){
		List<IRule> rs = new ArrayList<IRule>();
		try{
			// The whole string must be wrapped in square brackets and be longer than 7 characters,
			// otherwise an empty list is returned.
			if(rulStrs!=null && rulStrs.startsWith(lf) && rulStrs.endsWith(rf) && rulStrs.length()>7){
				rulStrs = rulStrs.substring(1, rulStrs.length()-1);
				String[] rulstrs = rulStrs.split(sp);
				//处理每个规则
				for(String rulstr:rulstrs){
					if(rulstr.startsWith(l) && rulstr.endsWith(r) && rulstr.length()>5 && rulstr.indexOf(from+m+context)>-1){
						rulstr = rulstr.substring(1, rulstr.length()-1);
						String sourceName = null;
						String targetName = null;
						PropertyType targetType = null;
						MappingRule rule = null;
						//处理每个属性
						String []properties = rulstr.split(s);
						for(String property:properties){
							// Properties of 3 characters or fewer, or with no key before the
							// colon, are skipped.
							if(property.length()>3 && property.indexOf(m)>0){
								String key = property.substring(0,property.indexOf(m));
								String value = property.substring(property.indexOf(m)+1);
								if(key.equals(proxyKey)) targetName = value;
								else if(key.equals(serviceKey)) sourceName = value;
								else if(key.equals(type)) targetType = PropertyType.valueOf(value);
							}
						}
						// The target type defaults to PARAMVAR when no type property is given.
						if(targetType==null) targetType = PropertyType.PARAMVAR;
						rule = new MappingRule(sourceName, targetName, targetType);
						rs.add(rule);
					}else{
						rs.add(null);
					}
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * Parses the same format into VarInfo objects, keeping every property value as a plain string.
	 * There is no from filter, and malformed rules are dropped rather than kept as null, so list
	 * positions can differ from mapping's.
	 */
	public static List<VarInfo> getVarInfos(String rulStrs){
		List<VarInfo> rs = new ArrayList<VarInfo>();
		try{
			if(rulStrs!=null && rulStrs.startsWith(lf) && rulStrs.endsWith(rf) && rulStrs.length()>7){
				rulStrs = rulStrs.substring(1, rulStrs.length()-1);
				String[] rulstrs = rulStrs.split(sp);
				//处理每个规则
				for(String rulstr:rulstrs){
					if(rulstr.startsWith(l) && rulstr.endsWith(r) && rulstr.length()>5){
						rulstr = rulstr.substring(1, rulstr.length()-1);
						String proxyKey_ = null;
						String serviceKey_ = null;
						String from_ = null;
						String path_ = null;
						String type_ = null;
						VarInfo rule = null;
						//处理每个属性
						String []properties = rulstr.split(s);
						for(String property:properties){
							if(property.length()>3 && property.indexOf(m)>0){
								String key = property.substring(0,property.indexOf(m));
								String value = property.substring(property.indexOf(m)+1);
								if(key.equals(proxyKey)) proxyKey_ = value;
								else if(key.equals(serviceKey)) serviceKey_ = value;
								else if(key.equals(from)) from_ = value;
								else if(key.equals(path)) path_ = value;
								else if(key.equals(type)) type_ = value;
							}
						}
						rule = new VarInfo(proxyKey_, serviceKey_, from_, path_, type_);
						rs.add(rule);
					}
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * Prints 3 for both parsers on the sample, because all three rules are well formed.
	 */
	public static void main(String... strings){
		try{
			String ss = "[{proxyKey:A,serviceKey:b,from:context,path:a,type:PARAMVAR};{proxyKey:A2,serviceKey:b2,from:context};{proxyKey:A3,serviceKey:b3,from:sdo}]";
			List<IRule> rs = mapping(ss);
			System.out.println(rs.size());
			List<VarInfo> vrs = getVarInfos(ss);
			System.out.println(vrs.size());
			System.out.println(""+null);
		}catch( Exception e ){
			e.printStackTrace();
		}
	}
	
}
