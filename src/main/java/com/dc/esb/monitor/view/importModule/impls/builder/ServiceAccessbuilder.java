/*
 * build ignores both the history map and the bean, writes nothing and returns null.
 */
package com.dc.esb.monitor.view.importModule.impls.builder;

import com.dc.esb.monitor.view.importModule.interfaces.IBuilder;

import java.util.Map;

public class ServiceAccessbuilder implements IBuilder<Object>{
    @Override
    public String build(Map<String, byte[]> history, Object bean) {
        return null;
    }
}
