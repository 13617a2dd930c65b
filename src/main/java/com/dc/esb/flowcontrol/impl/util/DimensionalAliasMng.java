/*
 * Offers one AliasUtil shared across the process through static methods, so every caller uses a
 * single name-to-alias table for dimensions; each method passes straight through to it.
 */
package com.dc.esb.flowcontrol.impl.util;

public class DimensionalAliasMng {
    
    private static AliasUtil util = new AliasUtil();
    
    public static String alias(String name) {
        return util.alias(name);
    }
    
    public static String getNameByAlias(String alias){
        return util.getNameByAlias(alias);
    }
    
    public static void deleteAlias(String alias) {
        util.deleteAlias(alias);
    }
    
    public static void deleteName(String name) {
        util.deleteName(name);
    }
    
    public static void clear() {
        util.clear();
    }
}
