/*
 * Gives each distinct name a short alias and keeps the mapping in both directions, so a name or an
 * alias can be looked up or removed. Each alias is a counter value written in base 36. The counter
 * is never reset, so clear and the deletes do not let an alias be handed out again.
 */
package com.dc.esb.flowcontrol.impl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AliasUtil {
    private AtomicInteger index = new AtomicInteger(0);
    
    private Map<String, String> alias_name = new ConcurrentHashMap<String, String>();
    
    private Map<String , String> name_alias = new ConcurrentHashMap<String, String>();
    
    public String alias(String name) {
        String alias = name_alias.get(name);
        if(alias==null) {
            // The second lookup under the lock stops two threads from giving one name two aliases.
            // The lock is on the class, so every instance shares it.
            synchronized (AliasUtil.class) {
                alias = name_alias.get(name);
                if(alias==null) {
                    int curIndex = index.getAndIncrement();
                    // For example, index 9 gives "9", index 35 gives "z" and index 36 gives "10".
                    alias = Integer.toString(curIndex, 36);
                    alias_name.put(alias, name);
                    name_alias.put(name, alias);
                }
            }
        }
        return alias;
    }
    
    public String getNameByAlias(String alias){
        return alias_name.get(alias);
    }
    
    public void deleteAlias(String alias) {
        // The entry is removed from one map, and the value found is then removed from the other,
        // so both directions stay in step; an unknown alias changes nothing.
        String value = alias_name.remove(alias);
        if(value!=null){
            name_alias.remove(value);
        }
    }
    
    public void deleteName(String name) {
        String value = name_alias.remove(name);
        if(value!=null) {
            alias_name.remove(value);
        }
    }
    
    public void clear() {
        alias_name.clear();
        name_alias.clear();
    }
    
    
    
    public static void main(String [] args ) {
        System.out.println(Integer.parseInt("zzzz",36));
    }
}
