/*
 * Evaluates metadata expressions with one shared JEXL engine. Each ${...} placeholder is rewritten
 * as a plain variable name and bound in a new MapContext to the value under its original key in
 * the root map. The rewritten expression is then evaluated. The engine is set up once, with
 * function namespaces taken from FunctionsConfig plus a "default" namespace.
 */
package com.dc.esb.proxyservice.explainengine.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.expression.FunctionsConfig;
import com.dc.governance.metadata.impls.expression.function.DefaultFunction;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public class JEXLExpression implements IEvalTool{

	private static final MyLog logger = MyLogHelper.getFactory().getLog(JEXLExpression.class);
	private static final JexlEngine jexl;
    static {
        // 创建一个静态的引擎
        jexl = new JexlEngine(); 
        // Keeps up to 512 parsed expressions, so repeated expressions skip parsing.
        jexl.setCache(512);
        // Not silent and not lenient: evaluation errors throw to the caller instead of quietly
        // giving null.
        jexl.setSilent(false);
        jexl.setLenient(false);
        jexl.setDebug(true);
        
        loadDefaultFunctions();
        loadCustomFunctions();
        
    }
	
	private static Map<String, Object> loadDefaultFunctions(){
		Map functions = new HashMap();
        functions.put("default",DefaultFunction.class);
        
        return functions;
	}
	
	/**
	 * Adds DefaultFunction under "default" to the configured namespaces and installs them all. If
	 * FunctionsConfig fails, the error is printed and the engine keeps no custom functions.
	 */
	private static void loadCustomFunctions(){
		
		try {
				Map functions = FunctionsConfig.getInstance().getFunctions();
				functions.putAll(loadDefaultFunctions());
		        jexl.setFunctions(functions);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Evaluates the string as written, with no placeholder rewriting; the cast to T is unchecked,
	 * so a wrong type fails only where the caller uses the result.
	 */
	public <T> T evulate(String jexlExpression,JexlContext context,Class<T> type){
	    Object result = null;
        String calculateTax = jexlExpression;     
        //创建表达式
        Expression e = jexl.createExpression( calculateTax );
        // 调用计算方法,返回结果
        Object evaluate = e.evaluate(context);
        result = evaluate;
	    return (T)result;
	}
	
	/***
	 * 通过组装自定义函数与节点值注入等表达式
	 * 将metanode中的表达式改为实际意义
	 * @param expressionAttr
	 * @param root
	 * @param type
	 * @return
	 */
	public <T> T evulate(String expressionAttr,Map<String,Object> root,Class<T> type) {
	    //维护expressionAttr表达式为计算表达式,如：${a[0]}==1  
	    //变更为JEXL表达式：a_0_,在组装JEXL值注入时即通过判断非就行如此表达式转换
	    //其中的a[0]会替换为a_0_
		if(logger.isInfoEnabled()){
			logger.info("begin to use map to evulate expression of metanode["+expressionAttr+"]");
		}
			JexlContext jxLecontext = new MapContext();
			
			String expression = getJEXLExpression(expressionAttr,jxLecontext,root);
		
			if(logger.isInfoEnabled()){
				logger.info("The jexlExpression is ["+expression+"] mapping to expression of metadata ["+expressionAttr+"] jexlContext is " +
						jxLecontext);
			}
			return evulate(expression,jxLecontext,type);
	}
	
	/**
	 * For example, "${a[0]}=='1'" becomes "a_0_=='1'", and a_0_ is bound to root.get("a[0]").
	 * replace rewrites every copy of the same placeholder at once. A "${" with no closing "}"
	 * makes substring throw.
	 */
	private String getJEXLExpression(String expressionAttr,JexlContext context,Map<String,Object> root){
		String remining =expressionAttr;
		int i;
		while((i=remining.indexOf("${"))!=-1){
			int e =remining.indexOf("}",i);
			String variable =remining.substring(i+2,e);
			String xpath = variable;
			variable = variable.replaceAll("/", "_");
			variable = variable.replaceAll("-", "_");
			variable = variable.replace("[", "_");
			variable = variable.replace("]", "_");
			
			remining = remining.replace("${"+xpath+"}", variable);
			context.set(variable, root.get(xpath));
		}
		// The whole root map is also bound, under the name mxsd.root.
		context.set("mxsd.root", root);
		
		return remining;
	}
}
