/*
 * Keeps a separate AliasUtil for each dimension. Keyword aliases are therefore numbered
 * independently inside each dimension, and one alias can stand for different keywords in different
 * dimensions. A dimension's table is created on its first alias request. Deletes for a dimension
 * without a table do nothing.
 */
package com.dc.esb.flowcontrol.impl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyWordAliasMng {
    /**
     * Because this is a ConcurrentHashMap, a null dimension cannot be stored as a key.
     */
    private static Map<String, AliasUtil> keyWordsAlias = new ConcurrentHashMap<String, AliasUtil>();
    
    public static String alias(String dimension,String keyWords) {
        AliasUtil aliasUtil = keyWordsAlias.get(dimension);
        if(aliasUtil==null) {
            // The second check, made under the class lock, makes concurrent first calls for one
            // dimension share a single table.
            synchronized (KeyWordAliasMng.class) {
                aliasUtil = keyWordsAlias.get(dimension);
                if(aliasUtil==null) {
                    aliasUtil = new AliasUtil();
                    keyWordsAlias.put(dimension, aliasUtil);
                }
            }
        }
        return aliasUtil.alias(keyWords);
    }
    
    public static String getNameByAlias(String dimensional , String alias) {
        AliasUtil aliasUtil = null;
        // A null dimension gives "". A dimension that was never aliased also gives "".
        if(dimensional==null)
            return "";
        aliasUtil = keyWordsAlias.get(dimensional);
        if(aliasUtil==null)
            return "";
        return aliasUtil.getNameByAlias(alias);
    }
    
    public static void deleteAlias(String dimensional , String alias) {
        AliasUtil aliasUtil = keyWordsAlias.get(dimensional);
        if(aliasUtil!=null)
            aliasUtil.deleteAlias(alias);
    }
    public static void deleteName(String dimensional , String keyWords) {
        AliasUtil aliasUtil = keyWordsAlias.get(dimensional);
        if(aliasUtil!=null)
            aliasUtil.deleteName(keyWords);
    }
    /**
     * An unknown dimension is ignored.
     */
    public static void deletedDimensional(String dimensional) {
        // The table is removed before it is cleared. A later alias call for the same dimension
        // therefore builds a new table, and its aliases count from "0" again.
        AliasUtil aliasUtil = keyWordsAlias.remove(dimensional);
        if(aliasUtil!=null)
            aliasUtil.clear();
    }
}
