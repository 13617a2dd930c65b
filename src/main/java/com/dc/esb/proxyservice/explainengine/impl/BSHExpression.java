package com.dc.esb.proxyservice.explainengine.impl;

import bsh.Interpreter;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Iterator;
import java.util.Map;

/**
 * Evaluates expressions with one shared BeanShell interpreter.
 */
public class BSHExpression implements IEvalTool{

	private static final MyLog log = MyLogHelper.getFactory().getLog(BSHExpression.class);
	
	/***
	 * 通过组装自定义函数与节点值注入等表达式
	 * 将metanode中的表达式改为实际意义
	 * @param expressionAttr
	 * @param values
	 * @param type
	 * @return
	 */
	public <T> T evulate(String expressionAttr,Map<String,Object> values,Class<T> type){
	    return (T)eval(values,expressionAttr);
	}

	private static final Interpreter interpreter = new Interpreter();
	static{
		log.info("EvalTool=======Interpreter======" + interpreter.getClass().getResource(""));
	}

	/**
	 * synchronized because the shared interpreter holds the variables set for one call; they are
	 * unset afterwards, but an exception skips the unset and returns null.
	 */
	private static synchronized Object eval(Map<String,Object> values,String expression){
		try{
			// ${a[0]} 替换为 a_0_
			String remining =expression;
			if(expression!=null){
				int i;
				// "${a[0]}" becomes "a_0_"; "/" and "-" also become "_". A "${" with no following
				// "}" makes substring throw. Each value is bound under its key rewritten the same way.
				while((i=remining.indexOf("${"))!=-1){
					int e =remining.indexOf("}",i);
					String variable =remining.substring(i+2,e);
					String xpath = variable;
					variable = toVariable(variable);
					
					remining = remining.replace("${"+xpath+"}", variable);
				}
			}
			
			Iterator<String> keys = values.keySet().iterator();
			while(keys.hasNext()){
				String key = keys.next();
				Object val = values.get(key);
				interpreter.set(toVariable(key), val);

			}

			Object obj = interpreter.eval(remining);
			keys = values.keySet().iterator();
			while(keys.hasNext()){
				String key = keys.next();
				interpreter.unset(toVariable(key));
			}
			return obj;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
	}

	/** The name that a placeholder's key takes in the expression and in the interpreter. */
	private static String toVariable(String variable) {
		variable = variable.replaceAll("/", "_");
		variable = variable.replaceAll("-", "_");
		variable = variable.replace("[", "_");
		variable = variable.replace("]", "_");
		return variable;
	}
	
}
