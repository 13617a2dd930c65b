/*
 * Parses a brace-wrapped list of typed constants into a name-to-text map, then copies every entry
 * onto each message as a global-variable header. loadVars must run before process. Each loadVars
 * call replaces the whole map, and process only reads it, so the same constants go onto every
 * message handled afterwards.
 */
package com.dc.esb.container.proxyservice;

import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.proxyservice.extend.ExtendedProcess;
import com.dc.esb.proxyservice.message.ExchangeMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SetConstansVar implements ExtendedProcess {
    private Map<String,String> vars = new HashMap<String,String>();

    private static final String left = "\\(";
    private static final String right = "\\)";
    private static final String fudian = left + "(0|[1-9]\\d*)\\.\\d+" + right;
    private static final String zhengshu = left + "(0|[1-9]\\d*)" + right;
    private static final String zifuchuan = left +"(.\\n?\\r?)*"+right;
    private static final String buer = left + "(true|false)" +right;
    /**
     * Makes the type word case-insensitive. Because the flag opens each whole pattern, it also
     * covers the literal, so boolean(TRUE) is accepted.
     */
    private static final String daxiaoxie = "(?i)";
    private static final String int_ = daxiaoxie + "int";
    private static final String float_ = daxiaoxie + "float";
    private static final String long_ = daxiaoxie + "long";
    private static final String double_ = daxiaoxie + "double";
    private static final String string_ = daxiaoxie +"string";
    private static final String boolean_ = daxiaoxie + "boolean";
    private static final String initNumber = int_ + zhengshu;
    private static final String longNumber = long_ + zhengshu;
    private static final String floatNumber = float_ + fudian;
    private static final String doubleNumber = double_ + fudian;
    private static final String text = string_ + zifuchuan;
    private static final String bool = boolean_ + buer;

    @Override
    public void loadVars(String ss) {
        if(this.vars.size() > 0)this.vars.clear();
        // Text not wrapped in braces, and "{}" itself, leaves the map empty.
        if(ss.startsWith("{") && ss.endsWith("}") && ss.length() > 2){
            String rs = ss.substring(1,ss.length()-1);
            // Entries are split on every comma and are not trimmed, so a string value cannot hold
            // a comma, and "{a:int(1), b:int(2)}" stores the key " b" with its space. The key is
            // the text before the first colon and must be non-empty; entries without a colon are
            // skipped.
            String[] vars = rs.split(",");
            for(int i = 0;i < vars.length;i++){
                String var = vars[i];
                if(var.indexOf(":") > 0){
                    String key = var.substring(0,var.indexOf(":"));
                    String sval = var.substring(var.indexOf(":") + 1);
                    // Forms are tried in order and the first match wins. A value matching none,
                    // such as int(05) with its leading zero, is dropped. Worked:
                    // "{a:int(5),b:string(x y)}" stores a→"5" and b→"x y".
                    if(sval.matches(initNumber)){
                        // Removes the type word with its opening bracket, then every closing
                        // bracket in the value.
                        this.vars.put(key, sval.replaceAll(int_+left, "").replaceAll(right, ""));
                    }else if(sval.matches(longNumber)){
                        this.vars.put(key, sval.replaceAll(long_+left, "").replaceAll(right, ""));
                    }else if(sval.matches(floatNumber)){
                        this.vars.put(key, sval.replaceAll(float_+left, "").replaceAll(right, ""));
                    }else if(sval.matches(doubleNumber)){
                        this.vars.put(key, sval.replaceAll(double_+left, "").replaceAll(right, ""));
                    }else if(sval.matches(text)){
                        this.vars.put(key, sval.replaceAll(string_+left, "").replaceAll(right, ""));
                    }else if(sval.matches(bool)){
                        this.vars.put(key, sval.replaceAll(boolean_+left, "").replaceAll(right, ""));
                    }
                }
            }
        }
    }

    @Override
    public ExchangeMessage process(ExchangeMessage exchangeMessage) {
        ContainerExchangeMessage cem = (ContainerExchangeMessage)exchangeMessage;
        Iterator<String> ii = vars.keySet().iterator();
        while(ii.hasNext()){
            String key = ii.next();
            cem.setHeader(key,vars.get(key), PropertyType.RGLOBALVAR);
        }
        return cem;
    }
}
