/*
 * Fixes the type names allowed for process variables (five primitives, their wrappers and String)
 * and answers three questions about a name: is it supported, is it primitive, and does it fit a
 * variable's declared type. All members are static and read two constant arrays. The per-group
 * getters return those arrays themselves, so writing into a returned array changes what every
 * later check sees.
 */
package com.zalneno.dcflexwork.resource.server;

import com.zalneno.dcflexwork.offline.engineInfo.Variable;

/**
 * <p>Title:定义支持的类型</p>
 */
public class TypeManager {

	public static final String VOID_RETURN = "void";

	private static final String[] SUPPORT_SIMPLE_TYPES = {
			"boolean",// boolean
			"int",// int
			"long", // long
			"float",// float
			"double" // double
	};

	private static final String[] SUPPTORT_CLASSES = {
			"java.lang.Boolean",// Boolean
			"java.lang.Integer", // Integer
			"java.lang.Long", // Long
			"java.lang.Float",// Float
			"java.lang.Double",// Double
			"java.lang.String" };// String

	
	/**
	 * <p>Description:获得支持的类型 </p>
	 * @return String[]
	 *	 
	 */
	public static String[] getSupportTypes() {
		// Primitives come first and classes after them, giving a fresh 11-entry array on each
		// call.
		String[] s = new String[SUPPORT_SIMPLE_TYPES.length
				+ SUPPTORT_CLASSES.length];
		System.arraycopy(SUPPORT_SIMPLE_TYPES, 0, s, 0,
				SUPPORT_SIMPLE_TYPES.length);
		System.arraycopy(SUPPTORT_CLASSES, 0, s, SUPPORT_SIMPLE_TYPES.length,
				SUPPTORT_CLASSES.length);
		return s;
	}

	
	/**
	 * <p>Description:获得支持的简单类型 </p>
	 * @return String[]
	 *	 
	 */
	public static String[] getSupportSimpleTypes() {
		return SUPPORT_SIMPLE_TYPES;
	}

	
	/**
	 * <p>Description:获得支持的类 </p>
	 * @return String[]
	 *	 
	 */
	public static String[] getSupportClasses() {
		return SUPPTORT_CLASSES;
	}

	/**
	 * <p>Description:判断流程变量和java类型是否相一致 </p>
	 * @param variable 流程变量
	 * @param className java类型
	 * @return boolean true：一致；false：不一致
	 *	 
	 */
	public static boolean isSuited(Variable variable, String className) {
		if (variable == null || className == null) {
			return false;
		}
		// A variable without a name is rejected even though the name takes no part in the match.
		if (variable.getName() == null || variable.getType() == null){
			return false;
		}
		// Variable types use lower-case names: "string" matches only java.lang.String, and each
		// other type matches its primitive or its wrapper, so type "int" with "java.lang.Integer"
		// is true but with "long" is false.
		if("string".equals(variable.getType()) && 
				"java.lang.String".equals(className)) {
			return true;
		}
		else if("double".equals(variable.getType()) &&
				("double".equals(className)|| "java.lang.Double".equals(className))) {
			return true;
		}
		else if("float".equals(variable.getType()) &&
				("float".equals(className) || "java.lang.Float".equals(className))) {
			return true;
		}
		else if("int".equals(variable.getType()) &&
				("int".equals(className) || "java.lang.Integer".equals(className))) {
			return true;
		}
		else if("long".equals(variable.getType()) &&
				("long".equals(className) || "java.lang.Long".equals(className))) {
			return true;
		}
		else if("boolean".equals(variable.getType()) &&
				("boolean".equals(className) || "java.lang.Boolean".equals(className))) {
			return true;
		}
		else {
			return false;
		}
	}

	
	/**
	 * <p>Description:判断类型是否被支持 </p>
	 * @param className
	 * @return boolean
	 *	 
	 */
	public static boolean isSupporttedType(String className) {
		// Matching is exact and case-sensitive, so "String" or "Integer" without the package, and
		// the variable spelling "string", are all unsupported.
		if (className == null || className.length() <= 0) {
			return false;
		}
		String[] sptTps = getSupportTypes();
		if (sptTps == null){
			return false;
		}
		for (int i = 0; i < sptTps.length; i++) {
			if (sptTps[i] == null)
				continue;
			if (sptTps[i].equals(className)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * <p>Description:判断简单类型是否支持 </p>
	 * @param type
	 * @return boolean
	 *	 
	 */
	public static boolean isSimpleType(String type) {
		// Only the five primitive names pass; a wrapper such as java.lang.Integer returns false.
		if (type == null || type.length() <= 0) 
			return false;
		String[] st = getSupportSimpleTypes();
		if (st == null) {
			return false;
		}
		for (int i = 0; i < st.length; i++) {
			if (type.equals(st[i])) {
				return true;
			}
		}
		return false;
	}

}
