/*
 * Keeps named property sets in one process-wide instance and resolves them along a parent chain,
 * where each set may name another set in its parentService property. addBase merges entries into a
 * set or registers a new one, and setBase replaces a set. getBaseProps flattens the whole chain
 * into a fresh Properties object, with nearer sets winning. getBaseProp walks the chain for a
 * single key.
 */
package com.dc.esb.monitor.impls;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BasePropertiesManager {

    private Map<String, Properties> propMap = new HashMap<String, Properties>();
    private static BasePropertiesManager instance = null ;
    private static final MyLog log = MyLogHelper.getFactory().getLog(BasePropertiesManager.class);
    private BasePropertiesManager() {
        
    }

    public static BasePropertiesManager getInstance() {
        if (instance == null) {
            instance = new BasePropertiesManager();
        }
        return instance;
    }
    
    /**
     * When the name is new, the given Properties object itself is stored, so later changes the
     * caller makes to it show up here. When the name exists, its entries are merged in, replacing
     * values under the same keys.
     */
    public void addBase(String baseName, Properties props) {
        if (propMap.get(baseName) == null) {
            propMap.put(baseName, props);
        }
        propMap.get(baseName).putAll(props);
       
    }
    public void setBase(String baseName, Properties props){
    	propMap.put(baseName, props);
    }
    public Properties getBaseProps(String baseServiceName) {
    	Properties result = new Properties();
    	return getParentPro(baseServiceName,result);
    }
    
    /**
     * Example: A has parentService=B and y=3, and B has x=1 and y=2. Resolving A fills result from
     * B first and then from A, giving x=1, y=3, parentService=B. An unregistered name leaves
     * result unchanged.
     */
    private Properties getParentPro(String baseServiceName,Properties result){
    	
    		Properties properties = propMap.get(baseServiceName);
    		if (properties == null) {
    			return result;
    		}
             String  parent = properties.getProperty("parentService");
             // parent properties go in first so the child's own values override them
             if(parent!=null&&parent.length()>0){
            	getParentPro(parent,result);
             }
             for(Map.Entry<Object, Object> entry :   properties.entrySet()){
            	 result.put(entry.getKey(), entry.getValue());
             }
           return result; 	
    	
    }
   

    /**
     * get the property value, looked up in the parent services if not set directly.
     * @param baseServiceName
     * @param propName
     * @return the property value, or null if not found
     */
	public String getBaseProp(String baseServiceName, String propName) {
		// Returns null when the base is not registered. A value set directly on the base is
		// returned without consulting any parent.
		Properties properties = propMap.get(baseServiceName);
		if (properties != null) {
			String value = properties.getProperty(propName);
			if(value == null){
				String  parent = properties.getProperty("parentService");
		        if(parent!=null&&parent.length()>0){
		        value=getBaseProp(parent, propName);
		         }
			}
			return value;
		}
		return null;
	}
}
