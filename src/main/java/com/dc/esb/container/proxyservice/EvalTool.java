/*
 * Evaluates a BeanShell expression against named variables, using one interpreter shared by all
 * callers.
 */
package com.dc.esb.container.proxyservice;

import bsh.Interpreter;

import java.util.Iterator;
import java.util.Map;

public class EvalTool {
	private static final Interpreter interpreter = new Interpreter();
	/**
	 * Synchronized because the static interpreter is shared. Each variable is bound before eval
	 * and unset afterwards so it cannot leak into the next call. Any exception is printed and
	 * yields null.
	 */
	public static synchronized Object eval(Map<String,Object> ps,String express){
		try{
			String key;
			Object val;
			for(Iterator<String> ii = ps.keySet().iterator();ii.hasNext();){
				key = ii.next();
				val = ps.get(key);
				interpreter.set(key,val);
			}
			Object obj = interpreter.eval(express);
			for(Iterator<String> ii = ps.keySet().iterator();ii.hasNext();){
				key = ii.next();
				interpreter.unset(key);
			}
			
			return obj;
		}catch( Exception e ){
			e.printStackTrace();
			return null;
		}
	}
}
