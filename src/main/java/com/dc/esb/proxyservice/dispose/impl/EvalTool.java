/*
 * Evaluates BeanShell expressions on one shared interpreter. The method is synchronized, so one
 * call's variable bindings cannot mix with those of a concurrent call.
 */
package com.dc.esb.proxyservice.dispose.impl;

import bsh.Interpreter;

import java.util.Iterator;
import java.util.Map;

/**
 * 通过 BeanShell 解释器对表达式求值
 */
public class EvalTool {

    static {
        System.out.println("EvalTool=======Interpreter======" + (Interpreter.class.getResource("")));
    }

    private final static Interpreter interpreter = new Interpreter();

    public  static synchronized Object eval(Map<String, Object> ps, String express) {
        try {
            // Each map entry becomes an interpreter variable before evaluation and is unset
            // afterwards; on any exception, including a null map, the trace is printed and null is
            // returned.
            Iterator<String> ii = ps.keySet().iterator();
            while (ii.hasNext()) {
                String key = ii.next();
                Object val = ps.get(key);
                interpreter.set(key, val);
            }
            Object obj = interpreter.eval(express);
            Iterator<String> ii1 = ps.keySet().iterator();
            while (ii1.hasNext()) {
                String key = ii1.next();
                interpreter.unset(key);
            }
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
