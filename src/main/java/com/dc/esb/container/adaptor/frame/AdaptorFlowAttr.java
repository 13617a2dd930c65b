/*
 * Two-level attribute store for a flow: common attributes keyed by name, and specific attributes
 * keyed by service name and then by attribute name. The setters are package-private and are called
 * by AdaptorAttrConfig when it refreshes a flow. The getters return null for an absent service or
 * name.
 */
package com.dc.esb.container.adaptor.frame;

import com.dc.esb.container.core.frame.IAdaptorFlowAttr;

import java.util.HashMap;
import java.util.Map;

class AdaptorFlowAttr implements IAdaptorFlowAttr {

    //一级key存放通用属性，而二级key中存放的是每个service的特殊属性
    private Map<String, String> commonAttrs = new HashMap<String, String>();
    private Map<String, Map<String, String>> specificAttrs = new HashMap<String, Map<String, String>>();

    /**
     * 获取通用属性
     *
     * @param attrName 属性名
     * @return
     */
    @Override
    public String getCommonAttr(String attrName) {
        return commonAttrs.get(attrName);
    }

    /**
     * 获取某一个service的特殊属性
     *
     * @param serviceName 服务名
     * @param attrName    属性名
     * @return
     */
    @Override
    public String getSpecificAttr(String serviceName, String attrName) {
        Map<String, String> specificMap = specificAttrs.get(serviceName);
        if (specificMap == null)
            return null;

        return specificMap.get(attrName);
    }

    void setCommonAttr(String key, String value) {
        commonAttrs.put(key, value);
    }

    void setSpecificAttr(String serviceName, String key, String value) {
        // The inner map for a service is created on its first attribute; a repeated key overwrites
        // the earlier value.
        Map<String, String> specificMap = specificAttrs.get(serviceName);
        if (specificMap == null) {
            specificMap = new HashMap<String, String>();
            specificAttrs.put(serviceName, specificMap);
        }
        specificMap.put(key, value);
    }
}
