/*
 * Read access to parameter definitions grouped by type, plus a switch that says whether parameter
 * gathering is turned on.
 */
package com.dc.esb.container.parametermonitor;

import java.util.HashMap;
import java.util.Properties;

public interface IParamConfig {
    boolean containParamType(String paramType);
    
    /**
     * 
     * @param paramType
     * @param attrName
     *            定义在param_define.xml文件里面
     * @return
     */
    String getProperty(String paramType, String attrName);
    
    HashMap<String,Properties> getAllConifgInfo();
    
    boolean gather();
}
